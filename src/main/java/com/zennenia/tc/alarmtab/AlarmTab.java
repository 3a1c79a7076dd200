/*
 * Edits the tree of alarm groups and lines stored in the ALARMLINES table. A toolbar adds,
 * deletes, reorders and re-parents items and imports zones from XML or CSV files, while the
 * right-hand panel edits the one selected item. Most write paths follow the same pattern: allocate
 * a pooled SqlConnection, run the SQL, release the connection in finally, reload the shared holder
 * with updateFromDb, notify listeners with fireGlobalChange, and usually send a
 * GATE_ASYNC_ALM_SYNC message to the server. Selection events from AlarmTree go to
 * onSelectionChange, which fills and lays out the panel for the item's type and rebuilds the
 * state-action buttons. The m_bIsAlarmModified flag is set by the field listeners and is shared by
 * all handlers: while it is set, add, import, move, refresh and selection changes are refused
 * until Accept or Cancel clears it.
 */
package com.zennenia.tc.alarmtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.alarm.AlarmChangeListener;
import com.zennenia.tc.alarm.AlarmChooserFrame2;
import com.zennenia.tc.alarm.AlarmHolder;
import com.zennenia.tc.alarm.AlarmLineState;
import com.zennenia.tc.alarm.AlarmSelectionListener;
import com.zennenia.tc.alarm.AlarmTree;
import com.zennenia.tc.alarm.LineMode;
import com.zennenia.tc.alarm.LineType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.ApChooserFrame;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The tab is its own panel: getTabPanel returns this, and BorderLayout holds the toolbar at NORTH,
 * the editor at EAST and the tree at CENTER.
 */
public class AlarmTab extends MainWindowTab
{
	public static String ICON_NAME = "icon-tab-alarm.png";
	/**
	 * The tooltip and icon text are looked up once, when the class is loaded, through
	 * Common.getStr.
	 */
	public static String TOOLTIP_TEXT = Common.getStr("AlarmTab.Title");
	public static String ICON_TEXT = Common.getStr("AlarmTab.IconText");

	/**
	 * Set true by onFocusGet and false by onFocusLost.
	 */
	boolean m_bHasFocus;
	/**
	 * Read by onSelectionChange, which lets one repeated event for an unchanged selection refresh
	 * the panel after focus returns, and then clears the flag.
	 */
	boolean m_bJustGotFocus;		// For forcing validity check on focus redraw

	JPanel		m_xTopPanel;		// Top panel with add/del buttons
	private ToolButton m_xAddButton;
	private ToolButton m_xDelButton;
	private ToolButton m_xUpButton;
	private ToolButton m_xDownButton;
	private ToolButton m_xAddGroupButton;
	ToolButton m_xImportButton;
	JPanel		m_xAlarmPanel;		// Alarm field panel
	JButton		m_xAcceptButton;
	JButton		m_xCancelButton;
	/**
	 * Six buttons are created in the constructor; placeAlarmActionButtons replaces the array with
	 * a larger one when more actions are available and never shrinks it.
	 */
	JButton[] m_xAlarmActionButtons;

	JLabel		m_xParentLabel;
	JLabel		m_xParentField;
	/**
	 * Opens the group chooser in onParentChaClick to move the selected item under another group.
	 */
	JButton		m_xChaParentButton;
	RestrictedField m_xNameField;
	RestrictedField m_xNumberField;
	JLabel		m_xTypeLabel;
	JLabel		m_xLineModeLabel;
	JLabel		m_xZoneLabel;
	JLabel		m_xRubezhTypeLabel;
	/**
	 * onAcceptButtonClick and updateDataInDb read the selected index as 0 NOT_SET, 1 ER300, 2
	 * BOLID, 3 RUBEZH, and onTypeChanged compares it with LineType ordinals.
	 */
	JComboBox<String> m_xTypeSelector;
	JComboBox<String> m_xModeSelector;
	JLabel		m_xAPLabel;
	/**
	 * Items are added in the same order as m_xAPData, so a combo index is also an index into
	 * m_xAPData.
	 */
	JComboBox<String> m_xAPSelector;
	JLabel		m_xStatusLabel;
	JLabel      m_xStatusLabelValue;
	/**
	 * Shows zones as 1..512, and updateDataInDb stores the value minus one.
	 */
	JSpinner	m_xZoneSpinner;

	/**
	 * Index 0 is RubezhType.ALARM and index 1 is FIRE, matching the ordinals that
	 * onRubezhTypeChanged compares against.
	 */
	JComboBox<String> m_xRubezhTypeSelector;

	protected AlarmTree m_xAlarmTree;
	/**
	 * The same object that Database.getAlarmDataHolder() returns; the constructor assigns it, and
	 * the other methods use either reference.
	 */
	protected AlarmHolder m_xAlarmDataHolder;
	/**
	 * The last single selection. It stays null until onSelectionChange handles one, and most
	 * toolbar handlers dereference it without a check.
	 */
	protected Alarm m_xAlarmSelected;
	protected boolean m_bIsAlarmModified; // True if Alarm panel content has been modified
	/**
	 * Set by onCancelButtonClick so that the next onSelectionChange skips its unsaved-data check
	 * exactly once.
	 */
	protected boolean m_bIsOnCancelClicked;

	/**
	 * One row from DEVICES with TYPE='DEVICE'. toString is the text shown in m_xAPSelector, for
	 * example "name (12)" for id 12.
	 */
	public class AccessPoint
	{
		protected int id;
		protected String name;

		public String toString()
		{
			return name + " (" + id + ")";
		}
	}
	/**
	 * Filled by accessPointsDataInit in ascending ID order and kept index-aligned with
	 * m_xAPSelector.
	 */
	protected Vector<AccessPoint> m_xAPData = new Vector<AccessPoint>();
	
	/**
	 * IDs of every line under the current selection, collected by findIds; placeAlarmActionButtons
	 * builds its actions from them.
	 */
	protected Vector<Integer> m_xAlarmsIds = new Vector<Integer>(); 
	/**
	 * Selection count at the last handled onSelectionChange, used to detect repeated events for
	 * the same selection.
	 */
	protected int m_xItemsSelectedCount;
	private VChannelSelector m_xChannelEditor;
	private JPanel m_xVideoChannelPanel;
	
	/**
	 * Inserts a new LINE row, placed under the selected group or next to the selected line (under
	 * the same parent). It gets the lowest free numeric NUMBER and the next ORDER_IDX, then the
	 * new row is selected. m_xAlarmSelected must be set.
	 */
	protected void onAddButtonClick()
	{
		if (m_bIsAlarmModified)
		{
			Common.info(this, Common.getStr("AlarmTab.UnsavedData"));
			return;
		}
		
		if (!Server.get().isConnected())
		{
			Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
			return;
		}
		
		// The name counts existing lines, for example 7 lines gives the suffix "#8". Names can
		// repeat; only NUMBER is made unique below.
		String sName = Common.getStr("AlarmTab.DefaultLineName")+" #"+(m_xAlarmDataHolder.getLinesCount() + 1);

		String sType = "LINE";
		String sLineType = "NOT_SET";
		int parentId;
		// A line has no children, so a line selection adds a sibling under the line's parent.
		if (m_xAlarmSelected.isLine())
		{
			parentId = m_xAlarmSelected.getParentId();
		}
		else
		{
			parentId = m_xAlarmSelected.getId();
		}

		String sNumber = "noname";
		int defaultZone = 00000;
		// Reloads before the scan so that numbers written by other clients since the last load are
		// counted.
		Database.getAlarmDataHolder().updateFromDb();

		int iNumber = 1;
		boolean bExit = true;
		Vector <Alarm> xAlarmLines = Database.getAlarmDataHolder().getData();
		// Each time iNumber matches an alarm, the scan restarts with iNumber + 1; it ends after a
		// full pass with no match. For numbers "1", "2", "5" and "A", the candidate goes 1 to 2 to
		// 3 and stops at 3. Non-numeric numbers fail to parse and are skipped by the empty catch.
		do
		{
			bExit = true;
			for (Alarm alarmLine : xAlarmLines)
			{
				try
				{	
					if (Integer.parseInt(alarmLine.getNumber()) == iNumber){
						bExit = false;	
						iNumber++;
						break;
					}
				}
				catch (Exception xE)
				{
					
				}
			}
		}
		while(!bExit);

		sNumber = Integer.toString(iNumber);
		
		SqlConnection xSqlConnection = null;
		
		try
		{
			m_xAlarmTree.expandAll();
			// Taken after expandAll so the row index refers to the fully expanded tree, which is
			// expanded again before the row is reused to restore the selection.
			int row = m_xAlarmTree.getTree().getSelectionRows()[0];
			xSqlConnection = SqlPool.alloc();
			// The new item goes last among its siblings. If the children hold ORDER_IDX 0..4, the
			// result is 5; a return of -1 or less gives 0.
			int orderIdx = m_xAlarmDataHolder.getChildrenMaxOrderIdx(m_xAlarmDataHolder.getById(parentId));
			if (orderIdx > -1)
			{
				orderIdx++;
			}
			else
			{
				orderIdx = 0;
			}
			// Only the name is bound as a parameter (as bytes from Common.strToBytes); every other
			// value is concatenated into the SQL text.
			String sQuery = "INSERT INTO ALARMLINES (PARENT_ID,TYPE,NAME,LINETYPE,ZONE,NUMBER,SPNXTYPE,RUBEZHTYPE,ORDER_IDX) VALUES ( "
				+parentId + ", '" + sType + "', ?, '" + sLineType + "'," + defaultZone + ", '" + sNumber + "','ALARM','ALARM'," + orderIdx + ")";
			xSqlConnection.update(sQuery, Common.strToBytes(sName));
			Database.getAlarmDataHolder().updateFromDb();
			// The guard at the top returned if the flag was set, so on this path the notification
			// runs.
			if(!m_bIsAlarmModified){
				Database.getAlarmDataHolder().fireGlobalChange();		
			}
			// After a line was selected, the saved row is re-selected to find its parent path, and
			// findPos on the parent node gives the row to select. After a group was selected,
			// findPos works from the group's own row.
			if (m_xAlarmSelected.isLine()){
				m_xAlarmTree.expandAll();			
				m_xAlarmTree.getTree().setSelectionRow(row);
				Object  node = m_xAlarmTree.getTree().getLastSelectedPathComponent();	
				TreePath path = m_xAlarmTree.getTree().getPathForRow(row);
				TreePath parentPath = path.getParentPath();
				row = m_xAlarmTree.getTree().getRowForPath(parentPath);
				m_xAlarmTree.getTree().setSelectionPath(parentPath);
				node = m_xAlarmTree.getTree().getLastSelectedPathComponent();					
				row = m_xAlarmTree.findPos(node,row);				
				m_xAlarmTree.getTree().setSelectionRow(row);						
			}
			else{
				m_xAlarmTree.expandAll();
				m_xAlarmTree.getTree().setSelectionRow(row);
				Object  node = m_xAlarmTree.getTree().getLastSelectedPathComponent();					
				row = m_xAlarmTree.findPos(node,row);				
				m_xAlarmTree.getTree().setSelectionRow(row);	
			}
			// Scrolls to the chosen row and expands it so the new child is visible.
			m_xAlarmTree.getTree().scrollRowToVisible(row);
			m_xAlarmTree.getTree().expandRow(row);
			
			// Tells the server that the alarm configuration changed.
			Message xMessage = new Message();
			xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_ALM_SYNC);
			Server.get().sendAsync(xMessage);
			
		}
		catch (Exception xE)
		{
			// Any failure, including an empty tree selection that makes getSelectionRows unusable,
			// is only printed to stdout; the connection is still released in finally.
			System.out.println("onAddButtonClick() exception: " + xE.getMessage());
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		// Group states are recomputed from the reloaded data even when the insert failed.
		determineGroupState();
	}
	
	/**
	 * Used when nothing or several items are selected and after a delete. It hides the editor and
	 * disables the toolbar except the refresh button and the state-action buttons.
	 */
	protected void clearAlarmPanelInfo()
	{
		m_xAlarmPanel.setVisible(false);
		m_xAddButton.setEnabled(false);
		m_xAddGroupButton.setEnabled(false);
		m_xDelButton.setEnabled(false);
		m_xUpButton.setEnabled(false);
		m_xDownButton.setEnabled(false);
		m_xImportButton.setEnabled(false);
	}
	
