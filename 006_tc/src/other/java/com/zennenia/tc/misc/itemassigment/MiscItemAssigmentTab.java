/*
 * A Swing tab for handing items out to employees by card scans. It shows a large invitation until
 * an employee card is read, then shows that person's details, photo and a table of the items
 * recorded against them. A later scan of a card whose department matches the configured item
 * department toggles that item between the shown employee and no owner; it stores the owner and
 * time as side parameters and writes a log row. The shown employee, the panel flag and the item
 * list are shared state, which a close click, loss of focus or 30 seconds without a scan resets.
 */
package com.zennenia.tc.misc.itemassigment;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.param.personalparam.SideparamHolder;
import com.zennenia.tc.personal.PersonalDataItem;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

public class MiscItemAssigmentTab extends MainWindowTab
{
	public static String ICON_NAME = "icon-tab-default.gif";
	public static String ICON_TEXT = Common.getStr("Misc.ItemAssigmentTab.Title");
	public static String TOOLTIP_TEXT = Common.getStr("Misc.ItemAssigmentTab.ToolTip");

	/**
	 * Name of the department whose members count as items; it is compared with the scanned card's
	 * department and also used in the department lookup query.
	 */
	private static String ITEM_DEP_NAME = Common.getStr("Misc.ItemAssigmentTab.ItemDepName");
	private static String ITEM_OWNER_SIDE_PARAM_NAME = Common.getStr("Misc.ItemAssigmentTab.ItemOwnerSideParamName");
	private static String ITEM_TIME_SIDE_PARAM_NAME = Common.getStr("Misc.ItemAssigmentTab.ItemTimeSideParamName");

	JPanel mainPanel;

	JLabel mainLabel;
	JPanel infoPanel;
	JPanel topPanel;
	JTextArea textArea;
	PhotoPanel photoPanel;
	JPanel centerPanel;
	JTable itemsTable;
	JPanel bottomPanel;
	JButton closeButton;

	/**
	 * Tracks which of the two stacked panels is visible; item scans are ignored while it is false.
	 */
	boolean isInfoPanelActive = false;

	/**
	 * Fires 30000 ms after the last card read and closes the info panel; each read restarts it.
	 */
	Timer activityTimer;

	/**
	 * One row of the items table; id and ownerId are set on the list rows, but the table shows
	 * only name and time.
	 */
	private class Item
	{
		public int id;
		public int ownerId;
		public String name;
		public Date assigmentDataTime;
	}

	/**
	 * Employee whose items are shown; null whenever the info panel is closed, and updateItemList
	 * relies on it being set.
	 */
	PersonalDataItem curEmp = null;
	/**
	 * Backing list for the table model, rebuilt from the database by updateItemList.
	 */
	ArrayList<Item> itemList = new ArrayList<Item>();

