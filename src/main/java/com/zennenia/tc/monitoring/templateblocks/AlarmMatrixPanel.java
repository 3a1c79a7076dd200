/*
 * Shows the alarms of a monitoring item as grids of colored cells, with one grid for each of the
 * item's matrix tabs. The constructor copies the tab names, resolves each tab's alarm ids into
 * alarms and sorts them. It then builds one table for each tab, placing them in a tab strip only
 * when there is more than one tab. Each table model lays the tab's alarm list out row by row
 * across the item's horizontal cell count. A listener on the alarm data holder refills the grids
 * on global changes and repaints them on line state changes, and right-clicking a cell offers
 * state actions for that alarm.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.AlarmBlink;
import com.zennenia.tc.Common;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmChangeListener;
import com.zennenia.tc.alarm.AlarmLineState;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.monitoringV3.sqlobjects.AlarmMatrixTab;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class AlarmMatrixPanel extends JPanel
{
	private final MonItem monItem;
	private final JTabbedPane matrixTabbedPane;
	/**
	 * Indexed in step with monItem.getAlarmMatrixTabs(); fillAlarmsInTabs reads both lists by the
	 * same index.
	 */
	private final List<MatrixTab> tabs;
	/**
	 * Set by each getMatrixTableForTab call, so with several tabs it ends up holding the last
	 * tab's table; it stays null when the item has no tabs.
	 */
	private JTable matrixTable;

	private static class MatrixTab
	{
		private String name;
		private final List<Alarm> alarms = new ArrayList<>();
		private AlarmMatrixTableModel model;
	}

	private static class AlarmMatrixTableModel extends AbstractTableModel
	{
		private final MatrixTab matrixTab;
		private final MonItem monItem;

		public AlarmMatrixTableModel( MatrixTab matrixTab, MonItem monItem )
		{
			this.matrixTab = matrixTab;
			this.monItem = monItem;
		}

		public int getAlarmCount()
		{
			return matrixTab.alarms.size();
		}

		/**
		 * The cell maps to list index row * columns + col, so with 4 columns cell (2, 1) is alarm
		 * 9; callers check that the index is below getAlarmCount first.
		 */
		public int getAlarmId( int row, int col )
		{
			return matrixTab.alarms.get( ( row * getColumnCount() ) + col ).getId();
		}

		@Override
		public int getRowCount()
		{
			// Ceiling division: 10 alarms in 4 columns give 3 rows, with 2 filled cells in the
			// last row. Zero columns give zero rows rather than a division by zero.
			if ( getColumnCount() == 0 ) return 0;

			if ( getAlarmCount() % getColumnCount() == 0 )
				return getAlarmCount() / getColumnCount();
			else
				return ( getAlarmCount() / getColumnCount() ) + 1;
		}

		@Override
		public int getColumnCount()
		{
			return monItem.getHorizontalCellNumber();
		}

		@Override
		public Object getValueAt( int r, int c )
		{
			// Cells beyond the last alarm in a partial last row return null, which the renderer
			// draws blank.
			if ( ( ( r * getColumnCount() ) + c ) > ( getAlarmCount() - 1 ) ) return null;

			int cell = r * getColumnCount() + c;

			return matrixTab.alarms.get( cell );
		}
	}

	private static class AlarmMatrixRenderer extends DefaultTableCellRenderer
	{
		public AlarmMatrixRenderer()
		{
			setHorizontalAlignment( SwingConstants.CENTER );
		}

		@Override
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
		{
			// Empty trailing cells get the desktop background and no text, so the unused part of
			// the grid does not look like an alarm.
			if ( value == null )
			{
				Component c = super.getTableCellRendererComponent( table, "", isSelected, false, row, column );
				c.setBackground( ColorHandler.BackgroundColor.THEME_DESKTOP.getColor() );
				c.setForeground( ColorHandler.ForegroundColor.THEME_FONT.getColor() );
				return c;
			}

			Alarm alarm = ( Alarm ) value;

			// The root alarm is labelled with its name, and every other alarm with its number.
			Component c = super.getTableCellRendererComponent( table, alarm.getId() == Database.getAlarmDataHolder().getRoot().getId() ? alarm.getName() : alarm.getNumber(), isSelected, false, row, column );

			// Blinking states take the current blink phase color from AlarmBlink; other states use
			// their fixed color.
			if ( alarm.getState().isColorBlinks() ) c.setBackground( AlarmBlink.getBlinkColorFromAlarmLineState( alarm.getState() ) );
			else c.setBackground( alarm.getState().getColor() );

			c.setForeground( ColorHandler.ForegroundColor.THEME_FONT.getColor() );

			return c;
		}
	}

	private static class AlarmMatrixPopupMenu extends JPopupMenu
	{

		public AlarmMatrixPopupMenu( int alarmId )
		{
			// Create list with a clicked item.
			Vector<Integer> alarmIds = new Vector<>();
			// A line contributes its own id, and any other alarm contributes the ids of its child
			// lines, so the actions cover every line below it; an unknown id leaves the list
			// empty.
			Alarm alarm = Database.getAlarmDataHolder().getById( alarmId );
			if ( alarm != null )
				if ( alarm.isLine() ) alarmIds.add( alarmId );
				else
				{
					List<Alarm> children = Database.getAlarmDataHolder().getChildLinesById( alarmId );
					for ( Alarm child : children ) alarmIds.add( child.getId() );
				}
			AlarmLineState.AlarmActionGroup[] alarmActions = AlarmLineState.createActions( alarmIds );

			for ( int i = 0; i < alarmActions.length; i++ )
			{
				// Effectively final copy of i for the lambda below.
				int n = i;

				JMenuItem menuItem = new JMenuItem();
				menuItem.setText( alarmActions[ i ].mainState.getActionName() );
				menuItem.setIcon( alarmActions[ i ].mainState.getActionIcon() );

				menuItem.addActionListener( e ->

				{
					// showErrorIfNotConnected returns true when the server is not connected, and
					// no state is sent in that case; otherwise each actionMap key is set to its
					// mapped state.
					if ( Server.get().showErrorIfNotConnected() ) return;

					for ( int key : alarmActions[ n ].actionMap.keySet() )
						Alarm.alarmsSetState( key, alarmActions[ n ].actionMap.get( key ), -1 );
				} );

				add( menuItem );
			}
		}
	}

	private static class TableMouseListener extends MouseAdapter
	{
		private final JTable table;

		public TableMouseListener( JTable table )
		{
			this.table = table;
		}

		@Override
		public void mouseClicked( MouseEvent event )
		{
			// Only the right button opens the action menu.
			if ( event.getButton() == MouseEvent.BUTTON3 )
			{
				Point point = event.getPoint();
				int currentRow = table.rowAtPoint( point );
				int currentColumn = table.columnAtPoint( point );

				// Clicks on the blank cells after the last alarm are ignored.
				if ( ( currentRow * table.getColumnCount() + currentColumn ) >= ( ( AlarmMatrixTableModel ) table.getModel() ).getAlarmCount() )
					return;

				int alarmId = ( ( AlarmMatrixTableModel ) table.getModel() ).getAlarmId( currentRow, currentColumn );

				JPopupMenu popupMenu = new AlarmMatrixPopupMenu( alarmId );

				popupMenu.show( event.getComponent(), event.getX(), event.getY() );
			}
		}
	}

	public AlarmMatrixPanel( MonItem monItem )
	{
		setLayout( new BorderLayout() );

		this.monItem = monItem;

		tabs = new ArrayList<>();

		for ( AlarmMatrixTab alarmMatrixTab : this.monItem.getAlarmMatrixTabs() )
		{
			MatrixTab matrixTab = new MatrixTab();
			matrixTab.name = alarmMatrixTab.getName();
			tabs.add( matrixTab );
		}

		// Runs before any table exists, so each tab.model is still null and no model event is
		// fired yet.
		updateAlarmsInTabs();

		matrixTabbedPane = new JTabbedPane();

		initTabbedPane();

		// A non-null table means at least one tab was built, so blinking is driven through that
		// table.
		if ( matrixTable != null )
		{
			AlarmBlink alarmBlink = new AlarmBlink( matrixTable );

			Database.getAlarmDataHolder().addChangeListener( changeListenerWithBlink( alarmBlink ) );

			alarmBlink.repaintAlarm();
		}
		else
			Database.getAlarmDataHolder().addChangeListener( changListenerWithoutBlink() );
	}

	private AlarmChangeListener changeListenerWithBlink( AlarmBlink alarmBlink )
	{
		return new AlarmChangeListener()
		{
			@Override
			public void onGlobalDataChange()
			{
				// Blinking entries for deleted alarms are dropped before the tabs are refilled
				// from the data holder.
				alarmBlink.removeDeletedAlarms();
				updateAlarmsInTabs();
			}

			@Override
			public void onAlarmLineStateChanged( Alarm line )
			{
				alarmBlink.addAllRemoveAlarmToRepaint( line );

				List<AlarmMatrixTab> alarmMatrixTabs = monItem.getAlarmMatrixTabs();
				// With a single tab, every state change repaints. With several tabs, a repaint
				// happens only if the changed line's id is in the selected tab's id list.
				if ( alarmMatrixTabs.size() == 1 )
				{
					repaint();
					return;
				}

				int selectedTabIdx = matrixTabbedPane.getSelectedIndex();
				List<Integer> alarmIds = alarmMatrixTabs.get( selectedTabIdx ).getAlarms();

				if ( alarmIds.stream().anyMatch( alarmId -> alarmId == line.getId() ) )
					repaint();
			}
		};
	}

	private AlarmChangeListener changListenerWithoutBlink()
	{
		return new AlarmChangeListener()
		{
			@Override
			public void onGlobalDataChange()
			{
				updateAlarmsInTabs();
			}

			@Override
			public void onAlarmLineStateChanged( Alarm line )
			{
				List<AlarmMatrixTab> alarmMatrixTabs = monItem.getAlarmMatrixTabs();
				if ( alarmMatrixTabs.size() == 1 )
				{
					repaint();
					return;
				}

				int selectedTabIdx = matrixTabbedPane.getSelectedIndex();
				// getSelectedIndex returns -1 when no tab is selected, and the change is then
				// skipped.
				if ( selectedTabIdx < 0 ) return;
				List<Integer> alarmIds = alarmMatrixTabs.get( selectedTabIdx ).getAlarms();

				if ( alarmIds.stream().anyMatch( alarmId -> alarmId == line.getId() ) )
					repaint();
			}
		};
	}

	private void initTabbedPane()
	{
		if ( tabs.size() == 1 )
		{
			// With a single tab the table is added without the tab strip, so matrixTabbedPane
			// stays empty.
			JScrollPane scrollPane = new JScrollPane( getMatrixTableForTab( tabs.get( 0 ) ) );
			add( scrollPane );
		}
		else
		{
			for ( MatrixTab tab : tabs )
			{
				JScrollPane scrollPane = new JScrollPane( getMatrixTableForTab( tab ) );
				matrixTabbedPane.addTab( tab.name, scrollPane );
			}
			add( matrixTabbedPane );
		}
	}

	private JTable getMatrixTableForTab( MatrixTab tab )
	{
		tab.model = new AlarmMatrixTableModel( tab, monItem );
		matrixTable = new JTable( tab.model );
		matrixTable.setFont( matrixTable.getFont().deriveFont( ( float ) monItem.getFontSize() ) );
		matrixTable.setTableHeader( null );
		matrixTable.setDefaultRenderer( Object.class, new AlarmMatrixRenderer() );
		matrixTable.addMouseListener( new TableMouseListener( matrixTable ) );
		matrixTable.repaint();
		// The row height is 1.5 times the font size, so a 20 pt font gives 30 px rows.
		matrixTable.setRowHeight( ( int ) ( monItem.getFontSize() * 1.5 ) );

		return matrixTable;
	}

	private void updateAlarmsInTabs()
	{
		// The tabs are filled, then sorted, then the models are notified, so the tables only ever
		// redraw sorted lists.
		fillAlarmsInTabs();

		sortAlarmsInTabs();

		for ( MatrixTab tab : tabs )
			if ( tab.model != null ) tab.model.fireTableDataChanged();
	}

	private void fillAlarmsInTabs()
	{
		for ( int i = 0; i < monItem.getAlarmMatrixTabs().size(); i++ )
		{
			MatrixTab tab = tabs.get( i );

			AlarmMatrixTab alarmMatrixTab = monItem.getAlarmMatrixTabs().get( i );

			tab.name = alarmMatrixTab.getName();

			List<Integer> alarmIds = alarmMatrixTab.getAlarms();
			tab.alarms.clear();

			// Walking backwards lets remove(j) drop ids that no longer resolve to an alarm without
			// shifting indices that have not been visited yet. This edits the item's own id list,
			// and tab.alarms receives the alarms in reverse order until they are sorted.
			for ( int j = alarmIds.size() - 1; j >= 0; j-- )
			{
				Alarm alarm = Database.getAlarmDataHolder().getById( alarmIds.get( j ) );
				if ( alarm == null ) alarmIds.remove( j );
				else tab.alarms.add( alarm );
			}
		}
	}

	private void sortAlarmsInTabs()
	{
		for ( MatrixTab tab : tabs )
		{
			List<Alarm> alarms = tab.alarms;

			List<Alarm> alarmsSortedByNumberInt = new ArrayList<>();
			List<Alarm> alarmsSortedNumberString = new ArrayList<>();

			// Alarms whose number parses as an int are placed before all the others, and each
			// group is ordered by its own comparator.
			for ( Alarm alarm : alarms )
			{
				if ( alarm != null )
					if ( Common.isInt( alarm.getNumber() ) ) alarmsSortedByNumberInt.add( alarm );
					else alarmsSortedNumberString.add( alarm );
			}

			alarmsSortedByNumberInt.sort( new AlarmNumberComparators.AlarmNumberIntComparator() );
			alarmsSortedNumberString.sort( new AlarmNumberComparators.AlarmNumberStringComparator() );

			alarms.clear();
			alarms.addAll( alarmsSortedByNumberInt );
			alarms.addAll( alarmsSortedNumberString );
		}
	}
}