	/**
	 * Deletes the selected line, or the selected group with all its descendants, after a
	 * confirmation. Unlike add and move, it does not check m_bIsAlarmModified, and it clears the
	 * flag on success because the edited item is removed.
	 */
	protected void onDelButtonClick()
	{			
		if (!Server.get().isConnected())
		{
			Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
			return;
		}
		
		SqlConnection xSqlConnection = null;
        
		if (m_xAlarmSelected.isLine()){
			if (Common.askConfirm(this,
				Common.getStr("AlarmTab.DeleteConfirm")+" \""+ m_xAlarmSelected.getName() + "\""))
			{
				int id = m_xAlarmSelected.getId();    
				// A line is removed by its ID. Its MONITEMALMS rows are deleted further down, on
				// the same connection, after the holder reload.
				String sQuery = "DELETE FROM ALARMLINES WHERE ID = " + id;
				try
				{
					xSqlConnection = SqlPool.alloc();
					xSqlConnection.update(sQuery);
					Database.getAlarmDataHolder().updateFromDb();
					m_bIsAlarmModified = false;
					Database.getAlarmDataHolder().fireGlobalChange();
	                
					clearAlarmPanelInfo();
					m_xAlarmTree.expandAll();
	                
					{ // Remove references from monitor object templates
					sQuery = "DELETE FROM MONITEMALMS WHERE ALARMLINE_ID = " + id;
					xSqlConnection.update(sQuery);
					}
	                
					Message xMessage = new Message();
					xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_ALM_SYNC);
					Server.get().sendAsync(xMessage);
				}
				catch (Exception xE)
				{
					System.out.println("onDelButtonClick() exception");
				}
				finally
				{
					SqlPool.release(xSqlConnection);
					xSqlConnection = null;
				}
			}
		}
		else{
			if (Common.askConfirm(this,
				Common.getStr("AlarmTab.DeleteConfirm")+" \""+ m_xAlarmSelected.getName() + "\""))
			{
				int id = m_xAlarmSelected.getId();    
				// This removes only the group's direct children; deeper levels are removed by
				// deleteGroup, which walks the tree.
				String sQueryChilds = "DELETE FROM ALARMLINES WHERE PARENT_ID = " + id;
				String sQueryGroup = "DELETE FROM ALARMLINES WHERE ID = " + id;
				try
				{
					xSqlConnection = SqlPool.alloc();
					xSqlConnection.update(sQueryChilds);
					xSqlConnection.update(sQueryGroup);
					// The MONITEMALMS cleanup covers the group and all its descendants, as found
					// in the holder before it is reloaded.
					for (Alarm a: TreeUtils.collectToList(m_xAlarmSelected, Database.getAlarmDataHolder()::getChildren))
					{
						String query="DELETE FROM MONITEMALMS WHERE ALARMLINE_ID = "+a.getId();
						xSqlConnection.update(query);
					}
					m_xAlarmTree.expandAll();
					// The group's row in the fully expanded tree; deleteGroup uses it as the
					// starting point of its row counter.
					int row = m_xAlarmTree.getTree().getSelectionRows()[0];
					Object  node = m_xAlarmTree.getTree().getLastSelectedPathComponent();					
					// Runs before updateFromDb, while the tree model still holds the deleted
					// nodes, so deleteGroup can walk them to find nested groups.
					deleteGroup(node,row);
					Database.getAlarmDataHolder().updateFromDb();
					m_bIsAlarmModified = false;
					Database.getAlarmDataHolder().fireGlobalChange();
	                
					m_xAlarmTree.expandAll();
					clearAlarmPanelInfo();    
				}
				catch (Exception xE)
				{
					System.out.println("onDelGroupButtonClick() exception");
				}
				finally
				{
					SqlPool.release(xSqlConnection);
					xSqlConnection = null;
				}	
			}
		}
		// Recomputed on every path, including a refused confirmation.
		determineGroupState();
	}
	
	/**
	 * Works like onAddButtonClick but inserts TYPE 'GROUP'. Because the same free-number search
	 * runs over all alarms, groups and lines share one NUMBER sequence.
	 */
	protected void onAddGroupButtonClick()
	{	
		if (m_bIsAlarmModified)
		{
			Common.info(this, Common.getStr("AlarmTab.UnsavedData"));
			return;
		}
		
		if (!Server.get().isConnected())
		{
			Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
			return;
		}
		int parentId;
		if (m_xAlarmSelected.isLine())
		{
			parentId = m_xAlarmSelected.getParentId();
		}
		else
		{
			parentId = m_xAlarmSelected.getId();
		}
		// Uses the plain group count with no + 1; with 3 groups the suffix is "#3".
		String sName = Common.getStr("AlarmTab.DefaultGroupName")+" #"+m_xAlarmDataHolder.getGroupsCount();
		String sNumber = "noname";
		int defaultZone = 00000;
		Database.getAlarmDataHolder().updateFromDb();
	
		int iNumber = 1;
		boolean bExit = true;
		Vector <Alarm> xAlarmLines = Database.getAlarmDataHolder().getData();
		do
		{
			bExit = true;
			for (Alarm alarmLine : xAlarmLines)
			{
				try
				{	
					if (Integer.parseInt(alarmLine.getNumber()) == iNumber){
						bExit = false;	
						iNumber++;
						break;
					}
				}
				catch (Exception xE)
				{
					
				}
			}
		}
		while(!bExit);
		sNumber = Integer.toString(iNumber);
		SqlConnection xSqlConnection = null;
		try
		{
			m_xAlarmTree.expandAll();
			int row = m_xAlarmTree.getTree().getSelectionRows()[0];
			xSqlConnection = SqlPool.alloc();
			int orderIdx = m_xAlarmDataHolder.getChildrenMaxOrderIdx(m_xAlarmDataHolder.getById(parentId));
			if (orderIdx > -1)
			{
				orderIdx++;
			}
			else
			{
				orderIdx = 0;
			}
			String sQuery = "INSERT INTO ALARMLINES (PARENT_ID,TYPE,NAME,LINETYPE,ZONE,NUMBER,SPNXTYPE,RUBEZHTYPE,ORDER_IDX) VALUES ( "
				+parentId + ", 'GROUP', ?,'NOT_SET'," + defaultZone + ",'" + sNumber + "','ALARM','ALARM'," + orderIdx + ")";
			xSqlConnection.update(sQuery, Common.strToBytes(sName));
			Database.getAlarmDataHolder().updateFromDb();
			if(!m_bIsAlarmModified){
				Database.getAlarmDataHolder().fireGlobalChange();		
			}
			if (m_xAlarmSelected.isLine()){
				m_xAlarmTree.expandAll();			
				m_xAlarmTree.getTree().setSelectionRow(row);
				Object  node = m_xAlarmTree.getTree().getLastSelectedPathComponent();	
				TreePath path = m_xAlarmTree.getTree().getPathForRow(row);
				TreePath parentPath = path.getParentPath();
				row = m_xAlarmTree.getTree().getRowForPath(parentPath);
				m_xAlarmTree.getTree().setSelectionPath(parentPath);
				node = m_xAlarmTree.getTree().getLastSelectedPathComponent();					
				row = m_xAlarmTree.findPos(node,row);				
				m_xAlarmTree.getTree().setSelectionRow(row);						
			}
			else{
				m_xAlarmTree.expandAll();
				m_xAlarmTree.getTree().setSelectionRow(row);
				Object  node = m_xAlarmTree.getTree().getLastSelectedPathComponent();					
				row = m_xAlarmTree.findPos(node,row);				
				m_xAlarmTree.getTree().setSelectionRow(row);	
			}
			m_xAlarmTree.getTree().scrollRowToVisible(row);
			m_xAlarmTree.getTree().expandRow(row);
			Message xMessage = new Message();
			xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_ALM_SYNC);
			Server.get().sendAsync(xMessage);
		}
		catch (Exception xE)
		{
			System.out.println("onAddGroupButtonClick() Exception");
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		determineGroupState();
	}
	
	/**
	 * Imports zones from an XML file as BOLID lines on one chosen access point. It asks for the
	 * access point, then the file, then a numbering offset, and inserts one line for each Item
	 * whose Value is accepted and whose zone is not already present.
	 */
	protected void onOrionImportButtonClick()
	{
		if (m_bIsAlarmModified)
		{
			Common.info(this, Common.getStr("AlarmTab.UnsavedData"));
			return;
		}
		if (!Server.get().isConnected())
		{
			Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
			return;
		}

		ApChooserFrame apChooser = new ApChooserFrame(MainWindow.get(), Common.getStr("AlarmTab.RubezhImport.Ap"));
		// Only one access point can be picked; the first ID in the mask is used, and an empty mask
		// (cancelled chooser) ends the import.
		apChooser.setGroupSelection(false);
		apChooser.execute();
		ApMask mask = apChooser.getApMask(); 
		if (mask.getCount() == 0)
		{
			return;
		}
		int ap = mask.toIntArray()[0];

		JFileChooser fileChooser = new JFileChooser(Common.getRootPath());
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(Common.getStr("AlarmTab.OrionImport"));
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileFilter(new FileNameExtensionFilter("XML FILES", "xml"));
		fileChooser.setApproveButtonText(Common.getStr("AlarmTab.OrionImport.Choose"));
		if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}

		// Prompts until a non-negative integer is entered: "abc" and "-3" both prompt again, and
		// Cancel (null) ends the import.
		int offset = -1;
		while (offset < 0)
		{
			String s =
				(String)JOptionPane.showInputDialog(
					MainWindow.get(),
					Common.getStr("AlarmTab.OrionImport.OffsetDialog.Message"),
					Common.getStr("AlarmTab.OrionImport.OffsetDialog.Title"),
					JOptionPane.INFORMATION_MESSAGE, null,null,"0");
			if (s == null)
			{
				return;
			}
			try
			{
				offset = Integer.parseInt(s);
			}
			catch (NumberFormatException ignored) {}
		}

		SqlConnection connection = null;
		try
		{
			File file = fileChooser.getSelectedFile();
			int parentId;
			if (m_xAlarmSelected.isLine()){
				parentId = m_xAlarmSelected.getParentId();
			}
			else{	
				parentId = m_xAlarmSelected.getId();
			}
			Database.getAlarmDataHolder().updateFromDb();
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs referenced by the imported file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			// normalize merges adjacent text nodes, so the positional child lookups below see a
			// stable node list.
			doc.getDocumentElement().normalize();
			// The zone list is found by position: node 1 of the "Tab" elements, then child node 1
			// of it. Child lists include text nodes, and a file with fewer than two Tab elements
			// throws here, out of this method.
			Node zoneListNode = doc.getElementsByTagName("Tab").item(1).getChildNodes().item(1);
			NodeList zoneList = zoneListNode.getChildNodes();
			// Handles two layouts. Either the Parameter with ID "1" has Item children, which are
			// read and then the loop stops, or it is empty, in which case the Item elements that
			// follow it as siblings are read until the first element that is not an Item.
			boolean iterationStarted = false;
			connection = SqlPool.alloc();
			m_xAlarmTree.expandAll();
			int row = m_xAlarmTree.getTree().getSelectionRows()[0];
			// A snapshot taken before any insert, so rows added by this import are not in it
			// during the duplicate checks.
			Vector<Alarm> alarms = Database.getAlarmDataHolder().getData();
			for (int i = 0; i < zoneList.getLength(); i++)
			{
				Node orionZone = zoneList.item(i);
				if (orionZone.getNodeType() == Node.ELEMENT_NODE)
				{
					if (iterationStarted)
					{
						// The first non-Item element after the empty Parameter ends the sibling
						// scan.
						if (!orionZone.getNodeName().equals("Item"))
						{
							break;
						}
						try
						{
							NamedNodeMap attributes = orionZone.getAttributes();
							// Items whose Index or Value does not parse are skipped by the
							// NumberFormatException catch.
							int zoneIndex = Integer.parseInt(attributes.getNamedItem("Index").getNodeValue());
							int zoneValue = Integer.parseInt(attributes.getNamedItem("Value").getNodeValue());
							// Only Values from 1 to 127 produce a line; 0, negatives and 128 and
							// above are skipped.
							if (zoneValue > 0 && zoneValue < 128)
							{
								// Index 4 with offset 100 gives number "105".
								String zoneNumber = String.valueOf(zoneIndex + 1 + offset);
								boolean zoneIsPresent = false;
								boolean skipZoneNumberDuplicateCheck = false;
								// One pass does two things. It looks for an existing BOLID line on
								// the same AP whose zone equals zoneIndex + 1, and if one is found
								// the insert is skipped. It also checks, once, whether the number
								// is already taken.
								for(Alarm a:alarms){
									if(a.isLine() && a.getType() == LineType.BOLID && a.getAPId() == ap && a.getZone() == zoneIndex + 1){
										zoneIsPresent = true;
										break;
									}
									else if (!skipZoneNumberDuplicateCheck && a.getNumber().equals(zoneNumber))
									{
										boolean uniqueZoneNumberFound = false;
										String newZoneNumber = null;
										// Tries suffixes from 2 upward: if "105" is taken,
										// "105[2]", then "105[3]", and so on until a suffix no
										// alarm uses.
										for (long q = 2; !uniqueZoneNumberFound && q < Long.MAX_VALUE; ++q)
										{
											newZoneNumber = zoneNumber + "[" + q + "]";
											uniqueZoneNumberFound = true;
											for (Alarm alarm : alarms)
											{
												if (alarm.getNumber().equals(newZoneNumber))
												{
													uniqueZoneNumberFound = false;
													break;
												}
											}
										}
										if (uniqueZoneNumberFound)
										{
											zoneNumber = newZoneNumber;
										}
										// Stops further renaming for this zone, so at most one
										// suffix is applied even if later alarms match the
										// original number.
										skipZoneNumberDuplicateCheck = true;
									}
								}
								if(!zoneIsPresent){
									// ZONE is written as zoneIndex, which is one below the zone
									// checked above, following the stored-minus-one rule that
									// updateDataInDb also applies. NAME is left NULL.
									String request = "INSERT INTO ALARMLINES (PARENT_ID,TYPE,NAME,LINETYPE,AP,ZONE,NUMBER,SPNXTYPE,RUBEZHTYPE) VALUES ("
										+ parentId+ ",'LINE',NULL,'BOLID',"+ ap + "," + zoneIndex + ",'" + zoneNumber + "','ALARM','ALARM')";
									connection.update(request);
								}
							}
						}
						catch (NumberFormatException ignored){}
					}
					else if (orionZone.getNodeName().equals("Parameter"))
					{
						NamedNodeMap attributes = orionZone.getAttributes();
						// Only the Parameter whose ID attribute is "1" holds the zones; other
						// Parameter elements are ignored.
						if (attributes.getNamedItem("ID").getNodeValue().equals("1"))
						{
							NodeList childNodes = orionZone.getChildNodes();
							if (childNodes.getLength() > 0)
							{
								for (int j = 0; j < childNodes.getLength(); j++)
								{
									Node child = childNodes.item(j);
									if (child.getNodeType() == Node.ELEMENT_NODE)
									{
										if (child.getNodeName().equals("Item"))
										{
											try
											{
												NamedNodeMap childAttributes = child.getAttributes();
												int zoneIndex = Integer.parseInt(childAttributes.getNamedItem("Index").getNodeValue());
												int zoneValue = Integer.parseInt(childAttributes.getNamedItem("Value").getNodeValue());
												if (zoneValue > 0 && zoneValue < 128)
												{
													String zoneNumber = String.valueOf(zoneIndex + 1 + offset);
													boolean zoneIsPresent = false;
													boolean skipZoneNumberDuplicateCheck = false;
													for(Alarm a:alarms){
														if(a.isLine() && a.getType() == LineType.BOLID && a.getAPId() == ap && a.getZone() == zoneIndex + 1){
															zoneIsPresent = true;
															break;
														}
														else if (!skipZoneNumberDuplicateCheck && a.getNumber().equals(zoneNumber))
														{
															boolean uniqueZoneNumberFound = false;
															String newZoneNumber = null;
															for (long q = 2; !uniqueZoneNumberFound && q < Long.MAX_VALUE; ++q)
															{
																newZoneNumber = zoneNumber + "[" + q + "]";
																uniqueZoneNumberFound = true;
																for (Alarm alarm : alarms)
																{
																	if (alarm.getNumber().equals(newZoneNumber))
																	{
																		uniqueZoneNumberFound = false;
																		break;
																	}
																}
															}
															if (uniqueZoneNumberFound)
															{
																zoneNumber = newZoneNumber;
															}
															skipZoneNumberDuplicateCheck = true;
														}
													}
													if(!zoneIsPresent){
														String request = "INSERT INTO ALARMLINES (PARENT_ID,TYPE,NAME,LINETYPE,AP,ZONE,NUMBER,SPNXTYPE,RUBEZHTYPE) VALUES ("
															+parentId + ",'LINE',NULL,'BOLID'," + ap + "," + zoneIndex + ",'" + zoneNumber + "','ALARM','ALARM')";
														connection.update(request);
													}
												}
											}
											catch (NumberFormatException ignored){}
										}
									}
								}
								// After the nested Items are processed, the scan of the outer list
								// stops.
								break;
							}
							else
							{
								// An empty Parameter means the Items follow as siblings, so the
								// scan switches to the branch above.
								iterationStarted = true;
							}
						}
					}
				}
			}
			// Reloads, notifies and restores the selection in the same way as onAddButtonClick,
			// but without scrolling.
			Database.getAlarmDataHolder().updateFromDb();
			if(!m_bIsAlarmModified){
				Database.getAlarmDataHolder().fireGlobalChange();		
			}
			if (m_xAlarmSelected.isLine()){
				m_xAlarmTree.expandAll();			
				m_xAlarmTree.getTree().setSelectionRow(row);						
				TreePath path = m_xAlarmTree.getTree().getPathForRow(row);
				TreePath parentPath = path.getParentPath();
				row = m_xAlarmTree.getTree().getRowForPath(parentPath);
				m_xAlarmTree.getTree().setSelectionPath(parentPath);
				Object  node = m_xAlarmTree.getTree().getLastSelectedPathComponent();					
				row = m_xAlarmTree.findPos(node,row);				
				m_xAlarmTree.getTree().setSelectionRow(row);						
			}
			else{
				m_xAlarmTree.expandAll();
				m_xAlarmTree.getTree().setSelectionRow(row);
				Object  node = m_xAlarmTree.getTree().getLastSelectedPathComponent();					
				row = m_xAlarmTree.findPos(node,row);				
				m_xAlarmTree.getTree().setSelectionRow(row);	
			}
			Message message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ALM_SYNC);
            Server.get().sendAsync(message);
			// Runs only when the whole import succeeded.
			determineGroupState();
		}
		catch (ParserConfigurationException | IOException | SAXException | Message.EndOfBufferException xE)
		{
			Common.logException(xE);
		}
		catch (SQLException xE)
		{
			Common.logException(xE);
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
		}
		finally
		{
			if (connection != null)
			{
				SqlPool.release(connection);
				connection = null;
			}
		}
	}
	/**
	 * Imports zones from a CSV file as RUBEZH lines on one chosen access point. Existing RUBEZH
	 * lines with the same zone under the same parent get their name and type updated, and missing
	 * zones are inserted with fresh numbers.
	 */
	protected void onRubezhImportButtonClick()
	{
		if (m_bIsAlarmModified)
		{
			Common.info(this, Common.getStr("AlarmTab.UnsavedData"));
			return;
		}

		if (!Server.get().isConnected())
		{
			Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
			return;
		}

		ApChooserFrame apChooser = new ApChooserFrame(MainWindow.get(), Common.getStr("AlarmTab.RubezhImport.Ap"));
		apChooser.setGroupSelection(false);
		apChooser.execute();
		ApMask mask = apChooser.getApMask(); 
		if (mask.getCount() == 0)
		{
			return;
		}
		int ap = mask.toIntArray()[0];

		JFileChooser fileChooser = new JFileChooser(Common.getRootPath());
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(Common.getStr("AlarmTab.RubezhImport"));
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileFilter(new FileNameExtensionFilter("CSV FILES", "csv"));
		fileChooser.setApproveButtonText(Common.getStr("AlarmTab.RubezhImport.Choose"));
		if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}

		BufferedReader reader = null;
		SqlConnection connection = null;
		try
		{
			File file = fileChooser.getSelectedFile();
			reader = new BufferedReader(new FileReader(file));

			int parentId;
			if (m_xAlarmSelected.isLine()){
				parentId = m_xAlarmSelected.getParentId();
			}
			else{	
				parentId = m_xAlarmSelected.getId();
			}

			Database.getAlarmDataHolder().updateFromDb();

			// The free-number search of onAddButtonClick runs before each insert below
			// (isNumberUsed), starting from 1.
			int number = 1;
			Vector <Alarm> alarms = Database.getAlarmDataHolder().getData();
		 
			String type = "LINE";
			String lineType = "RUBEZH";
			String name = null;
			int zone;
			
			connection = SqlPool.alloc();
			boolean hasZone;
			m_xAlarmTree.expandAll();
			int row = m_xAlarmTree.getTree().getSelectionRows()[0];
			String line;
			while ((line = reader.readLine()) != null)
			{
				Alarm.RubezhType rubezhType = null;
				// The prefixes come from localized strings and choose ALARM or FIRE; any other
				// line, such as a header, is skipped.
				if (line.startsWith(Common.getStr("AlarmTab.RubezhImport.AlarmZone")))
				{
					rubezhType = Alarm.RubezhType.ALARM;
				}
				else if (line.startsWith(Common.getStr("AlarmTab.RubezhImport.FireZone")))
				{
					rubezhType = Alarm.RubezhType.FIRE;
				}
				else
				{
					continue;
				}
				
				String[] parts = line.split(";");
				try
				{
					// The zone is field 1 without its first two characters, minus 40000: "ab40012"
					// gives "40012", which gives 12. Fields that do not parse skip the row.
					zone = Integer.parseInt(parts[1].substring(2)) - 40000;
				}
				catch (NumberFormatException xE)
				{
					continue;
				}
				name = parts[3];
				hasZone = false;
				// Matches an existing RUBEZH line by zone alone, on any AP. A match under a
				// different parent stops the search with no update and no insert.
				for (Alarm a : alarms)
				{
					if (a.isLine() && a.getType() == LineType.RUBEZH && a.getZone() == zone)
					{
						hasZone = true;
						if(a.getParentId() != parentId){
							break;
						}
						// Rewrites only when the type or the name differs, binding both values as
						// byte parameters.
						if (a.getRubezhType() != rubezhType || !a.getName().equals(name))
						{
							connection.update("UPDATE ALARMLINES SET NAME = ?, RUBEZHTYPE = ? WHERE ID = " + a.getId(),
								Common.strToBytes(name),
								Common.strToBytes(rubezhType.name()));
						}
						break;
					}
				}
	
				if (!hasZone)
				{
					// ZONE is stored as zone minus one, the same convention as the spinner.
					// number++ moves past each inserted number, and numbers already used by
					// other alarms are skipped before each insert.
					while (isNumberUsed(alarms, number))
					{
						number++;
					}
					connection.update("INSERT INTO ALARMLINES (PARENT_ID,TYPE,NAME,LINETYPE,AP,ZONE,NUMBER,SPNXTYPE,RUBEZHTYPE) VALUES ( "
						+ parentId + ",'" + type + "',?,'" + lineType + "'," + ap + "," + (zone - 1) + ",'" + (number++) + "','ALARM',?)",
					Common.strToBytes(name),
					Common.strToBytes(rubezhType.name()));
				}
			}
			Database.getAlarmDataHolder().updateFromDb();
			if(!m_bIsAlarmModified){
				Database.getAlarmDataHolder().fireGlobalChange();		
			}
			if (m_xAlarmSelected.isLine()){
				m_xAlarmTree.expandAll();			
				m_xAlarmTree.getTree().setSelectionRow(row);						
				TreePath path = m_xAlarmTree.getTree().getPathForRow(row);
				TreePath parentPath = path.getParentPath();
				row = m_xAlarmTree.getTree().getRowForPath(parentPath);
				m_xAlarmTree.getTree().setSelectionPath(parentPath);
				Object  node = m_xAlarmTree.getTree().getLastSelectedPathComponent();					
				row = m_xAlarmTree.findPos(node,row);				
				m_xAlarmTree.getTree().setSelectionRow(row);						
			}
			else{
				m_xAlarmTree.expandAll();
				m_xAlarmTree.getTree().setSelectionRow(row);
				Object  node = m_xAlarmTree.getTree().getLastSelectedPathComponent();					
				row = m_xAlarmTree.findPos(node,row);				
				m_xAlarmTree.getTree().setSelectionRow(row);	
			}
			Message message = new Message();
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ALM_SYNC);
            Server.get().sendAsync(message);
			determineGroupState();
		}
		catch (SQLException xE)
		{
			Common.logException(xE);
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
		}
		catch (IOException xE)
		{
		}
		catch (Message.EndOfBufferException ignored) {}
		finally
		{
			if (connection != null)
			{
				SqlPool.release(connection);
				connection = null;
			}
			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (IOException ignored) {}
		}
	}

	/**
	 * Refused while edits are pending. Otherwise it drops the selection, hides the editor, reloads
	 * and redraws the whole tree. onParentChaClick and move also call it.
	 */
	protected void onRefreshButtonClick()
	{
		if (m_bIsAlarmModified)
		{
			Common.info(this, Common.getStr("AlarmTab.UnsavedData"));
			return;			
		}
		m_xAlarmTree.getTree().clearSelection();
		clearAlarmPanelInfo();    
		Database.getAlarmDataHolder().updateFromDb();
		Database.getAlarmDataHolder().fireGlobalChange();
		m_xAlarmTree.expandAll();
		determineGroupState();
	}
	
	/**
	 * Rebuilds the access point list from DEVICES and refills m_xAPSelector from it. On a database
	 * error the error is shown, m_xAPData is left empty and the combo is not refilled.
	 */
	protected void accessPointsDataInit()
	{
		m_xAPData.clear();
		
		SqlConnection xSqlConnection = null;
		
		try
		{
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes =
				xSqlConnection.query("SELECT ID,NAME FROM DEVICES WHERE TYPE='DEVICE' ORDER BY ID");
			while (xSqlRes.next())
			{
				AccessPoint aP = new AccessPoint();
				aP.id = xSqlRes.getInt("ID");
				aP.name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
				m_xAPData.add(aP);
			}
		}
		catch (Exception xE)
		{
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb")+": "+xE);
			m_xAPData.clear();
			return ;
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}		
		// removeAllItems and addItem fire the combo's action events. The constructor attaches the
		// AP listener only after the first call, and onFocusGet clears the modified flag after its
		// call, so any onAPChanged triggered by this refill is discarded.
		m_xAPSelector.removeAllItems();
		for(int i = 0; i < m_xAPData.size(); i++)
		{
			m_xAPSelector.addItem(m_xAPData.get(i).toString());
		}
	}
	
	/**
	 * Recursively appends the IDs of all lines under an alarm to m_xAlarmsIds: a line adds itself,
	 * and a group recurses into the children that getChildLinesById returns. A null alarm or a
	 * null child list adds nothing.
	 */
	private void findIds(Alarm alarm){
		if(alarm == null)
			return;
		if (alarm.isLine()){
			m_xAlarmsIds.add(alarm.getId());
			return;
		}	
		ArrayList<Alarm> childs = Database.getAlarmDataHolder().getChildLinesById(alarm.getId());
		if (childs == null)
			return;
		for (Alarm child:childs){
			findIds(child);
		}
	}
	
	/**
	 * Compares numerically, so "007" counts as 7. Numbers that do not parse are ignored.
	 */
	private boolean isNumberUsed(Vector<Alarm> alarms, int number)
	{
		for (Alarm a : alarms)
		{
			try
			{
				if (Integer.parseInt(a.getNumber()) == number)
				{
					return true;
				}
			}
			catch (Exception xE) {}
		}
		return false;
	}
	
	/**
	 * Builds all widgets with absolute bounds inside null layouts. Order matters:
	 * accessPointsDataInit runs before the AP listener is attached, and the modified flag is
	 * cleared after the first tree selection because the field listeners may have set it.
	 */
	public AlarmTab()
	{
		setLayout( new BorderLayout() );
		m_xAlarmSelected = null;
		m_bIsOnCancelClicked = false;

		// ---- Top panel
		m_xTopPanel = new JPanel();
		m_xTopPanel.setPreferredSize(new Dimension(1000,50));
		m_xTopPanel.setBorder(BorderFactory.createMatteBorder(1,0,1,0, Consts.LINE_COLOR));
		// A null layout means every child needs explicit setBounds; the buttons are 40x40 at x =
		// 10, 60, 110, 185, 235, 295 and 420.
		m_xTopPanel.setLayout(null);
		this.add(m_xTopPanel, BorderLayout.NORTH);
		
		m_xAddGroupButton = new ToolButton("add-dep");
		m_xAddGroupButton.setBounds(10,5,40,40);
		m_xAddGroupButton.setToolTipText(Common.getStr("AlarmTab.AddGroup"));
		m_xAddGroupButton.setFocusPainted(false);
		m_xAddGroupButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onAddGroupButtonClick();
			}
		}
		);
		
		m_xTopPanel.add(m_xAddGroupButton);
		
		m_xAddButton = new ToolButton("add-item");
		m_xAddButton.setBounds(60,5,40,40);
		m_xAddButton.setToolTipText(Common.getStr("AlarmTab.AddAlarm"));
		m_xAddButton.setFocusPainted(false);
		m_xAddButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onAddButtonClick();
			}
		}
		);
		
		m_xTopPanel.add(m_xAddButton);
		
		m_xDelButton = new ToolButton("del-item");
		m_xDelButton.setBounds(110,5,40,40);
		m_xDelButton.setToolTipText(Common.getStr("AlarmTab.RemoveAlarm"));
		m_xDelButton.setFocusPainted(false);
		m_xDelButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onDelButtonClick();
			}
		}
		);
		m_xTopPanel.add(m_xDelButton);
		
		m_xUpButton = new ToolButton("up");
		m_xUpButton.setToolTipText(Common.getStr("AlarmTab.upButton.Tooltip.Text"));
		m_xUpButton.setFocusPainted(false);
		m_xUpButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onMoveUpClick();
			}
		});
		m_xUpButton.setBounds(185,5,40,40);
		m_xTopPanel.add(m_xUpButton);
		
		m_xDownButton = new ToolButton("down");
		m_xDownButton.setToolTipText(Common.getStr("AlarmTab.downButton.Tooltip.Text"));
		m_xDownButton.setFocusPainted(false);
		m_xDownButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onMoveDownClick();
			}
		});
		m_xDownButton.setBounds(235,5,40,40);
		m_xTopPanel.add(m_xDownButton);
		
		m_xImportButton = new ToolButton("import-zones");
		m_xImportButton.setBounds(295,5,40,40);
		m_xImportButton.setToolTipText(Common.getStr("AlarmTab.Import"));
		m_xImportButton.setFocusPainted(false);
		m_xImportButton.addActionListener( e -> onImportButtonClick());
		m_xTopPanel.add(m_xImportButton);
		
		ToolButton xRefreshButton = new ToolButton("refresh");
		xRefreshButton.setBounds(420,5,40,40);
		xRefreshButton.setToolTipText(Common.getStr("AlarmTab.Refresh"));
		xRefreshButton.setFocusPainted(false);
		xRefreshButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onRefreshButtonClick();
			}
		}
		);
		m_xTopPanel.add(xRefreshButton);
		
		// ---- Right panel
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(null);
		rightPanel.setPreferredSize(new Dimension(510,1000));
		this.add(rightPanel, BorderLayout.EAST);

		// ---- Right top panel with alarm info
		m_xAlarmPanel = new JPanel();
		m_xAlarmPanel.setLayout(null);
		m_xAlarmPanel.setBounds(5,0,500,320);
		m_xAlarmPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("AlarmTab.Editing")));
		rightPanel.add(m_xAlarmPanel);

		// Alarm panel content
		JLabel xNameLabel = new JLabel(Common.getStr("AlarmTab.AlarmName"));
		xNameLabel.setBounds(5,43,90,20);
		xNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		m_xAlarmPanel.add(xNameLabel);

		m_xParentLabel = new JLabel(Common.getStr("AlarmTab.GroupLabel.GroupText"));
		m_xParentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		m_xParentLabel.setBounds(5,18,90,20);
		m_xAlarmPanel.add(m_xParentLabel);

		m_xParentField = new JLabel();
		m_xParentField.setBorder(new LineBorder(Color.BLACK));
		m_xParentField.setBounds(100,18,344,20);
		m_xAlarmPanel.add(m_xParentField);

		m_xChaParentButton = new JButton("...");
		m_xChaParentButton.setToolTipText(Common.getStr("HwTab.ParamPanel.Acs.ChaParent"));
		m_xChaParentButton.setFocusPainted(false);
		m_xChaParentButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onParentChaClick();
			}
		}
		);
		m_xChaParentButton.setBounds(445,18,40,20);
		m_xAlarmPanel.add(m_xChaParentButton);
			
		m_xNameField = new RestrictedField(50);
		m_xNameField.setBounds(100,43,385,20);
		// Watch for modifications of alarm name content
		class DocumentModificationListener implements DocumentListener
		{
			public void insertUpdate(DocumentEvent e)
			{
				m_bIsAlarmModified = true;
				switchButtons(true);
			}
			public void removeUpdate(DocumentEvent e)
			{
				m_bIsAlarmModified = true;
				switchButtons(true);
			}
			
			public void changedUpdate(DocumentEvent e)
			{
				// This doesn't happen with text fields
			}
		}
		m_xNameField.getDocument().addDocumentListener(new DocumentModificationListener());
		m_xAlarmPanel.add(m_xNameField);
		
		JLabel xNumberLabel = new JLabel(Common.getStr("AlarmTab.AlarmNumber"));
		xNumberLabel.setBounds(5,68,90,20);
		xNumberLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		m_xAlarmPanel.add(xNumberLabel);
		
		m_xNumberField = new RestrictedField(50);
		m_xNumberField.setBounds(100,68,385,20);
		m_xNumberField.getDocument().addDocumentListener(new DocumentModificationListener());
		m_xAlarmPanel.add(m_xNumberField);

		m_xTypeLabel = new JLabel(Common.getStr("AlarmTab.AlarmType"));
		m_xTypeLabel.setBounds(5,93,90,20);
		m_xTypeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		m_xAlarmPanel.add(m_xTypeLabel);
		m_xTypeSelector = new JComboBox<String>();
		m_xTypeSelector.setBounds(100,93,385,20);
		m_xTypeSelector.addItem(Common.getStr("AlarmTab.AlarmType.NOT_SET"));
		// The vendor id chooses between two label keys for the same ER300 entry; index 1 is
		// unchanged.
		m_xTypeSelector.addItem(
			Common.getStr(
				"c".equals(Common.getVendorId())
				? "AlarmTab.AlarmType.ER300.c"
				: "AlarmTab.AlarmType.ER300"));
		// The BOLID and RUBEZH entries are added only when the holder enables them; the code that
		// reads the selected index treats 2 as BOLID and 3 as RUBEZH.
		if(AlarmHolder.isBolidEnabled()){
			m_xTypeSelector.addItem(Common.getStr("AlarmTab.AlarmType.BOLID"));
		}
		if(AlarmHolder.isRubezhEnabled()){
			m_xTypeSelector.addItem(Common.getStr("AlarmTab.AlarmType.RUBEZH"));
		}

		m_xTypeSelector.addActionListener( new ActionListener()
			{
				public void actionPerformed(ActionEvent xEvent)
				{
					onTypeChanged();
				}
			}
		);
		m_xAlarmPanel.add(m_xTypeSelector);

		m_xAPLabel = new JLabel(Common.getStr("AlarmTab.AccessPoint"));
		m_xAPLabel.setBounds(5,118,90,20);
		m_xAPLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		m_xAPLabel.setVisible(false);
		m_xAlarmPanel.add(m_xAPLabel);
		m_xAPSelector = new JComboBox<String>();
		m_xAPSelector.setBounds(100,118,385,20);
		m_xAPSelector.setVisible(false);
		m_xAlarmPanel.add(m_xAPSelector);
		
		accessPointsDataInit(); // Get AP data
		m_xAPSelector.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onAPChanged();
			}
		}
		);
		
		m_xLineModeLabel = new JLabel(Common.getStr("AlarmTab.AlarmMode"));
		m_xLineModeLabel.setBounds(5,143,90,20);
		m_xLineModeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		m_xAlarmPanel.add(m_xLineModeLabel);
		m_xModeSelector = new JComboBox<String>();
		m_xModeSelector.setBounds(100,143,385,20);
		m_xModeSelector.addItem(Common.getStr("AlarmTab.AlarmMode.ALARM"));
		m_xModeSelector.addItem(Common.getStr("AlarmTab.AlarmMode.TL"));

		m_xModeSelector.addActionListener( new ActionListener()
			{
				public void actionPerformed(ActionEvent xEvent)
				{
					onModeChanged();
				}
			}
		);
		m_xAlarmPanel.add(m_xModeSelector);

		m_xZoneLabel = new JLabel(Common.getStr("AlarmTab.AlarmZone"));
		m_xZoneLabel.setBounds(5,168,90,20);
		m_xZoneLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		m_xAlarmPanel.add(m_xZoneLabel);

		int snmMin=1;
		int snmMax=512;
		// Range 1..512, step 1, starting at 1.
		SpinnerNumberModel snm = new SpinnerNumberModel(
			new Integer(snmMin),
			new Integer(snmMin),
			new Integer(snmMax),
			new Integer(1));
		m_xZoneSpinner = new JSpinner(snm);
		m_xZoneSpinner.setBounds(100,168,290,20);
		m_xZoneSpinner.addChangeListener(new ChangeListener() 
		{
			public void stateChanged(ChangeEvent e)
			{
				onZoneChanged();
			}
		});
		// For unit scrolling, a rotation of -1 adds one and any other rotation subtracts one,
		// clamped to 1..512. Each setValue fires onZoneChanged.
		m_xZoneSpinner.addMouseWheelListener(new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent mwe)
			{
				if( MouseWheelEvent.WHEEL_UNIT_SCROLL == mwe.getScrollType())
				{
					int value = Integer.parseInt(m_xZoneSpinner.getValue().toString());
					if( mwe.getWheelRotation() == -1)
					{
						if(value<512){
							m_xZoneSpinner.setValue(value + 1); 
						}
					}
					else{
						if(value>1){
							m_xZoneSpinner.setValue(value - 1); 
						}
					}  
				}     
			}
		});
		m_xAlarmPanel.add(m_xZoneSpinner);

		m_xRubezhTypeLabel = new JLabel(Common.getStr("AlarmTab.RubezhType"));
		m_xRubezhTypeLabel.setBounds(5,193,90,20);
		m_xRubezhTypeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		m_xAlarmPanel.add(m_xRubezhTypeLabel);

		m_xRubezhTypeSelector = new JComboBox<String>();
		m_xRubezhTypeSelector.setBounds(100,193,285,20);
		m_xRubezhTypeSelector.addItem(Alarm.RubezhType.ALARM.toString());
		m_xRubezhTypeSelector.addItem(Alarm.RubezhType.FIRE.toString());

		m_xRubezhTypeSelector.addActionListener( new ActionListener()
			{
				public void actionPerformed(ActionEvent xEvent)
				{
					onRubezhTypeChanged();
				}
			}
		);
		m_xAlarmPanel.add(m_xRubezhTypeSelector);

		m_xStatusLabel = new JLabel(Common.getStr("AlarmTab.Status"));
		m_xStatusLabel.setBounds(5,218,90,20);
		m_xStatusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		m_xAlarmPanel.add(m_xStatusLabel);

		m_xStatusLabelValue = new JLabel("");
		m_xStatusLabelValue.setBounds(100,218,385,20);
		m_xStatusLabelValue.setBorder(BorderFactory.createLineBorder(new Color(0,0,0), 1));
		m_xAlarmPanel.add(m_xStatusLabelValue);
		
		m_xChannelEditor = new VChannelSelector();
		Vector<CCTVServer.CCTVServerType> enabledVsTypes = new Vector<CCTVServer.CCTVServerType>();
		enabledVsTypes.add(CCTVServer.CCTVServerType.NOT_SELECTED);
		enabledVsTypes.addAll(CCTVServersManager.get().getAllTypes());
		m_xChannelEditor.setEnabledTypes(enabledVsTypes);
		m_xChannelEditor.setShowLpr(false);
		m_xChannelEditor.setSize(250, 80);
		
		m_xVideoChannelPanel = new JPanel();
		m_xVideoChannelPanel.setBounds(10, 245, 270, 105);
		m_xVideoChannelPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("AlarmTab.Camera")));
		m_xVideoChannelPanel.setLayout(null);
		
		m_xChannelEditor.setBounds(10, 15, 250, 80);
		m_xVideoChannelPanel.add(m_xChannelEditor);
		m_xAlarmPanel.add(m_xVideoChannelPanel);
		
		m_xChannelEditor.addNotifierListener(new Notifier.Callback() {					
			@Override
			public void call()
			{
				onVideoChannelChanged();				
			}
		});
		
		m_xAcceptButton = new JButton(Common.getStr("AlarmTab.Accept"));
		// Both buttons are centered on the 500-pixel panel: Accept at x = 250 - 125 = 125 and
		// Cancel at x = 255.
		m_xAcceptButton.setBounds(m_xAlarmPanel.getWidth()/2 - 120 - 5,245,120,30);
		m_xAcceptButton.setEnabled(false);
		m_xAcceptButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent){
				onAcceptButtonClick();
			}
		}
		);
		
		m_xAlarmPanel.add(m_xAcceptButton);

		m_xCancelButton = new JButton(Common.getStr("AlarmTab.Cancel"));
		m_xCancelButton.setBounds(m_xAlarmPanel.getWidth()/2+5,245,120,30);
		m_xCancelButton.setEnabled(false);
		m_xCancelButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				onCancelButtonClick();
			}
		}
		);
		m_xAlarmPanel.add(m_xCancelButton);
				// ---- Array for AlarmAction ------------------------------------------------------------------------------------------
		m_xAlarmActionButtons = new JButton[6];
		for (int i = 0; i<m_xAlarmActionButtons.length; i++)
		{
			m_xAlarmActionButtons[i] = new JButton();
			m_xTopPanel.add(m_xAlarmActionButtons[i]);
		}
					
		// ---- Main panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayout(1,1,1,1));
		this.add(mainPanel, BorderLayout.CENTER);
		// ---- Left panel with alarms
		JPanel xAlarmsPanel = new JPanel();
		xAlarmsPanel.setLayout(new BorderLayout());
		mainPanel.add(xAlarmsPanel);
		// Alarms holder
		m_xAlarmDataHolder = Database.getAlarmDataHolder();
		// Global changes are ignored here; only a single line's state change updates the status
		// text and the action buttons.
		m_xAlarmDataHolder.addChangeListener(new AlarmChangeListener(){

			@Override
			public void onGlobalDataChange()
			{
				
			}
			
			@Override
			public void onAlarmLineStateChanged(Alarm line)
			{
				processAlarmLineStateChanged(line);
			}
			
		});
		// Alarm list
		m_xAlarmTree = new AlarmTree(m_xAlarmDataHolder, true);		
		m_xAlarmTree.setMultiplySelectionAllowed(true);
		xAlarmsPanel.add(m_xAlarmTree, BorderLayout.CENTER);
		// Tree selection listener to get new selected
		m_xAlarmTree.addEntityListener(new EntityNotifier.Callback<Alarm>()
		{
			public void call(Alarm xSelection)
			{
				onSelectionChange(xSelection);				
			}
		});
		// Selecting row 0 fires onSelectionChange before the flag below is cleared.
		m_xAlarmTree.getTree().setSelectionRow(0);
		// Supress modification flag if changes in prev selection is discarded
		m_bIsAlarmModified = false;
		m_xAlarmTree.expandAll();
		m_xItemsSelectedCount = 0;
	}
	
	/**
	 * Compares by identity with the selected object. The action buttons are rebuilt from the
	 * existing m_xAlarmsIds without collecting the IDs again.
	 */
	private void processAlarmLineStateChanged(Alarm line)
	{
		if(line == m_xAlarmSelected)
		{
			m_xStatusLabelValue.setText(m_xAlarmSelected.getState().getStateName());
		}
		multipleSelectionProcessing(m_xAlarmTree.getSelectionMultiply(), false);
	}
	
	/**
	 * Accept and Cancel are enabled exactly while there is something to save or discard.
	 */
	void switchButtons(boolean bEnabled)
	{
		m_xAcceptButton.setEnabled(bEnabled);
		m_xCancelButton.setEnabled(bEnabled);
	}

	void nameModified()
	{	
		m_bIsAlarmModified = true;
		switchButtons(true);
	}
		
	/**
	 * Central handler for tree selection events. It refuses to leave an item with unsaved edits,
	 * skips repeated events for the same selection, and for a single selection fills the fields,
	 * shows the parent path, lays out the controls for the item's type, applies user rights and
	 * finally clears the modified flag.
	 */
	protected void onSelectionChange(Alarm xSelection)
	{
		// Handle cancel selection
		if (m_bIsOnCancelClicked)
		{
			m_bIsOnCancelClicked = false;
		}
		// If possible - check for modification (just refreshing if not)
		else
		{
			// Paths are compared by reference. With unsaved edits, selecting another path or
			// several items restores the previous path and warns.
			if (m_bIsAlarmModified &&(m_xAlarmTree.getLastPath() != m_xAlarmTree.getTree().getSelectionPath() || m_xAlarmTree.getTree().getSelectionCount() >1)) 
			{  
				// Restore last selection
				m_xAlarmTree.getTree().setSelectionPath(m_xAlarmTree.getLastPath());
				
				Common.info(this, Common.getStr("AlarmTab.UnsavedData"));
				return;
			}
			else {
				// The same path with the same count counts as a repeat and is ignored, unless
				// focus has just returned; that case refreshes once and clears m_bJustGotFocus.
				if(m_xAlarmTree.getLastPath() == m_xAlarmTree.getTree().getSelectionPath()){
					if(m_xAlarmTree.getLastPath() == null){
						
					}
					else if(m_xItemsSelectedCount==m_xAlarmTree.getTree().getSelectionCount()){
						if(!m_bJustGotFocus)
							return;
						else{
							m_bJustGotFocus = false;
						}
					}
				}
			}
		}
		m_xAlarmTree.setLastPath(m_xAlarmTree.getTree().getSelectionPath());
		m_xItemsSelectedCount = m_xAlarmTree.getTree().getSelectionCount();
		// Lock if nothing was selected
		try
		{
			// Throws when nothing is selected, and the catch then hides the editor.
			int row = m_xAlarmTree.getTree().getSelectionRows()[0];		
			m_xAlarmPanel.setVisible(true);
			
		}
		catch(Exception eX){
			clearAlarmPanelInfo();
			return;
		}
		if(m_xAlarmTree.getTree().getSelectionCount()>1){
			clearAlarmPanelInfo();
			multipleSelectionProcessing(m_xAlarmTree.getSelectionMultiply(), true);
			return;
		}
		// For single selection
		xSelection = (Alarm)m_xAlarmTree.getTree().getLastSelectedPathComponent();
		m_xAlarmSelected = xSelection;
		m_xAlarmsIds.clear();
		// The IDs for the action buttons are collected again for the new selection.
		findIds(m_xAlarmSelected);
		placeAlarmActionButtons(m_xAlarmsIds);
		m_xNameField.setText(m_xAlarmSelected.getName());
		m_xNumberField.setText(m_xAlarmSelected.getNumber());
		m_xAddButton.setEnabled(true);
		m_xAddGroupButton.setEnabled(true);
		m_xImportButton.setEnabled(true);
		if (m_xAlarmSelected.getVideoChannel()!= null)
		{
			m_xChannelEditor.setSelectedChannel(m_xAlarmSelected.getVideoChannel());
		}
		else
		{
			m_xChannelEditor.setSelectedChannel(new VideoChannel());
		}
		// The root can be neither deleted, moved, re-parented nor renamed.
		if (m_xAlarmSelected.getId() == m_xAlarmDataHolder.getRoot().getId()){
			m_xDelButton.setEnabled(false); 
			m_xUpButton.setEnabled(false);
			m_xDownButton.setEnabled(false);
			m_xChaParentButton.setEnabled(false);
			m_xNameField.setEnabled(false);
			m_xNumberField.setEnabled(false);
		}
		else{
			m_xDelButton.setEnabled(true);	
			m_xUpButton.setEnabled(true);
			m_xDownButton.setEnabled(true);
			m_xChaParentButton.setEnabled(true);
			m_xNameField.setEnabled(true);
			m_xNumberField.setEnabled(true);
		}
		
		StringBuilder sb = new StringBuilder("");
		Alarm parent = m_xAlarmDataHolder.getById(m_xAlarmSelected.getParentId());
		ArrayList<String> path = new ArrayList<String>();
		// Walks up through parents while their ID is positive. For a line in B, where B is inside
		// A, the list is [B, A], the reversed text is "A / B / ", and the trailing three
		// characters are cut, giving "A / B".
		while (parent != null && parent.getId() > 0)
		{
			path.add(parent.getName());
			parent = m_xAlarmDataHolder.getById(parent.getParentId());
		}
		if (!path.isEmpty())
		{
			for(int i=path.size()-1; i>=0; --i)
			{
				sb.append(path.get(i)).append(' ').append('/').append(' ');
			}
			sb.delete(sb.length() - 3, sb.length());
		}
		if (sb.length() == 0)
		{
			m_xParentField.setText(Common.getStr("PersonalTab.Edit.ParentNo"));
		}
		else
		{
			m_xParentField.setText(sb.toString());
		}

		// Groups show only the name, number and status, so the panel shrinks to 160 pixels.
		if(!m_xAlarmSelected.isLine()){
			m_xParentLabel.setText(Common.getStr("AlarmTab.GroupLabel.ParentGroupText"));
			m_xTypeLabel.setVisible(false);
			m_xTypeSelector.setVisible(false);
			m_xAPLabel.setVisible(false);
			m_xAPSelector.setVisible(false);
			m_xStatusLabel.setVisible(true);
			m_xStatusLabelValue.setVisible(true);			
			m_xDelButton.setToolTipText(Common.getStr("AlarmTab.RemoveGroup"));
			m_xDelButton.setIcon(Common.createImageIcon("icon-tab-alarm-remove-group.gif"));
			m_xZoneSpinner.setVisible(false);
			m_xZoneLabel.setVisible(false);
			m_xModeSelector.setVisible(false);
			m_xLineModeLabel.setVisible(false);
			m_xRubezhTypeLabel.setVisible(false);
			m_xRubezhTypeSelector.setVisible(false);
			
			m_xAlarmPanel.setBounds(5,0,500,160);
			m_xStatusLabel.setBounds(5,95,90,20);
			m_xStatusLabelValue.setBounds(100,95,385,20);
			m_xAcceptButton.setBounds(m_xAlarmPanel.getWidth()/2 - 120 - 5,120,120,30);
			m_xCancelButton.setBounds(m_xAlarmPanel.getWidth()/2 + 5,120,120,30);
			
			m_xStatusLabelValue.setText(m_xAlarmSelected.getState().getStateName());
			m_xVideoChannelPanel.setVisible(false);
		}
		else{
			m_xParentLabel.setText(Common.getStr("AlarmTab.GroupLabel.GroupText"));
			m_xTypeLabel.setVisible(true);
			m_xTypeSelector.setVisible(true);
			m_xStatusLabel.setVisible(true);
			m_xStatusLabelValue.setVisible(true);
			m_xDelButton.setToolTipText(Common.getStr("AlarmTab.RemoveAlarm"));
			m_xDelButton.setIcon(Common.createImageIcon("icon-tab-alarm-remove.gif"));
			
			if (m_xAlarmSelected.getType()== LineType.ER300)
			{	
				Alarm[] alarms = new Alarm[1];
				alarms[0]=m_xAlarmSelected;
				multipleSelectionProcessing(alarms, true);			
				// Setting the index fires onTypeChanged, which repeats part of this layout and may
				// set the modified flag; the flag is cleared at the end of this method.
				m_xTypeSelector.setSelectedIndex(LineType.ER300.ordinal());
				m_xAPLabel.setVisible(true);
				m_xAPSelector.setVisible(true);
				// An AP ID not in the list selects index 0.
				m_xAPSelector.setSelectedIndex(getAPIdxById(m_xAlarmSelected.getAPId()));
				m_xStatusLabelValue.setText(m_xAlarmSelected.getState().getStateName());
				m_xZoneSpinner.setVisible(false);
				m_xZoneLabel.setVisible(false);
				m_xModeSelector.setVisible(true);
				m_xLineModeLabel.setVisible(true);
				m_xRubezhTypeLabel.setVisible(false);				
				m_xRubezhTypeSelector.setVisible(false);
				
				if(m_xAlarmSelected.getMode() == LineMode.ALARM){
					m_xModeSelector.setSelectedIndex(0);
				}
				else if(m_xAlarmSelected.getMode() == LineMode.TL){
					m_xModeSelector.setSelectedIndex(1);
				}
				
				m_xAlarmPanel.setBounds(5,0,500,370);
				m_xLineModeLabel.setBounds(5,143,90,20);
				m_xModeSelector.setBounds(100,143,385,20);	
				m_xStatusLabel.setBounds(5,168,90,20);
				m_xStatusLabelValue.setBounds(100,168,385,20);
				m_xVideoChannelPanel.setVisible(true);
				m_xVideoChannelPanel.setBounds(10, 200, 270, 105);
				m_xAcceptButton.setBounds(m_xAlarmPanel.getWidth()/2 - 120 - 5,315,120,30);
				m_xCancelButton.setBounds(m_xAlarmPanel.getWidth()/2 + 5,315,120,30);
				
			}
			else if (m_xAlarmSelected.getType()==LineType.BOLID || m_xAlarmSelected.getType()==LineType.RUBEZH){
				Alarm[] alarms = new Alarm[1];
				alarms[0]=m_xAlarmSelected;
				multipleSelectionProcessing(alarms, true);		
				if (m_xAlarmSelected.getType()==LineType.BOLID){			
					m_xTypeSelector.setSelectedIndex(LineType.BOLID.ordinal());
					m_xRubezhTypeLabel.setVisible(false);				
					m_xRubezhTypeSelector.setVisible(false);
					m_xStatusLabel.setBounds(5,168,90,20);
					m_xStatusLabelValue.setBounds(100,168,385,20);
					m_xVideoChannelPanel.setBounds(10, 200, 270, 105);
					m_xAcceptButton.setBounds(m_xAlarmPanel.getWidth()/2 - 120 - 5,315,120,30);
					m_xCancelButton.setBounds(m_xAlarmPanel.getWidth()/2 + 5,315,120,30);				
				}
				else{
					m_xTypeSelector.setSelectedIndex(LineType.RUBEZH.ordinal());
					m_xRubezhTypeLabel.setVisible(true);				
					m_xRubezhTypeSelector.setVisible(true);
					m_xRubezhTypeSelector.setSelectedIndex(m_xAlarmSelected.getRubezhType().ordinal());
					m_xStatusLabel.setBounds(5,193,90,20);
					m_xStatusLabelValue.setBounds(100,193,385,20);
					m_xVideoChannelPanel.setBounds(10, 215, 270, 105);
					m_xAcceptButton.setBounds(m_xAlarmPanel.getWidth()/2 - 120 - 5,325,120,30);
					m_xCancelButton.setBounds(m_xAlarmPanel.getWidth()/2 + 5,325,120,30);					
				}
				m_xAPLabel.setVisible(true);
				m_xAPSelector.setVisible(true);
				m_xAPSelector.setSelectedIndex(getAPIdxById(m_xAlarmSelected.getAPId()));
				m_xStatusLabelValue.setText(m_xAlarmSelected.getState().getStateName());
				m_xZoneSpinner.setVisible(true);
				m_xZoneLabel.setVisible(true);
				// This setValue fires onZoneChanged; its effect is cleared at the end of this
				// method as well.
				m_xZoneSpinner.setValue(m_xAlarmSelected.getZone());
				m_xModeSelector.setVisible(false);
				m_xLineModeLabel.setVisible(false);
				m_xAlarmPanel.setBounds(5,0,500,370);
				m_xZoneLabel.setBounds(5,143,90,20);
				m_xZoneSpinner.setBounds(100,143,290,20);
				m_xRubezhTypeLabel.setBounds(5,168,90,20);
				m_xRubezhTypeSelector.setBounds(100,168,290,20);
				m_xVideoChannelPanel.setVisible(true);
				
			}			
			else{
				m_xTypeSelector.setSelectedIndex(LineType.NOT_SET.ordinal());
				m_xAPLabel.setVisible(false);
				m_xAPSelector.setVisible(false);
				m_xZoneSpinner.setVisible(false);
				m_xZoneLabel.setVisible(false);
				m_xModeSelector.setVisible(false);
				m_xLineModeLabel.setVisible(false);
				m_xRubezhTypeLabel.setVisible(false);				
				m_xRubezhTypeSelector.setVisible(false);
				m_xAlarmPanel.setBounds(5,0,500,185);		
				m_xAcceptButton.setBounds(m_xAlarmPanel.getWidth()/2 - 120 - 5,150,120,30);
				m_xCancelButton.setBounds(m_xAlarmPanel.getWidth()/2 + 5,150,120,30);
				m_xStatusLabel.setBounds(5,118,90,20);
				m_xStatusLabelValue.setBounds(100,118,385,20);
				m_xStatusLabelValue.setText("");
				m_xVideoChannelPanel.setVisible(false);
			}
		}
		
		// Without this right, every editing control and every structure button is disabled,
		// whatever the branches above enabled.
		if (!ActiveUser.getFlag("USER_T_ALARM_EDITCONF") ) {
			m_xChaParentButton.setEnabled(false);
			m_xNameField.setEnabled(false);
			m_xTypeSelector.setEnabled(false); 
			m_xAPSelector.setEnabled(false);
			m_xAddButton.setEnabled(false);
			m_xAddGroupButton.setEnabled(false);
			m_xDelButton.setEnabled(false);
			m_xUpButton.setEnabled(false);
			m_xDownButton.setEnabled(false);
			m_xModeSelector.setEnabled(false);
			m_xZoneSpinner.setEnabled(false);	
			m_xNumberField.setEnabled(false);	
			m_xRubezhTypeSelector.setEnabled(false);
			m_xImportButton.setEnabled(false);
			m_xChannelEditor.setEnabled(false);
		}
			
		// Cleared last so that the programmatic changes above do not count as user edits.
		m_bIsAlarmModified = false;
		switchButtons(false);
	}
	
	/**
	 * A null array is ignored. With recalcAlarmIds the line IDs are collected from every non-null
	 * selected alarm; otherwise the previous IDs are reused.
	 */
	private void multipleSelectionProcessing(Alarm[] selectedAlarms, boolean recalcAlarmIds){
		if(selectedAlarms==null)
			return;
		if(recalcAlarmIds){
			m_xAlarmsIds.clear();					
			for(Alarm a:selectedAlarms){
				if (a!= null)
					findIds(a);			
			}
		}
		placeAlarmActionButtons(m_xAlarmsIds);
		
	}
	
	/**
	 * Lays out the panel for the type index chosen in the combo (0..3) and marks the item as
	 * modified only when the index differs from the stored type's ordinal. It reads
	 * m_xAlarmSelected, so it must not fire before a selection exists.
	 */
	private void onTypeChanged(){
		int id = m_xTypeSelector.getSelectedIndex();		
		if(id==0){//NOT SET			
			m_xAPLabel.setVisible(false);
			m_xAPSelector.setVisible(false);						
			m_xZoneSpinner.setVisible(false);
			m_xZoneLabel.setVisible(false);
			m_xModeSelector.setVisible(false);
			m_xLineModeLabel.setVisible(false);
			m_xRubezhTypeLabel.setVisible(false);
			m_xRubezhTypeSelector.setVisible(false);	
			m_xVideoChannelPanel.setVisible(false);
			m_xAlarmPanel.setBounds(5,0,500,185);	
			m_xAcceptButton.setBounds(m_xAlarmPanel.getWidth()/2 - 120 - 5,150,120,30);
			m_xCancelButton.setBounds(m_xAlarmPanel.getWidth()/2 + 5,150,120,30);		
			m_xStatusLabel.setBounds(5,118,90,20);
			m_xStatusLabelValue.setBounds(100,118,385,20);
			
		}
		else if(id ==1){// ER300
			m_xAPLabel.setVisible(true);
			m_xAPSelector.setVisible(true);			
			m_xZoneSpinner.setVisible(false);
			m_xZoneLabel.setVisible(false);
			m_xModeSelector.setVisible(true);
			m_xLineModeLabel.setVisible(true);
			m_xRubezhTypeLabel.setVisible(false);				
			m_xRubezhTypeSelector.setVisible(false);
			if(m_xAlarmSelected.getMode() == LineMode.ALARM){
				m_xModeSelector.setSelectedIndex(0);
			}
			else if(m_xAlarmSelected.getMode() == LineMode.TL){
				m_xModeSelector.setSelectedIndex(1);
			}
			m_xAlarmPanel.setBounds(5,0,500,360);
			m_xLineModeLabel.setBounds(5,143,90,20);
			m_xModeSelector.setBounds(100,143,385,20);	
			m_xStatusLabel.setBounds(5,168,90,20);
			m_xStatusLabelValue.setBounds(100,168,385,20);
			m_xVideoChannelPanel.setVisible(true);
			m_xVideoChannelPanel.setBounds(10, 200, 270, 105);
			m_xAcceptButton.setBounds(m_xAlarmPanel.getWidth()/2 - 120 - 5,315,120,30);
			m_xCancelButton.setBounds(m_xAlarmPanel.getWidth()/2 + 5,315,120,30);
			
		}
		else if(id==2){//BOLID
			m_xAPLabel.setVisible(true);
			m_xAPSelector.setVisible(true);						
			m_xZoneSpinner.setVisible(true);
			m_xZoneLabel.setVisible(true);
			m_xZoneSpinner.setValue(m_xAlarmSelected.getZone());
			m_xModeSelector.setVisible(false);
			m_xLineModeLabel.setVisible(false);
			m_xRubezhTypeLabel.setVisible(false);				
			m_xRubezhTypeSelector.setVisible(false);			
			m_xAlarmPanel.setBounds(5,0,500,360);
			m_xZoneLabel.setBounds(5,143,90,20);
			m_xZoneSpinner.setBounds(100,143,290,20);
			m_xStatusLabel.setBounds(5,168,90,20);
			m_xStatusLabelValue.setBounds(100,168,385,20);
			m_xVideoChannelPanel.setVisible(true);
			m_xVideoChannelPanel.setBounds(10, 200, 270, 105);
			m_xAcceptButton.setBounds(m_xAlarmPanel.getWidth()/2 - 120 - 5,315,120,30);
			m_xCancelButton.setBounds(m_xAlarmPanel.getWidth()/2 + 5,315,120,30);
			
		}
		else if(id==3){//RUBEZH
			m_xAPLabel.setVisible(true);
			m_xAPSelector.setVisible(true);						
			m_xZoneSpinner.setVisible(true);
			m_xZoneLabel.setVisible(true);
			m_xZoneSpinner.setValue(m_xAlarmSelected.getZone());
			m_xRubezhTypeLabel.setVisible(true);				
			m_xRubezhTypeSelector.setVisible(true);
			m_xRubezhTypeSelector.setSelectedIndex(m_xAlarmSelected.getRubezhType().ordinal());
			m_xModeSelector.setVisible(false);
			m_xLineModeLabel.setVisible(false);
			m_xAlarmPanel.setBounds(5,0,500,360);	
			m_xAcceptButton.setBounds(m_xAlarmPanel.getWidth()/2 - 120 - 5,215,120,30);
			m_xCancelButton.setBounds(m_xAlarmPanel.getWidth()/2 + 5,215,120,30);
			m_xZoneLabel.setBounds(5,143,90,20);
			m_xZoneSpinner.setBounds(100,143,290,20);
			m_xRubezhTypeLabel.setBounds(5,168,90,20);
			m_xRubezhTypeSelector.setBounds(100,168,290,20);
			m_xStatusLabel.setBounds(5,193,90,20);
			m_xStatusLabelValue.setBounds(100,193,385,20);
			m_xVideoChannelPanel.setVisible(true);
			m_xVideoChannelPanel.setBounds(10, 215, 270, 105);
			m_xAcceptButton.setBounds(m_xAlarmPanel.getWidth()/2 - 120 - 5,325,120,30);
			m_xCancelButton.setBounds(m_xAlarmPanel.getWidth()/2 + 5,325,120,30);
			
		}
		// Choosing the stored type again leaves the flag unchanged.
		if(m_xAlarmSelected.getType().ordinal() != id) {
			m_bIsAlarmModified = true;
			switchButtons(true);
		}
	}
	
	private void onModeChanged(){
		int id = m_xModeSelector.getSelectedIndex();		
		if(m_xAlarmSelected.getMode().ordinal() != id) {
			m_bIsAlarmModified = true;
			switchButtons(true);
		}
	}
		
	/**
	 * Unlike the other handlers, this one does not compare with the stored zone, so any value
	 * change, including a programmatic one, counts as an edit.
	 */
	private void onZoneChanged(){
		m_bIsAlarmModified = true;
		switchButtons(true);
			
	}
	
	private void onRubezhTypeChanged(){
		int selected = m_xRubezhTypeSelector.getSelectedIndex();		
		if(m_xAlarmSelected.getRubezhType().ordinal() != selected) {
			m_bIsAlarmModified = true;
			switchButtons(true);
		}
	}
	
	private void onVideoChannelChanged(){
		m_bIsAlarmModified = true;
		switchButtons(true);
	}

	/**
	 * Compares combo indexes, not IDs; an unknown stored AP maps to index 0.
	 */
	private void onAPChanged(){
		if(getAPIdxById(m_xAlarmSelected.getAPId()) != m_xAPSelector.getSelectedIndex()){
			m_bIsAlarmModified = true;
			switchButtons(true);
		}
	}
	
	/**
	 * Linear search in m_xAPData. Returns 0, the first access point, when the ID is not found.
	 */
	protected int getAPIdxById(int iAPId)
	{
		for(int index = 0; index < m_xAPData.size(); index ++)
		{
			if(m_xAPData.get(index).id == iAPId)
			{
				return index;
			}
		}
		return 0;
	}
	
	/**
	 * Walks the tree model below node depth-first. For each non-leaf child it recurses first, then
	 * deletes that child's own children by PARENT_ID, each time on a newly allocated connection.
	 * The returned row is the start row plus one for every child visited, including visits inside
	 * nested groups, and expandRow uses it to open nested groups as the walk goes.
	 */
	protected int deleteGroup(Object node, int row) 
	{         
        boolean bIsLeaf = m_xAlarmTree.getTree().getModel().isLeaf(node); 
        // A leaf only advances the row counter.
        if (!bIsLeaf) 
        { 
        	m_xAlarmTree.getTree().expandRow(row);        	
        	int childCount = m_xAlarmTree.getTree().getModel().getChildCount(node); 
            for (int indexChild = 0; indexChild < childCount; indexChild++) 
            { 
            	row++;
                Object child = m_xAlarmTree.getTree().getModel().getChild(node, indexChild); 
                if (!m_xAlarmTree.getTree().getModel().isLeaf(child))
                { 
                    row = deleteGroup(child,row);
                    Alarm groupToDeleting = (Alarm)child;
                    String sQuery = "DELETE FROM ALARMLINES WHERE PARENT_ID = " + groupToDeleting.getId();
                    SqlConnection xSqlConnection = null;
                    try
		    {
		    	xSqlConnection = SqlPool.alloc();
		    	xSqlConnection.update(sQuery);
		    }
		    catch (Exception xE)
		    {
		    	System.out.println("deleteGroup() exception");
		    }
		    finally
		    {
				SqlPool.release(xSqlConnection);
		    	xSqlConnection = null;
		    }	
                    	                   
                }                
            } 
        }
        else
        {
        	row++;
        }            
        return row;
	}
	
	/**
	 * Checks the edited values against all other alarms before saving. The number must be unique
	 * unless the field is empty; a BOLID or RUBEZH line needs a unique AP and zone pair within its
	 * type, and an ER300 line a unique AP. The first conflict shows its owner's name and cancels
	 * the save.
	 */
	protected void onAcceptButtonClick()
	{
		Vector <Alarm> xAlarmLines = Database.getAlarmDataHolder().getData();
		LineType eLineType = LineType.NOT_SET;
		if (m_xTypeSelector.getSelectedIndex() ==  1)
			eLineType =  LineType.ER300;
		else if(m_xTypeSelector.getSelectedIndex() ==  2)
			eLineType =  LineType.BOLID;
		else if(m_xTypeSelector.getSelectedIndex() ==  3)
			eLineType =  LineType.RUBEZH;

		for (Alarm alarmLine : xAlarmLines)
		{
			if(m_xAlarmSelected.getId() == alarmLine.getId()){
				continue;				
			}
			if(alarmLine.getNumber().equals(m_xNumberField.getText()) && !m_xNumberField.getText().isEmpty()){
				Common.info(this, Common.getStr("AlarmTab.NotUniqueLineNumber")+" "+alarmLine.getName());
				return;					
			}			
			if (m_xAlarmSelected.isLine()){	
				// The check uses the AP and zone currently in the combos, not the stored values.
				if(alarmLine.getAPId() == m_xAPData.get(m_xAPSelector.getSelectedIndex()).id && alarmLine.getZone() == Integer.parseInt(m_xZoneSpinner.getValue().toString()) 
						&& alarmLine.getType() == LineType.BOLID && eLineType==LineType.BOLID){
					Common.info(this, Common.getStr("AlarmTab.NotUniqueAddress")+" "+alarmLine.getName());
					return;				
				}
				else if(alarmLine.getAPId() == m_xAPData.get(m_xAPSelector.getSelectedIndex()).id && alarmLine.getZone() == Integer.parseInt(m_xZoneSpinner.getValue().toString()) 
						&& alarmLine.getType() == LineType.RUBEZH && eLineType==LineType.RUBEZH){
					Common.info(this, Common.getStr("AlarmTab.NotUniqueAddress")+" "+alarmLine.getName());
					return;				
				}
				else if(alarmLine.getAPId() == m_xAPData.get(m_xAPSelector.getSelectedIndex()).id &&  alarmLine.getType() == LineType.ER300 && eLineType==LineType.ER300){
					Common.info(this, Common.getStr("AlarmTab.NotUniqueAddress")+" "+alarmLine.getName());
					return;				
				}
			}			
		}
		// A changed type resets the item's runtime state before the row is rewritten.
		if (m_xAlarmSelected.getType().ordinal() != m_xTypeSelector.getSelectedIndex())
		{
			Database.getAlarmDataHolder().getById(m_xAlarmSelected.getId()).resetState();
		}
		int treeRow = 0;
		// Cleared before the save so that re-selecting the row afterwards passes the unsaved-data
		// check in onSelectionChange.
		m_bIsAlarmModified = false;
		m_xAlarmTree.expandAll();
		treeRow = m_xAlarmTree.getTree().getSelectionRows()[0];
		updateDataInDb();	
		m_xAlarmTree.expandAll();
		m_xAlarmTree.getTree().setSelectionRow(treeRow);
		
	}

	/**
	 * Writes the editor's values into the selected row. Groups get only TYPE, NAME and NUMBER;
	 * lines also get LINETYPE, AP, ZONE, SPNXTYPE, RUBEZHTYPE and, when changed, the camera
	 * columns. Then the server is told and the holder reloaded.
	 */
	protected void updateDataInDb()
	{
		if (!Server.get().isConnected())
		{
			Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
			return;
		}
		String sName = m_xNameField.getText();
		String sType;
		if (m_xAlarmSelected.isLine())
		{
			sType = "LINE";
		}
		else
		{
			sType = "GROUP";
		}

		StringBuilder sQuery1 = new StringBuilder(500);
		Vector<Object> xQueryParams = new Vector<Object>();
		sQuery1.append("UPDATE ALARMLINES SET TYPE='" + sType + "', NAME=?");
		xQueryParams.add(Common.strToBytes(sName));
		// Single quotes in the number are doubled because the value is put into the SQL text, not
		// bound.
		sQuery1.append(", NUMBER='" + m_xNumberField.getText().replace("'", "''") + "'");

		if (m_xAlarmSelected.isLine())
		{
			String sLineType = "NOT_SET";
			if (m_xTypeSelector.getSelectedIndex() ==  1)
				sLineType =  "ER300";
			else if(m_xTypeSelector.getSelectedIndex() ==  2)
				sLineType = "BOLID";
			else if(m_xTypeSelector.getSelectedIndex() ==  3)
				sLineType = "RUBEZH";
			sQuery1.append(", LINETYPE='" + sLineType + "'");
			// Only typed lines keep an AP; NOT_SET writes NULL.
			if (m_xTypeSelector.getSelectedIndex() == 1 || m_xTypeSelector.getSelectedIndex() == 2 || m_xTypeSelector.getSelectedIndex() == 3)
			{
				int accessPointId = m_xAPData.get(m_xAPSelector.getSelectedIndex()).id;
				sQuery1.append(", AP=" + accessPointId);
			}
			else
			{
				sQuery1.append(", AP=NULL");
			}
			
			// A spinner value of 5 is stored as 4.
			sQuery1.append(", ZONE=" + (Integer.parseInt(m_xZoneSpinner.getValue().toString())-1));
			String sLineMode = "NOT_SET";
			if (m_xModeSelector.getSelectedIndex() == 0)
			{
				sLineMode = "ALARM";
			}
			else if (m_xModeSelector.getSelectedIndex() == 1)
			{
				sLineMode = "TL";
			}

			sQuery1.append(", SPNXTYPE='" + sLineMode + "'");
			String sRubezhType = "ALARM";
			if (m_xRubezhTypeSelector.getSelectedIndex() == 1)
			{
				sRubezhType = "FIRE";
			}
			sQuery1.append(", RUBEZHTYPE='" + sRubezhType + "'");
			
			StringBuilder sQueryBuilder = new StringBuilder(200);
			VideoChannel channel = m_xChannelEditor.getSelectedChannel();
			// Camera columns are written only when the editor reports a change. Their SQL
			// arguments are added after the name parameter, in the order getSqlArgs returns them,
			// matching the placeholders appended here.
			if (channel.getServer().getServerType() != CCTVServer.CCTVServerType.NOT_CHANGED)
			{
				sQueryBuilder.append(",");
				sQueryBuilder.append(channel.getAsSqlParamsWithoutLPR("CAM_"));
				Object[] args = channel.getSqlArgs();
				for (Object arg : args)
				{
					xQueryParams.add(arg);
				}
				sQuery1.append(sQueryBuilder.toString());
			}
		}
		sQuery1.append(" WHERE ID=" + m_xAlarmSelected.getId());
		SqlConnection xSqlConnection = null;
		
		try
		{
			xSqlConnection = SqlPool.alloc();
			xSqlConnection.update(sQuery1.toString(), xQueryParams.toArray());
			// The sync message is sent before the local reload; both happen only when the update
			// succeeded.
			Message xMessage = new Message();
			xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_ALM_SYNC);
			Server.get().sendAsync(xMessage);
			Database.getAlarmDataHolder().updateFromDb();
			Database.getAlarmDataHolder().fireGlobalChange();			
		}
		catch (Exception xE)
		{
			xE.printStackTrace();
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		determineGroupState();
	}
	
	/**
	 * Reverts the fields by running onSelectionChange again on the same item; the cancel flag
	 * makes it skip the unsaved-data check.
	 */
	protected void onCancelButtonClick()
	{
		m_bIsAlarmModified = false;
		m_bIsOnCancelClicked = true;
		onSelectionChange(m_xAlarmSelected);
	}

	// ===================================================== MainWindowTab implementation ========
	public boolean isTabEnabled()
	{
		return true;
	}

	
	@Override
	public JPanel getTabPanel()
	{
		return this;
	}

	/**
	 * Reloads access points and refreshes the panel each time the tab is shown. m_bJustGotFocus
	 * lets the repeated selection event through once.
	 */
	public void onFocusGet()
	{
		m_bHasFocus = true;
		m_bJustGotFocus = true;
		accessPointsDataInit(); // Get AP data
		
		// Cleared after the AP refill, which may have triggered onAPChanged.
		m_bIsAlarmModified = false;
		switchButtons(false);
		onSelectionChange(m_xAlarmSelected);
	}


	public void onFocusLost()
	{
		if (m_bHasFocus)
		{
			m_bHasFocus = false;
		}
	}

	public boolean isTabDataModified()
	{
		return m_bIsAlarmModified;
	}

	
	public void discardChanges()
	{
	}

	/**
	 * Recomputes the state of every group from the holder's data while holding that vector's
	 * monitor.
	 */
	private void determineGroupState()
	{
		synchronized (Database.getAlarmDataHolder().getData())
		{
			for (Alarm dataItem : Database.getAlarmDataHolder().getData())
			{
				if (!dataItem.isLine())
				{
					dataItem.getState().determineGroupState(dataItem);
				}
			}
		}
	}
	
	/**
	 * Shows one button per action that AlarmLineState.createActions builds for the given line IDs.
	 * Each button applies its action's state map to the server.
	 */
	private void placeAlarmActionButtons(Vector<Integer> xAlarmsIds)
	{
		final AlarmLineState.AlarmActionGroup[] alarmActions = AlarmLineState.createActions(xAlarmsIds);
		
		{ // Re-create array of state buttons if array is less than actions available
		if (m_xAlarmActionButtons.length < alarmActions.length)
		{
			for (int i = 0; i<m_xAlarmActionButtons.length; i++)
			{
				m_xTopPanel.remove(m_xAlarmActionButtons[i]);
			}
			
			m_xAlarmActionButtons = new JButton[alarmActions.length];
			for (int i = 0; i<m_xAlarmActionButtons.length; i++)
			{
				m_xAlarmActionButtons[i] = new JButton();
				m_xTopPanel.add(m_xAlarmActionButtons[i]);
			}
		}
		}
		
		
		// Buttons are reused, so old listeners are removed; otherwise a click would also run the
		// actions of an earlier selection.
		for (int i = 0; i < m_xAlarmActionButtons.length; i++)
		{
			m_xAlarmActionButtons[i].setVisible(false);
			for (ActionListener al : m_xAlarmActionButtons[i].getActionListeners())
			{
				m_xAlarmActionButtons[i].removeActionListener(al);
			}
		}
		
		// First check rights
		if (! ActiveUser.getFlag("USER_T_ALARM_CMD")) return;
		
		// Buttons run left to right from x = 490 in steps of 50: 490, 540, 590, and so on.
		int x = 490;
		int y = 5;
		int w = 40;
		int h = 40;
		
		for (int i = 0; i< alarmActions.length; i++)
		{
			final int n = i; // Final copy of index
			m_xAlarmActionButtons[i].setIcon(alarmActions[i].mainState.getActionIcon());
			m_xAlarmActionButtons[i].setBounds(x,y,w,h);	
			m_xAlarmActionButtons[i].setToolTipText(alarmActions[i].mainState.getActionName());
			m_xAlarmActionButtons[i].setFocusPainted(false);
			m_xAlarmActionButtons[i].addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent xEvent)
				{
					if (!Server.get().isConnected())
					{
						Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
						return;
					}
			
					// Each key of the action's map gets its mapped state through
					// Alarm.alarmsSetState, with -1 as the third argument.
					for (int key : alarmActions[n].actionMap.keySet())
					{
						Alarm.alarmsSetState(key, alarmActions[n].actionMap.get(key), -1);
					}
				}
			});
			x += w+10;
			
			m_xAlarmActionButtons[i].setVisible(true);
		}
	}
		
	/**
	 * Moves the selected item under a group chosen in a dialog. It refuses the root, a missing
	 * server connection and a target that is the item itself or one of its descendants, offers to
	 * save pending edits, then writes the new PARENT_ID with the next ORDER_IDX and logs the
	 * change.
	 */
	private void onParentChaClick()
	{
		if (m_xAlarmSelected == null)
		{
			return;
		}
		if (m_xAlarmSelected.getId() <= 0)
		{
			return;
		}
		if (!Server.get().isConnected())
		{
			Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
			return;
		}
		
		// Only groups can be chosen as a new parent
		Database.getAlarmDataHolder().setFilter(xItem -> !xItem.isLine());
		HashSet<Integer> selection = new HashSet<Integer>();
		AlarmChooserFrame2.execute(MainWindow.get(),Common.getStr("AlarmTab.ParentCha.Title"), selection);
		Database.getAlarmDataHolder().setFilter(null);
		
		if(selection.isEmpty())
		{
			return;
		}
		if (!Server.get().isConnected())
		{
			Common.info(this, Common.getStr("Common.noSphinxd"));
			return;
		}
		
		Alarm zone = Database.getAlarmDataHolder().getById(selection.iterator().next());
		// Walks up from the target. Moving A into its grandchild C visits C, then B, then A;
		// reaching A means a cycle, so the move is refused.
		while (zone != null && zone.getId() > 0)
		{
			if (zone.getId() == m_xAlarmSelected.getId())
			{
				Common.info(this, String.format(Common.getStr("AlarmTab.ParentCha.badTargetDep"), m_xAlarmSelected.getName(), zone.getName()));
				return;
			}
			zone = Database.getAlarmDataHolder().getById(zone.getParentId());
		}
		
		if (isTabDataModified())
		{
			// If the user declines to save, the flag stays set and onRefreshButtonClick below
			// returns at its guard.
			if (Common.askConfirm(
				this,
				Common.getStr("AlarmTab.saveChanges"),
				Common.getStr("AlarmTab.currentItemModified")))
			{
				updateDataInDb();
				m_bIsAlarmModified = false;
			}
		}
		
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			int orderIdx = m_xAlarmDataHolder.getChildrenMaxOrderIdx(m_xAlarmDataHolder.getById(selection.iterator().next()));
			if (orderIdx > -1)
			{
				++orderIdx;
			}
			else
			{
				orderIdx = 0;
			}
			// The item goes last among the new parent's children, using the same ORDER_IDX rule as
			// adding.
			xSqlConnection.update("UPDATE ALARMLINES SET PARENT_ID=" + selection.iterator().next() + ", ORDER_IDX="+orderIdx +" WHERE ID=" + m_xAlarmSelected.getId());
			UserLog.log(String.format(Common.getStr(m_xAlarmSelected.isLine() ? "AlarmTab.zoneChanged" : "AlarmTab.zoneGroupChanged"), m_xAlarmSelected.getName()));
		}
		catch (SQLException xE)
		{
			Common.logException(xE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		Database.getAlarmDataHolder().updateFromDb();
		Database.getAlarmDataHolder().fireGlobalChange();
		onRefreshButtonClick();
		m_xAlarmTree.expandAll();
		// The item is found again by its toString text, because the refresh cleared the selection.
		m_xAlarmTree.selectWithPrefix(m_xAlarmSelected.toString());
	}
	private void onMoveUpClick()
	{
		move( true );
	}
	
	private void onMoveDownClick()
	{
		move( false );
	}
	
	/**
	 * Refused while edits are pending. Otherwise the holder swaps the item with its neighbor in
	 * the given direction, the hardware holder is reloaded and notified, and onRefreshButtonClick
	 * reloads the alarm tree before the item is selected again by prefix.
	 */
	private void move( boolean up )
	{
		if (m_bIsAlarmModified)
		{
			Common.info(this, Common.getStr("AlarmTab.UnsavedData"));
			return;			
		}
		
		if (m_xAlarmSelected != null)
		{
			m_xAlarmDataHolder.move(m_xAlarmDataHolder.getById(m_xAlarmSelected.getParentId()), m_xAlarmSelected, up);
			Database.getHwDataHolder().updateFromDb();
			Database.getHwDataHolder().fireGlobalChange();
			onRefreshButtonClick();
			m_xAlarmTree.selectWithPrefix(m_xAlarmSelected.toString());
		}
	}
	/**
	 * Shows a popup below the import button that offers the XML import and the CSV import.
	 */
	private void onImportButtonClick(){
		JPopupMenu menu = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem(Common.getStr("AlarmTab.OrionImport"));
		menuItem.addActionListener(e -> onOrionImportButtonClick());
		menu.add(menuItem);
		menuItem = new JMenuItem(Common.getStr("AlarmTab.RubezhImport"));
		menuItem.addActionListener(e -> onRubezhImportButtonClick());
		menu.add(menuItem);					
		menu.show(m_xImportButton, 10, 10);	
	
	}
}