	/**
	 * Read-only two-column view over itemList: column 0 is the formatted assignment time and
	 * column 1 is the item name. Callers must fire fireTableDataChanged after itemList is rebuilt.
	 */
	protected class ItemsDataModel extends AbstractTableModel
	{
        @Override
        public int getRowCount()
        {
            return itemList.size();
        }
        @Override
        public int getColumnCount()
        {
            return 2;
        }
        @Override
        public Object getValueAt(int row,int column)
        {
			// A row whose time was missing or could not be parsed shows an empty date cell rather
			// than failing in formatDatetime.
			if(column==0 && itemList.get(row).assigmentDataTime==null)
				return "";
			if(column==0)
				return Common.formatDatetime(itemList.get(row).assigmentDataTime);
			else
				return itemList.get(row).name;
        }
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }
        @Override
        public void setValueAt(Object aValue, int row, int column) {}
		@Override
		public String getColumnName(int index)
		{
			if(index==0)
				return Common.getStr("Misc.ItemAssigmentTab.ItemsTable.Date");
			else
				return Common.getStr("Misc.ItemAssigmentTab.ItemsTable.Name");
		}
	}
	ItemsDataModel itemsTableModel;

	public MiscItemAssigmentTab()
	{
		activityTimer = new Timer(30000, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				onTimer();
			}
		});

		setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));

		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());

		mainLabel = new JLabel(Common.getStr("Misc.ItemAssigmentTab.Invitation.Text"),SwingConstants.CENTER);
		mainPanel.add(mainLabel,BorderLayout.CENTER);
		mainLabel.setFont(mainLabel.getFont().deriveFont(64.0f));
		mainLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		infoPanel = new JPanel();
		infoPanel.setLayout(new BorderLayout());

		topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		textArea = new JTextArea();
		textArea.setEditable(false);
		JPanel textAreaPanel = new JPanel();
		textAreaPanel.setLayout(new BorderLayout());
		textAreaPanel.setBorder(new TitledBorder(Common.getStr("Misc.ItemAssigmentTab.EmployeeInfo.Title")));
		((TitledBorder)(textAreaPanel.getBorder())).setTitleFont(textAreaPanel.getFont().deriveFont(18.0f));
		textArea.setPreferredSize(new Dimension(200,200));
		textArea.setBackground(getBackground());
		textArea.setFont(textArea.getFont().deriveFont(20.0f));
		textAreaPanel.add(textArea,BorderLayout.CENTER);

		photoPanel = new PhotoPanel();
		photoPanel.setPreferredSize(new Dimension(200,200));
		photoPanel.setMinimumSize(new Dimension(200,200));

		topPanel.add(textAreaPanel,BorderLayout.CENTER);
		topPanel.add(photoPanel,BorderLayout.LINE_END);

		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		centerPanel.setBorder(new TitledBorder(Common.getStr("Misc.ItemAssigmentTab.ItemsList.Title")));
		((TitledBorder)(centerPanel.getBorder())).setTitleFont(centerPanel.getFont().deriveFont(18.0f));
		itemsTableModel = new ItemsDataModel();
		itemsTable = new JTable(itemsTableModel);
		itemsTable.setFont(itemsTable.getFont().deriveFont(18.0f));
		itemsTable.setRowHeight(25);
		itemsTable.getTableHeader().setFont(itemsTable.getFont().deriveFont(18.0f));
		centerPanel.add(new JScrollPane(itemsTable),BorderLayout.CENTER);

		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel,BoxLayout.PAGE_AXIS));

		closeButton = new JButton(Common.getStr("Misc.ItemAssigmentTab.CloseButton.Text"));
		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onCloseButtonClick();
			}
		});
		closeButton.setPreferredSize(new Dimension(200,30));
		closeButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		closeButton.setFont(closeButton.getFont().deriveFont(18.0f));
		bottomPanel.add(closeButton);

		infoPanel.add(topPanel,BorderLayout.PAGE_START);
		infoPanel.add(centerPanel,BorderLayout.CENTER);
		infoPanel.add(bottomPanel,BorderLayout.PAGE_END);

		// Both panels go into the vertical box; only visibility decides which one is seen, and the
		// constructor starts with the info panel hidden.
		add(mainPanel,BorderLayout.CENTER);
		add(infoPanel,BorderLayout.CENTER);

		infoPanel.setVisible(false);
	}

	@Override
	public JPanel getTabPanel()
	{
		return this;
	}
	@Override
	public void onFocusGet()
	{
	}
	@Override
	public void onFocusLost()
	{
		// Leaving the tab ends the session, so a returning operator never sees a previous
		// employee's data.
		onCloseButtonClick();
	}
	@Override
	public boolean isTabDataModified()
	{
		// Every assignment is written to the database at scan time, so there is never pending data
		// to save or discard.
		return false;
	}
	@Override
	public void discardChanges()
	{
	}
	@Override
	public void onTabCardRead(String sKey,String sUid)
	{
		// Cards with no matching personal record are ignored and do not restart the inactivity
		// timer.
		PersonalDataItem personalItem = Database.getPersonalDataHolder().searchForKey(Common.strToKey(sKey),null);

		if(personalItem==null)
			return;

		// If this is an item then assign or revoke it for the current employee and update info
		String itemDepName = Database.getPersonalDataHolder().getById(personalItem.getDepId()).getName();
		if(itemDepName.equals(ITEM_DEP_NAME))
		{
			// An item scan does nothing until an employee card has opened the info panel.
			if(isInfoPanelActive==false || curEmp==null)
				return;

			Date curDate = new Date();
			int ownerSideParamIdx = SideparamHolder.get().getIdxByName(ITEM_OWNER_SIDE_PARAM_NAME);
			int timeSideParamIdx = SideparamHolder.get().getIdxByName(ITEM_TIME_SIDE_PARAM_NAME);

			// If either side parameter is not configured, the scan is dropped silently;
			// updateItemList is the place that reports the missing names.
			if(ownerSideParamIdx<0 || timeSideParamIdx<0)
				return; // side params are absent

			SqlConnection xSqlConnection = SqlPool.alloc();
			try
			{
				String ownerIdStr = SideparamHolder.get().getSideparamValue(xSqlConnection,personalItem.getId(),ownerSideParamIdx);

				int ownerId = -1;
				// Null, empty or non-numeric owner values become -1, so a cleared item reads as
				// unowned. For example, the empty string stored by a revoke makes parseInt throw,
				// which gives -1.
				try{ if(ownerIdStr!=null) ownerId = Integer.parseInt(ownerIdStr); }catch(Exception ex){ ownerId = -1; }

				// Scanning the same item twice for one employee toggles it: the first scan assigns
				// it and the second clears both owner and time.
				if(ownerId==curEmp.getId())
				{
					// This item is assigned to this employee -> deassign it
					SideparamHolder.get().storeSideparamValue(xSqlConnection,personalItem.getId(),ownerSideParamIdx,"");
					SideparamHolder.get().storeSideparamValue(xSqlConnection,personalItem.getId(),timeSideParamIdx,"");

					logItemAssigment(personalItem.getId(),ActiveUser.getId(),curEmp.getId(),false);
				}
				else
				{
					String oldOwnerStr = SideparamHolder.get().getSideparamValue(xSqlConnection,personalItem.getId(),ownerSideParamIdx);

					int oldOwnerId = -1;
					try{ if(ownerIdStr!=null) oldOwnerId = Integer.parseInt(oldOwnerStr); }catch(Exception ex){ oldOwnerId = -1; }

					// When a different positive owner id is recorded, a revoke is logged for that
					// previous owner before the new assignment, so the log shows the hand-over.
					if(oldOwnerId>0)
					{
						SideparamHolder.get().storeSideparamValue(xSqlConnection,oldOwnerId,ownerSideParamIdx,"");
						SideparamHolder.get().storeSideparamValue(xSqlConnection,oldOwnerId,timeSideParamIdx,"");

						logItemAssigment(personalItem.getId(),ActiveUser.getId(),oldOwnerId,false);
					}

					SideparamHolder.get().storeSideparamValue(xSqlConnection,personalItem.getId(),
						ownerSideParamIdx,Integer.toString(curEmp.getId()));

					// This pattern must match the one updateItemList uses to parse the time back;
					// otherwise rows would show an empty date.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String dateStr = df.format(curDate);
					SideparamHolder.get().storeSideparamValue(xSqlConnection,personalItem.getId(),timeSideParamIdx,dateStr);

					logItemAssigment(personalItem.getId(),ActiveUser.getId(),curEmp.getId(),true);
				}
			}
			catch(SQLException xE)
			{
				Common.logException(xE);
				xE.printStackTrace();
			}
			finally
			{
				SqlPool.release(xSqlConnection); xSqlConnection = null;
			}

			// The list is reloaded even after an SQL error, so the table reflects what actually
			// reached the database.
			updateItemList();
			itemsTableModel.fireTableDataChanged();
		}
		else
		{
			// Any card outside the item department becomes the current employee, replacing whoever
			// was shown before.
			curEmp = personalItem;

			if(isInfoPanelActive==false)
			{
				// Activate info panel
				mainPanel.setVisible(false);
				infoPanel.setVisible(true);
				isInfoPanelActive = true;
			}

			String depName = Database.getPersonalDataHolder().getById(personalItem.getDepId()).getName();
			String dataStr = Common.getStr("Misc.ItemAssigmentTab.EmployeeName")+" "+personalItem.getName()+"\n"+
					Common.getStr("Misc.ItemAssigmentTab.EmployeeNumber")+" "+personalItem.getNumber()+"\n"+
					Common.getStr("Misc.ItemAssigmentTab.EmployeeDep")+" "+depName;

			textArea.setText(dataStr);
			photoPanel.setEmp(personalItem.getId(),null);

			updateItemList();
			itemsTableModel.fireTableDataChanged();
		}

		// Stopping before starting resets the 30-second countdown from this scan.
		activityTimer.stop();
		activityTimer.start();
	}
	/**
	 * Appends one row per assign or revoke, with the client's current time in the same pattern as
	 * the side parameter, the item, the affected employee, the logged-in user and ASSIGN or
	 * REVOKE. SQL errors are logged and swallowed, so a failed log entry does not undo the side
	 * parameter change.
	 */
	private void logItemAssigment(int itemId,int userId,int empId,boolean actionType/*true=ASS,false=REV*/)
	{
		String opType = actionType?"ASSIGN":"REVOKE";

		Date curDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDateStr = sdf.format(curDate);

		SqlConnection xSqlConnection = SqlPool.alloc();
		try
		{
			String sQuery = "INSERT INTO MISC_ITEMSASSLOG (DATETIME,ITEMID,EMPID,USERID,OPTYPE) VALUES ('"+
				currentDateStr+"',"+
				itemId+","+
				empId+","+
				userId+",'"+
				opType+"')";

			xSqlConnection.update(sQuery);
		}
		catch(SQLException xE)
		{
			Common.logException(xE);
			xE.printStackTrace();
		}
		finally
		{
			SqlPool.release(xSqlConnection); xSqlConnection = null;
		}
	}
	/**
	 * Rebuilds itemList with the items whose owner side parameter equals curEmp's id. The list is
	 * cleared first, so a missing department, a missing side parameter or an SQL error leaves the
	 * table empty or partly filled. It issues one owner query per item in the department, plus a
	 * time query for each match.
	 */
	private void updateItemList()
	{
		itemList.clear();

		int depItemId = -1;

		SqlConnection xSqlConnection = SqlPool.alloc();
		try
		{
			String sQuery = "SELECT ID FROM PERSONAL WHERE "+
				"NAME='"+ITEM_DEP_NAME+"' AND "+
				"STATUS='AVAILABLE' AND "+
				"TYPE='DEP'";
			ResultSet xRes = xSqlConnection.query(sQuery);

			// Only the first available department with the configured name is used.
			if(!xRes.next())
				return; // Items department is not found
			depItemId = xRes.getInt("ID");

			int ownerSideParamIdx = SideparamHolder.get().getIdxByName(ITEM_OWNER_SIDE_PARAM_NAME);
			int timeSideParamIdx = SideparamHolder.get().getIdxByName(ITEM_TIME_SIDE_PARAM_NAME);

			// Each missing side parameter is passed by name to Common.errorNoOwner before the
			// method gives up.
			if(ownerSideParamIdx==-1)
				Common.errorNoOwner(Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+" "+ITEM_OWNER_SIDE_PARAM_NAME);
			if(timeSideParamIdx==-1)
				Common.errorNoOwner(Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound")+" "+ITEM_TIME_SIDE_PARAM_NAME);

			if(ownerSideParamIdx<0 || timeSideParamIdx<0)
				return;

			ArrayList<Item> allItems = new ArrayList<Item>();
			// Items are the available records whose parent is that department.
			sQuery = "SELECT ID,NAME FROM PERSONAL WHERE "+
				"PARENT_ID="+depItemId+" AND "+
				"STATUS='AVAILABLE'";
			xRes = xSqlConnection.query(sQuery);
			while(xRes.next())
			{
				allItems.add(new Item());
				allItems.get(allItems.size()-1).id = xRes.getInt("ID");
				allItems.get(allItems.size()-1).name = xRes.getString("NAME");
			}

			// Search all items which assigned to given employee 'curEmp'
			for(Item item : allItems)
			{
				String ownerIdStr = SideparamHolder.get().getSideparamValue(xSqlConnection,item.id,ownerSideParamIdx);

				int ownerId = -1;
				try{ if(ownerIdStr!=null) ownerId = Integer.parseInt(ownerIdStr); }catch(Exception ex){ ownerId = -1; }

				// Records with a missing or unparsable owner map to -1 and so never match an
				// employee.
				if(ownerId==curEmp.getId())
				{
					// This item is assigned to this employee
					itemList.add(new Item());

					String dateStr = SideparamHolder.get().getSideparamValue(xSqlConnection,item.id,timeSideParamIdx);
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);

					itemList.get(itemList.size()-1).name = item.name;
					itemList.get(itemList.size()-1).ownerId = ownerId;
					try
					{
						// A null time leaves assigmentDataTime null, and so does a parse failure,
						// which is also logged. Either way the row sorts last and shows an empty
						// date.
						if(dateStr!=null) itemList.get(itemList.size()-1).assigmentDataTime = format.parse(dateStr);
					}
					catch(ParseException ex)
					{
						Common.logException(ex);
						ex.printStackTrace();
					}
				}
			}
			// Orders the items by assignment time, oldest first; items without a time go last.
			Collections.sort(itemList,Comparator.comparing((Item xItem) -> xItem.assigmentDataTime,
					Comparator.nullsLast(Comparator.naturalOrder())));
		}
		catch(SQLException xE)
		{
			Common.logException(xE);
			xE.printStackTrace();
		}
		finally
		{
			SqlPool.release(xSqlConnection); xSqlConnection = null;
		}
	}
	/**
	 * Returns the tab to the invitation screen and forgets the employee. It returns early when the
	 * panel is already closed, so repeated calls from focus loss or the timer are harmless.
	 * itemList is not cleared here; the next employee scan reloads it.
	 */
	private void onCloseButtonClick()
	{
		// Deactivate info panel
		if(isInfoPanelActive==false)
			return;

		infoPanel.setVisible(false);
		mainPanel.setVisible(true);
		isInfoPanelActive = false;

		curEmp = null;

		activityTimer.stop();
	}
	/**
	 * An inactivity timeout is handled exactly like pressing the close button.
	 */
	private void onTimer()
	{
		onCloseButtonClick();
	}
}
