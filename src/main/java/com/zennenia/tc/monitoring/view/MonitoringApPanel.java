/*
 * Shows the access points from the hardware tree as a scrollable checkbox list and lets the user
 * toggle them in an ApMask that the caller supplies. The list keeps only points the current user
 * may access, and only those in an optional show mask. Clicks and select/deselect all change that
 * mask in place, repaint just the rows that changed and then notify registered listeners through
 * Notifier. While status display is on, the panel listens to server connection and turn-state
 * events, and repaints rows so that offline points show with a "!" prefix and the error color.
 */
package com.zennenia.tc.monitoring.view;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwTreeOrder;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.hw.TurnStateDataChangeListener;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class MonitoringApPanel extends JPanel implements ServerConnectionStateListener,
														 TurnStateDataChangeListener,
														 Notifier
{
	/**
	 * One list row: an access point id and its display name taken from the hardware tree.
	 */
	private static class ApRecord
	{
		public int	ap;
		public String name;
	}
	
	/**
	 * Reads straight from the outer data list, so a replacement of data shows only after a fire
	 * call; fireGlobalUpdate passes getSize() as the end index, one past the last row.
	 */
	class ListModel extends AbstractListModel<ApRecord>
	{
		public ListModel()
		{
		}

		@Override
		public int getSize()
		{
			return data.size();
		}

		@Override
		public ApRecord getElementAt( int index )
		{
			return data.get( index );
		}
		
		public void fireGlobalUpdate()
		{
			fireContentsChanged( this, 0, getSize() );
		}
		
		public void fireRowUpdated( int index )
		{
			fireContentsChanged( this, index, index );
		}
	}
	
	class ListRenderer extends DefaultListCellRenderer
	{
		/**
		 * A single checkbox is reused for every row; each call sets its text, color and check
		 * state again before returning it.
		 */
		private JCheckBox checkBox = new JCheckBox();
		
		public ListRenderer()
		{
			checkBox.setBackground( null );
		}
		
		@Override
		public Component getListCellRendererComponent( JList list, 
														Object value, 
														int index, 
														boolean isSelected, 
														boolean cellHasFocus )
		{
			if( value == null || !(value instanceof ApRecord) )
				return null;
			ApRecord item = (ApRecord)value;
			
			// Without a server connection every point counts as offline; with no mask set, no row
			// is checked.
			boolean isOnline = Server.get().isConnected() ? TurnStateData.get().isApOnline( item.ap ) : false;
			boolean isSelected2 = ( apMask == null ) ? false : apMask.get( item.ap );
			// When the global flag is 1 and the point's link type is the online-door type, the
			// point always shows as online, whatever its turn state.
			if ( ( Globals.get().getInt( "SALTO_SHIP_ENABLED" ) == 1 ) &&
					 Database.getDeviceLinkDataHolder().getLinkType( item.ap ) == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR )
				isOnline = true;
			
			// Example: point 12 named "Gate" renders as "Gate (12)" when online and "! Gate (12)"
			// when offline.
			checkBox.setText( isOnline ? item.name + " (" + item.ap + ")" : "! " + item.name + " (" + item.ap + ")" );
			checkBox.setForeground( isOnline ? ColorHandler.ForegroundColor.THEME_FONT.getColor() : ColorHandler.ForegroundColor.ERROR.getColor() );
			checkBox.setSelected(isSelected2);

			return checkBox;
		}
	}
	
	/**
	 * Rows in display order; refresh replaces the whole list rather than editing it.
	 */
	private ArrayList<ApRecord> data = new ArrayList<>();
	
	/**
	 * Selection mask owned by the caller and changed in place by clicks, selectAll, deselectAll
	 * and refresh; while it is null, selecting does nothing.
	 */
	private ApMask	apMask = null;
	
	/**
	 * When set, only points it contains are listed; when null, every point the user may access is
	 * listed.
	 */
	private ApMask  showApMask = null;
	
	/**
	 * Also records whether the panel is subscribed to connection and turn-state events; only
	 * setShowApStatus changes it.
	 */
	private boolean showApStatus = false;

	/**
	 * When false, clicks and select/deselect all leave the selection as it is.
	 */
	private boolean editable = true;

	/**
	 * Told when the user changes the selection.
	 */
	public interface Listener
	{
		void onApSelectionChanged();
	}
	
	private JScrollPane scrollPane;
	private ListModel	listModel;
	private ListRenderer listRenderer;
	private JList<ApRecord>		list;
	

	
	private class ListMouseListener extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Only left clicks toggle; popups are handled in press and release.
			if( !SwingUtilities.isLeftMouseButton( e ) )
				return;
			int index = list.locationToIndex( e.getPoint() );
			onItemClicked(index);	
		}

		@Override
		public void mousePressed( MouseEvent e )
		{
			// The popup trigger is checked on both press and release because platforms differ in
			// which event carries it.
			showPopupCond(e);
		}
		@Override
		public void mouseReleased( MouseEvent e )
		{
			showPopupCond(e);
		}
		
		private void showPopupCond( MouseEvent e )
		{
			if( e.isPopupTrigger() )
				showPopup(e);
		}
	}
	
	public MonitoringApPanel()
	{
		setLayout( new BorderLayout() );

		listModel = new ListModel();
		listRenderer = new ListRenderer();
		list = new JList<ApRecord>( listModel );
		list.setCellRenderer(listRenderer);
		list.addMouseListener( new ListMouseListener() );
		list.putClientProperty("JList.paintHover", false);
		scrollPane = new JScrollPane(list);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16); //increase scroll speed
		add( scrollPane, BorderLayout.CENTER );
		refresh();
	}
	
	public void addSelectionListener( Listener xListener )
	{
		// The listener is added to the Notifier list as a method reference and is called after
		// each change the user makes.
		addNotifierListener( xListener::onApSelectionChanged );
	}

	public void setEditable( boolean bValue )
	{
		editable = bValue;
	}

	public void setApMask( ApMask xValue )
	{
		apMask = xValue;
		// Repaints only; the mask is not combined with the listed points until the next refresh.
		listModel.fireGlobalUpdate();
	}
	
	public void setShowApMask( ApMask xValue )
	{

		showApMask = xValue;
		// Changing the filter reloads the hardware tree.
		refresh();
	}
	
	public void setShowApStatus( boolean bValue )
	{
		// The guard keeps the panel from subscribing or unsubscribing twice.
		if( showApStatus != bValue )
		{
			showApStatus = bValue;
			if( bValue )
				subscribeApStateEvents();
			else
				unsubscribeApStateEvents();
			listModel.fireGlobalUpdate();
		}
	}

	public void refresh()
	{
		ArrayList<ApRecord> newData = new ArrayList<>();
		
		ApMask availableApMask = new ApMask();
		HwTreeOrder hwData = new HwTreeOrder();
		hwData.load();
		hwData.removeGroups();
		hwData.removeUnaccessableForCurUser();
		for( int i =0; i<hwData.getCount(); i++ )
		{
			int id = hwData.get(i).getId();
			String name = hwData.get(i).getName();
			if ( showApMask != null )
			{
				if ( !showApMask.get( id ) )
					continue;
			}
			availableApMask.set( id );
			ApRecord r = new ApRecord();
			r.ap = id;
			r.name = name;
			newData.add( r );	
		}
		
		// The caller's mask is combined in place with the mask of listed points through andWith,
		// before data is replaced.
		if( apMask != null )
			apMask.andWith(availableApMask);
		
		data = newData;
		listModel.fireGlobalUpdate();
	}
	
	private void subscribeApStateEvents()
	{
		Server.get().addConnectionStateListener( this );
		TurnStateData.get().addDataChangeListener( this, null );
	}
	
	private void unsubscribeApStateEvents()
	{
		Server.get().delConnectionStateListener( this );
		TurnStateData.get().delDataChangeListener( this );
	}
	
	@Override
	public void onConnectionStateChanged()
	{
		// Events that arrive after status display was turned off unsubscribe the panel at that
		// point.
		if( !showApStatus )
		{
			unsubscribeApStateEvents();
			return;
		}
		
		// Only a disconnect repaints, and it does so on the event thread, because the renderer
		// then shows every point as offline.
		if( !Server.get().isConnected() )
		{
			SwingUtilities.invokeLater( new Runnable() 
			{
				@Override
				public void run()
				{
					listModel.fireGlobalUpdate();
				}
			});
		}
		
	}
	
	@Override
	public void onApStateChanged( ApMask apMask )
	{
		onTurnDataChange(apMask);
	}
	
	@Override
	public void onApHwConfChanged( ApMask apMask )
	{
		onTurnDataChange(apMask);
	}
	
	@Override
	public void onApVarsUpdated( int ap )
	{
	}
	
	public void onApStateAlarmChanged()
	{
	}
	
	/**
	 * Repaints only rows whose point is in the changed mask; with rows for points 1, 3, 5, 7, 9
	 * and mask {3, 7}, rows 1 and 3 are fired.
	 */
	public void onTurnDataChange( ApMask apMask )
	{
		if( !showApStatus )
		{
			unsubscribeApStateEvents();
			return;
		}

		for( int i=0; i<data.size(); i++ )
		{
			if( apMask.get( data.get( i ).ap ) )
				listModel.fireRowUpdated(i);
		}
	}	
	

	/**
	 * locationToIndex returns -1 on an empty list, which the bounds check drops; a valid row flips
	 * its bit, repaints and notifies.
	 */
	private void	onItemClicked( int index )
	{
		if( apMask == null || !editable )
			return;
		if( (index < 0) || (index >= data.size()) )
			return;
		int ap = data.get(index).ap;
		apMask.set( ap, !apMask.get( ap ) );
		listModel.fireRowUpdated(index);
		notifyNotifierListeners();
	}
	
	private void	showPopup( MouseEvent e )
	{
		// Stays -1 unless the mode popup is enabled in configuration and the click hits a row.
		int ap = -1;
		
		if( Configuration.get().getValueBoolean("MonitoringTab_ApListModePopup" ) )
		{
			int index = list.locationToIndex( e.getPoint() );
			if( (index >= 0) && (index < data.size()) )
				ap = data.get(index).ap;
		}
		
		// Only a positive id opens the mode menu; otherwise, including id 0, the selection menu
		// opens.
		if ( ap > 0 )
		{
			MonitoringApPanelModePopupMenu   menu = new MonitoringApPanelModePopupMenu( ap );
			menu.show( e.getComponent(), e.getX(), e.getY() );
		}
		else
		{
			MonitoringApPanelSelPopupMenu menu = new MonitoringApPanelSelPopupMenu( this );
			menu.show( e.getComponent(), e.getX(), e.getY() );
		}
	}
	
	public void selectAll()
	{
		if( apMask == null || !editable )
			return;
		
		// Listeners are told only if at least one bit changed, so selecting an already full
		// selection notifies nobody.
		boolean notify = false;
		for( int i=0; i<data.size(); i++ )
		{
			ApRecord x = data.get( i );
			if( !apMask.get( x.ap ) )
			{
				apMask.set( x.ap );
				notify = true;
				listModel.fireRowUpdated(i);
			}
		}
		if (notify)
			notifyNotifierListeners();
	}
	
	public void deselectAll()
	{
		if( apMask == null || !editable )
			return;
		
		// Same as selectAll: notifies only if some selected point was cleared.
		boolean notify = false;
		for( int i=0; i<data.size(); i++ )
		{
			ApRecord x = data.get( i );
			if( apMask.get( x.ap ) )
			{
				apMask.clear( x.ap );
				notify = true;
				listModel.fireRowUpdated(i);
			}
		}
		if (notify)
			notifyNotifierListeners();
	}
}
