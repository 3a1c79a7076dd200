/*
 * A main window tab that shows the lockers held by the shared MOLockersDataHolder in a table, with
 * a toolbar above it. The toolbar adds a single locker within the licence limit, adds several
 * lockers from a server reply to a host/port/branch query, and removes, moves and refreshes rows.
 * It also sends unlock and unblock commands as async server messages listing cell ids, ended by
 * -1, and writes one log row per affected cell. Table row indices are passed straight to holder
 * methods, so row order must match holder order. Every change is redrawn through
 * updateDataRepresentation, which the holder also calls through its notifier listener.
 */
package com.zennenia.tc.misc.molockers;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.ParamEditDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;
import com.zennenia.tc.tools.validation.WindowsHostValueValidator;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.ui.ToolToggleButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class MOLockersTab extends MainWindowTab
{
	/** Icon file of the tab. */
	public static String ICON_NAME      = "icon-tab-locker.png";
	public static String ICON_TEXT      = Common.getStr("MiscMOLockers.IconText");
	public static String TOOLTIP_TEXT   = Common.getStr("MiscMOLockers.ToolTipText");	
	/**
	 * Applied to both the table body and its bold header in the constructor.
	 */
	public static final float TABLE_FONT_SIZE    = 15.59f;
	public static final int   TABLE_ROW_HEIGHT   = 20;	
	private JTable 		itemTable;
	private JPanel      tablePanel;
	private ItemTableColumnModel	itemTableColumnModel;
	private ItemTableDataModel		itemTableDataModel;		
    /**
     * A small dialog that takes a host, a port and a branch number and sends them to the server as
     * one request. When the reply arrives, its items are added to the holder, the table is redrawn
     * and the dialog closes. If the request times out, the dialog simply closes.
     */
    private class AddMultiDialog extends TCDialog
    {
    	Message message = null;
    	JTextField	iPNameField;
    	WindowsHostValueValidator	hostValidator;
    	JTextField	portField;
    	PortValueTextFieldValidator portValidator;
    	FilterableComboBox branchCombo;
    	
    	public AddMultiDialog()
    	{
	    	super(MainWindow.get(), Common.getStr("MiscMOLockersEditTab.AddMultiDialog.Title"));
	    	setSize(300,172);
	    	setLayout(null);
	    	centerManual();

	    	JLabel xIPName = new JLabel(Common.getStr("MiscMOLockersTableColumnModel.col.2")+ ":");
	    	xIPName.setBounds(10,10,100,20);
	    	add(xIPName);
	    	
	    	iPNameField = new TextFieldWithContextMenu();
	    	iPNameField.setBounds(120,10,160,20);
	    	add(iPNameField);
	    	
	        hostValidator = new WindowsHostValueValidator();
	        hostValidator.bindTo(iPNameField);
	        	    	
	    	JLabel xPortName = new JLabel(Common.getStr("MiscMOLockersTableColumnModel.col.3")+ ":");
	    	xPortName.setBounds(10,35,100,20);
	    	add(xPortName);
	    	
	    	portField = new TextFieldWithContextMenu();
	    	portField.setBounds(120, 35, 160,20);
	    	add(portField);
	    	// Pre-filled so the port validator passes unless the user changes the value.
	    	portField.setText("501");
	    	
	        portValidator = new PortValueTextFieldValidator();
	        portValidator.bindTo(portField);
	        	        
	    	JLabel xBranchName = new JLabel(Common.getStr("MiscMOLockersTableColumnModel.col.4")+ ":");
	    	xBranchName.setBounds(10,60,100,20);
	    	add(xBranchName);
	    	
	    	branchCombo = new FilterableComboBox();
	    	branchCombo.setBounds(120, 60, 160,20);
	    	// Adds the Integer values 0 to 16 inclusive (17 entries); the cast in
	    	// getCpfInfoFromServer depends on every item being an Integer.
	    	for(int i=0;i<=16;i++)
	    		branchCombo.addItem(i);
	    	add(branchCombo);
	    	
	    	JButton xOkButton = new JButton(Common.getStr("Common.ok"));
	    	xOkButton.setBounds(50, 100, 110, 30);
	    	add(xOkButton);
	    	xOkButton.addActionListener(new java.awt.event.ActionListener(){
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					getCpfInfoFromServer();
				}
			});
	    	
	    	JButton xDiscardButton = new JButton(Common.getStr("Common.cancel"));
	    	xDiscardButton.setBounds(170, 100, 110, 30);
	    	add(xDiscardButton);
	    	xDiscardButton.addActionListener(new java.awt.event.ActionListener(){
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					dispose();
				}
			});    	    	
    	}
    	
    	private void getCpfInfoFromServer()
    	{
    		if (Server.get().showErrorIfNotConnected())
    		    return;
    		
    		// On invalid input a message is shown and the dialog stays open, so the user can
    		// correct the fields.
    		if(!hostValidator.validate() || !portValidator.validate())
    		{
    			Common.info(MainWindow.get(), Common.getStr("MiscMOLockers.Error"));
    			return;
    		}
    		
    		Message xMessage = new Message();
    		try
    		{
    			xMessage.putRequestHeader(ServerProtocol.GATE_GETCPFINFO_REQUEST);
    			xMessage.putStr(iPNameField.getText());
    			// The fields go into the message in a fixed order: host string, port int, then
    			// branch int; a port that fails parseInt is caught below, logged, and the dialog
    			// stays open.
    			xMessage.putInt(Integer.parseInt(portField.getText()));
    			xMessage.putInt((Integer)branchCombo.getSelectedItem());

    			// The reply is expected within 60000 in the unit sendRequest uses; on a reply the
    			// items are added, the table is redrawn and the dialog closes, while a malformed
    			// reply is logged and leaves the dialog open.
    			Server.get().sendRequest(xMessage, 60000, 
        				new ServerReplyListener()
    			        {
    						@Override
    						public void onReplyReceived(Message xMessage)
    						{
    							try
    							{
    								MOLockersDataHolder.get().addItems(xMessage);
    								updateDataRepresentation();
    								AddMultiDialog.this.dispose();
    							}
    							catch (Message.EndOfBufferException xEOBE)
    							{
    								Common.logException(xEOBE);
    							}
    						}

    						@Override
    						public void onReplyTimedout()
    						{
    							AddMultiDialog.this.dispose();
    						}
    			     });    			
    		}
    		catch (Message.EndOfBufferException xEOBE)
    		{
    			Common.logException(xEOBE);
    		}
    		catch (NumberFormatException xNFE)
    		{
    			Common.logException(xNFE);
    		}	    			    		
    	}		    	
    }	
	 
	@Override
	public JPanel getTabPanel()
	{
		// The tab is itself the panel placed in the main window.
		return this;
	}
	
	public MOLockersTab()
	{
		setLayout(new BorderLayout());
	    
	    JPanel xButtonsPanel = new JPanel(null);
	    xButtonsPanel.setPreferredSize(new Dimension(10,60));
	    add(xButtonsPanel, BorderLayout.NORTH);
	           
	    ToolButton xAddButton = new ToolButton("add-item");
	    xAddButton.setBounds(10, 10, 40, 40);
	    xButtonsPanel.add(xAddButton);
	    xAddButton.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				onAddItem();
			}
		});
	    xAddButton.setToolTipText(Common.getStr("MiscMOLockersEditTab.Tooltips.Add"));
	    
        ToolButton xAddMultiButton = new ToolButton("add-dep");
        xAddMultiButton.setBounds(55, 10, 40, 40);
        xButtonsPanel.add(xAddMultiButton);
        xAddMultiButton.addActionListener(new java.awt.event.ActionListener()
        {
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				onAddMultiItem();
			}
        });
        xAddMultiButton.setToolTipText(Common.getStr("MiscMOLockersEditTab.AddMultiDialog.Title"));
        
        ToolButton xRemoveMultiButton = new ToolButton("del-item");
        xRemoveMultiButton.setBounds(100, 10, 40, 40);
        xButtonsPanel.add(xRemoveMultiButton);
        xRemoveMultiButton.addActionListener(new java.awt.event.ActionListener()
        {
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				onRemoveMulti();
			}
        });
        xRemoveMultiButton.setToolTipText(Common.getStr("MiscMOLockersEditTab.Tooltips.Remove"));
	    
        ToolButton xRefreshButton = new ToolButton("refresh");
        xRefreshButton.setBounds(145, 10, 40, 40);
        xButtonsPanel.add(xRefreshButton);
        xRefreshButton.addActionListener(new java.awt.event.ActionListener()
        {
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				onRefresh();
			}
        });
        xRefreshButton.setToolTipText(Common.getStr("MiscMOLockersEditTab.Tooltips.Refresh"));
        
        ToolButton xDownMiltiButton = new ToolButton("down");
        xDownMiltiButton.setBounds(190, 10, 40, 40);
        xButtonsPanel.add(xDownMiltiButton);
        xDownMiltiButton.addActionListener(new java.awt.event.ActionListener()
        {
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				onDownMulti();
			}
        });
        xDownMiltiButton.setToolTipText(Common.getStr("MiscMOLockersEditTab.Tooltips.Down"));
        
        ToolButton xUpMultiButton = new ToolButton("up");
        xUpMultiButton.setBounds(235, 10, 40, 40);
        xButtonsPanel.add(xUpMultiButton);
        xUpMultiButton.addActionListener(new java.awt.event.ActionListener()
        {
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				onUpMulti();
			}
        });
        xUpMultiButton.setToolTipText(Common.getStr("MiscMOLockersEditTab.Tooltips.Up"));
        
        ToolButton xUnlockMultiButton = new ToolButton("mng-unlock");
        xUnlockMultiButton.setBounds(315, 10, 40, 40);
        xButtonsPanel.add(xUnlockMultiButton);
        xUnlockMultiButton.addActionListener(new java.awt.event.ActionListener()
        {
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				onUnlockNow();
			}
        });
        xUnlockMultiButton.setToolTipText(Common.getStr("MiscMOLockersEditTab.Tooltips.Unlock"));        

        ToolButton unblockStatus = new ToolButton("clock");
		unblockStatus.setBounds(360, 10, 40, 40);
		unblockStatus.setToolTipText(Common.getStr("MiscMOLockersEditTab.Tooltips.Unblock"));
		xButtonsPanel.add(unblockStatus);
		// Shown only while the global MISC_MOLOCKERS_TIMEOUT_ACTION equals 1; the listener below
		// re-checks it whenever parameters are edited, so the button appears or hides without
		// rebuilding the tab.
		unblockStatus.setVisible(Globals.get().getInt("MISC_MOLOCKERS_TIMEOUT_ACTION") == 1);
		unblockStatus.addActionListener(new java.awt.event.ActionListener()
  		{
  			@Override
  			public void actionPerformed(final ActionEvent e)
  			{
  				onUnblockNow();
  			}
  		});
		ParamEditDialog.addChangeListener(event -> 
		{ 
			unblockStatus.setVisible(Globals.get().getInt("MISC_MOLOCKERS_TIMEOUT_ACTION") == 1); 
		});
        
        xUnlockMultiButton.setToolTipText(Common.getStr("MiscMOLockersEditTab.Tooltips.Unlock"));
        // The permission is read once, when the tab is built; a later change to the user's flags
        // does not re-enable the button.
        if(!ActiveUser.getUser().getFlag("USER_T_UNLOCK_MOLOCKERS"))
        {
        	xUnlockMultiButton.setEnabled(false);
        }
        
        
	    ToolToggleButton disableButton = new ToolToggleButton("on-off");
        disableButton.setToolTipText(Common.getStr("MiscMOLockersEditTab.Tooltips.Disable"));
        disableButton.setBounds(405, 10, 40, 40);
        // Toggles the selection as a group: if any selected item is enabled, all selected items
        // are disabled, otherwise all are enabled; for example, one enabled and one disabled item
        // both become disabled, and pressing again enables both.
        disableButton.addActionListener(e ->
        {
			boolean isThereEnabledCell = false;
			for(int selectedIdx : itemTable.getSelectedRows())
			{
				if (selectedIdx < 0)
					continue;
				MOLockersDataHolder.MOLockersDataItem item = MOLockersDataHolder.get().getItem(selectedIdx);
				if (item.isEnabled())
				{
					isThereEnabledCell = true;
					break;
				}
			}
			for(int selectedIdx : itemTable.getSelectedRows())
			{
				if (selectedIdx < 0)
					continue;
				MOLockersDataHolder.MOLockersDataItem item = MOLockersDataHolder.get().getItem(selectedIdx);
				item.setEnabled(!isThereEnabledCell);
			}
        });
        xButtonsPanel.add(disableButton);
	    
	    itemTableColumnModel = new ItemTableColumnModel();
        itemTableDataModel   = new ItemTableDataModel();
        itemTable = new JTable(itemTableDataModel, itemTableColumnModel);
        itemTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        tablePanel = new JPanel(new BorderLayout());
        tablePanel.add(new JScrollPane(itemTable), BorderLayout.CENTER);
        add(tablePanel, BorderLayout.CENTER);

        // Keeps the toggle's pressed state in line with the selection: it shows pressed when no
        // selected item is enabled, which includes an empty selection.
        itemTable.getSelectionModel().addListSelectionListener(event ->
        {
			boolean isThereEnabledCell = false;
			for(int iSelectedIdx : itemTable.getSelectedRows())
			{
				if (iSelectedIdx < 0)
					continue;
				MOLockersDataHolder.MOLockersDataItem item = MOLockersDataHolder.get().getItem(iSelectedIdx);
				if (item.isEnabled())
				{
					isThereEnabledCell = true;
					break;
				}
			}
			disableButton.setSelected(!isThereEnabledCell);
        });

        // deriveFont with a float changes only the size and keeps the table's current font family
        // and style.
        Font xTableFont = itemTable.getFont().deriveFont(MOLockersTab.TABLE_FONT_SIZE);
        itemTable.setFont(xTableFont);
        itemTable.getTableHeader().setFont(xTableFont.deriveFont(Font.BOLD));
        itemTable.setRowHeight(MOLockersTab.TABLE_ROW_HEIGHT);
      	
        // Lets the holder trigger a redraw when its data changes from outside this tab, for
        // example after a server reply.
        MOLockersDataHolder.get().addNotifierListener(this::updateDataRepresentation);        
	}

	@Override
	public void onFocusGet()
	{
		MOLockersDataHolder.get();		
	}

	@Override
	public void onFocusLost()
	{
		
	}
	
	@Override
	public boolean isTabDataModified()
	{
		// Returns false in every case; edits go straight to the holder, so the tab holds nothing
		// of its own to save or discard.
		return false;
	}

	@Override
	public void discardChanges()
	{
		
	}
	
	private void onRefresh()
	{
		// The rows are reloaded from the database first, then states are requested from the
		// server, then the table is redrawn.
		MOLockersDataHolder.get().updateFromDb();
		MOLockersDataHolder.get().requestStatesFromServer();
		updateDataRepresentation();
	}
	
	private void onAddItem()
	{
	    // The licence limit is checked before adding; for example, with a limit of 10 and 10
	    // lockers held, an error is shown and nothing is added.
	    int maxLockersCount = ModuleManager.get().getInt(LicenceField.INTEGRATION_MOLOCKERS_COUNT);
	    if(MOLockersDataHolder.get().getHolderSize() >= maxLockersCount)
	    {
            Common.error(this, Common.getStr("MiscMOLockers.LicenceError"));
	        return;
	    }
		MOLockersDataHolder.get().addItem();
		updateDataRepresentation();
	}
	
	private void onAddMultiItem()
	{
		AddMultiDialog xDlg = new AddMultiDialog();
		xDlg.setVisible(true);
	}
	
	private void onRemoveMulti()
	{
		// Selected table row indices are passed as holder indices.
		MOLockersDataHolder.get().deleteItems(itemTable.getSelectedRows());
		updateDataRepresentation();
	}
	
	private void onDownMulti()
	{
		final int iSelectedRows[] = itemTable.getSelectedRows();
		// getSelectedRows returns indices in ascending order, so checking the last one is enough;
		// with 6 rows, a selection of {3, 5} stops here because 5 >= 5.
		if(iSelectedRows.length <= 0 || iSelectedRows[iSelectedRows.length - 1] >= itemTable.getRowCount() - 1)
			return;
		MOLockersDataHolder.get().moveItems(iSelectedRows, MOLockersDataHolder.MovingDirection.DOWN);
		updateDataRepresentation();
		// updateDataRepresentation re-selects the old indices, so the selection is cleared and
		// then rebuilt one row lower; this lets the selection follow the moved items, for example
		// {1, 2} becomes {2, 3}.
		itemTable.clearSelection();
		
		for (int iSelectedRow : iSelectedRows)
		{
			itemTable.getSelectionModel().addSelectionInterval(iSelectedRow + 1, iSelectedRow + 1);
		}
	}
	
	
	private void onUpMulti()
	{
		final int iSelectedRows[] = itemTable.getSelectedRows();
		// Nothing moves when the first selected row is already at the top; otherwise the selection
		// is rebuilt one row higher, as in onDownMulti.
		if(iSelectedRows.length <= 0 || iSelectedRows[0] <= 0)
			return;
		MOLockersDataHolder.get().moveItems(iSelectedRows, MOLockersDataHolder.MovingDirection.UP);
		updateDataRepresentation();		
		itemTable.clearSelection();
		
		for (int iSelectedRow : iSelectedRows)
		{
			itemTable.getSelectionModel().addSelectionInterval(iSelectedRow - 1, iSelectedRow - 1);
		}		
	}
		
	private void onUnlockNow()
	{
	    if (Server.get().showErrorIfNotConnected())
	        return;
	    
	    Message xMessage = new Message();
	    try
	    {
	      // The message holds the async header, the subcommand int 2, one cell id per selected
	      // row, and then -1; a log row is written for each cell before its id is added.
	      xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCMOLOCKERS);
	      xMessage.putInt(2);
		  
	      // cell ids follow, terminated by -1
	      for (int iSelectedIdx : itemTable.getSelectedRows())
		  {
			logUnlockCellEvent(MOLockersDataHolder.get().getItem(iSelectedIdx));
	        xMessage.putInt(MOLockersDataHolder.get().getItem(iSelectedIdx).iID);
		  }
		  
	      xMessage.putInt(-1);
	    }
	    catch (Message.EndOfBufferException xEOBE)
	    {
	      Common.logException(xEOBE);
	    }
	    
	    Server.get().sendAsync(xMessage);
	}
	  
	private void onUnblockNow()
	{
	    if (Server.get().showErrorIfNotConnected())
	        return;
	      
	    Message xMessage = new Message();
	    try
	    {
	      xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCMOLOCKERS);
	      // The message holds the header, the subcommand int 4, the user's unlock permission as 1
	      // or 0, then the ids of the selected cells, then -1.
	      xMessage.putInt(4);
	  
	      xMessage.putInt(ActiveUser.getUser().getFlag("USER_T_UNLOCK_MOLOCKERS") ? 1 : 0);
	  
	      for (int iSelectedIdx : itemTable.getSelectedRows())
	      {
	        MOLockersDataHolder.MOLockersDataItem item = MOLockersDataHolder.get().getItem(iSelectedIdx);
	        // Only cells in BLOCKED status are sent and logged; other selected cells are skipped.
	        if(item.getStatus() == MOLockersDataHolder.Status.BLOCKED)
	        {
	          // With the unlock permission, the cell is logged as BlockedToFree and also as
	          // UnlockCell; without it, the cell is logged as BlockedToOccupied.
	          if(ActiveUser.getUser().getFlag("USER_T_UNLOCK_MOLOCKERS"))
	          {
	        	logBlockedToFreeEvent(item);
	        	logUnlockCellEvent(item);
	          }
	          else
	          {
	        	logBlockedToOccupiedEvent(item);
	          }
	          xMessage.putInt(MOLockersDataHolder.get().getItem(iSelectedIdx).iID);
	        }
	      }
	      
	      xMessage.putInt(-1);
	  
	      Server.get().sendAsync(xMessage);
	    }
	    catch (Message.EndOfBufferException xEOBE)
	    {
	      Common.logException(xEOBE);
	    }
	}
	
	/** Doubles single quotes so the value can sit inside a SQL string literal. */
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Looks up the PARAM_IDX of a named side parameter under TABLE_ID 3 and takes the first
	 * matching row; it returns -1 when no row matches or the query throws.
	 */
	private int getParamIdxByName(String name)
	{
		SqlConnection xSqlConnection = SqlPool.alloc();
		int index = -1;
		try
		{
			ResultSet xSqlRes = xSqlConnection.query("SELECT PARAM_IDX FROM SIDEPARAMTYPES WHERE NAME = '"+escapeSql(name)+"' AND TABLE_ID = 3");
			if (xSqlRes.next())
				index = xSqlRes.getInt("PARAM_IDX");
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	    SqlPool.release(xSqlConnection);
		return index;
	}
	
	/**
	 * Takes two lookups: it finds the index of the group side parameter by its localized name,
	 * then finds the first object whose value for that parameter equals groupName; it returns -1
	 * if either step finds nothing.
	 */
	private int getDeviceIDByGroupName(String groupName)
	{
		int index = getParamIdxByName(Common.getStr("MiscMOLockers.SideParam.Group"));
		if(index < 0)
			return -1;
		
		SqlConnection xSqlConnection = SqlPool.alloc();
		int deviceID = -1;
		try
		{
			ResultSet xSqlRes = xSqlConnection.query("SELECT OBJ_ID FROM SIDEPARAMVALUES WHERE PARAM_IDX = "+index+" AND TABLE_ID = 3 AND VALUE = '"+escapeSql(groupName)+"'");
			if (xSqlRes.next())
				deviceID = xSqlRes.getInt("OBJ_ID");
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	    SqlPool.release(xSqlConnection);
	    return deviceID;
	}
	
	/**
	 * Inserts one log row holding the action, cell id, resolved device id (which may be -1),
	 * current user id, and the database time; the device lookup runs while building the statement,
	 * so it allocates its own pool connections while this one is held.
	 */
	private void SendSqlRequest(final String action, final MOLockersDataHolder.MOLockersDataItem item)
	{
		SqlConnection xSqlConnection = SqlPool.alloc();
		try
		{
			xSqlConnection.update("INSERT INTO MISC_MOLOCKERS_LOG (ACTION,CELLID,DEVICEID,PERSONALID,ACTIONTIME) VALUES ('"+action+"',"+item.iID+","+getDeviceIDByGroupName(item.getGroupName())+","+ActiveUser.getUser().getId()+",NOW())");
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	    SqlPool.release(xSqlConnection);
	}
	
	private void logUnlockCellEvent(final MOLockersDataHolder.MOLockersDataItem item)
	{
		SendSqlRequest("UnlockCell", item);
	}
	
	private void logBlockedToFreeEvent(final MOLockersDataHolder.MOLockersDataItem item)
	{
		SendSqlRequest("BlockedToFree", item);
	}
	
	private void logBlockedToOccupiedEvent(final MOLockersDataHolder.MOLockersDataItem item)
	{
		SendSqlRequest("BlockedToOccupied", item);
	}

    /**
     * The selection is saved before the model update and each index is re-added afterward, so the
     * same row positions stay selected even when the items at those positions have changed.
     */
    public void updateDataRepresentation()
    {
        final int[] selectedRows = itemTable.getSelectedRows();
        itemTableDataModel.fireGlobalUpdate();
        for(int iSelectedRow : selectedRows)
        {
          itemTable.getSelectionModel().addSelectionInterval(iSelectedRow, iSelectedRow);
        }
    }
}
