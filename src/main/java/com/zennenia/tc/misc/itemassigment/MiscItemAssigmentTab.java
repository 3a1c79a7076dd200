/*
 * Runs a card-driven screen for handing items to employees. Reading an ordinary employee's card
 * opens an info panel with that employee's details, photo and held items. Reading a card whose
 * department matches the configured item department then assigns or unassigns that item to the
 * shown employee. Ownership and assignment time are kept as two side parameters on the item's
 * personal record, looked up by configured names, and each change is appended to an assignment log
 * table. The panel closes on the close button, on tab focus loss, or when the inactivity timer
 * restarted by the last card read fires; a static helper lists the names of items an employee
 * holds.
 */
package com.zennenia.tc.misc.itemassigment;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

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

public class MiscItemAssigmentTab extends MainWindowTab {
	public static String ICON_NAME = "icon-neutral.png";
	public static String ICON_TEXT = Common.getStr("Misc.ItemAssigmentTab.Title");
	public static String TOOLTIP_TEXT = Common.getStr("Misc.ItemAssigmentTab.ToolTip");

	/**
	 * Name of the department whose members are handled as items rather than employees; also used
	 * to look up that department's id in the PERSONAL table.
	 */
	private static String ITEM_DEP_NAME = Common.getStr("Misc.ItemAssigmentTab.ItemDepName");
	/**
	 * Names of the side parameters on an item's record holding the owner's employee id as text and
	 * the assignment time as yyyy-MM-dd HH:mm:ss text; an empty string marks an unassigned item.
	 */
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
	 * True while the info panel is shown instead of the invitation label; curEmp is non-null only
	 * while this is true.
	 */
	boolean isInfoPanelActive;
	/**
	 * Fires 30 seconds after it was last (re)started and closes the info panel; since
	 * onCloseButtonClick stops it, it acts as a one-shot inactivity timeout.
	 */
	Timer activityTimer;

	/**
	 * One table row: name, owner and parsed assignment time of an item held by curEmp; the time
	 * stays null when none is stored or it fails to parse, and id is not filled for rows in
	 * itemList.
	 */
	private class Item {
		public int id;
		public int ownerId;
		public String name;
		public Date assigmentDataTime;
	}

	PersonalDataItem curEmp = null;

	/**
	 * Rows behind itemsTable, rebuilt in place by updateItemList; the model reads this list
	 * directly, so fireTableDataChanged must follow every rebuild.
	 */
	ArrayList<Item> itemList;
	ItemsDataModel itemsTableModel;

	/**
	 * Read-only two-column view over itemList: column 0 is the formatted assignment time (blank
	 * when unknown), column 1 the item name.
	 */
	protected class ItemsDataModel extends AbstractTableModel  {
		@Override public int getRowCount() { return itemList.size(); }
		@Override public int getColumnCount() { return 2; }

		@Override
		public Object getValueAt(int row, int column) {
			if (column == 0) {
				if (itemList.get(row).assigmentDataTime == null) return "";
				return Common.formatDatetime(itemList.get(row).assigmentDataTime);
			} else {
				return itemList.get(row).name;
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {return false;}

		/**
		 * Writes are dropped because no cell is editable.
		 */
		@Override
		public void setValueAt(Object aValue, int row, int column) {}

		@Override
		public String getColumnName(int index) {
			if (index == 0) return Common.getStr("Misc.ItemAssigmentTab.ItemsTable.Date");
			else return Common.getStr("Misc.ItemAssigmentTab.ItemsTable.Name");
		}
	};

	/**
	 * Builds both views up front: mainPanel with a large invitation label, and infoPanel with
	 * employee text and photo on top, the items table in the middle and the close button at the
	 * bottom; only one view is visible at a time, starting with mainPanel.
	 */
	public MiscItemAssigmentTab() {
		isInfoPanelActive = false;
		itemList = new ArrayList<>();

		activityTimer = new Timer(30000, new ActionListener() {
			@Override public void actionPerformed(ActionEvent ae) { onTimer(); }
		});

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));


		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());

		mainLabel = new JLabel(Common.getStr("Misc.ItemAssigmentTab.Invitation.Text"), SwingConstants.CENTER);
		mainPanel.add(mainLabel, BorderLayout.CENTER);

		mainLabel.setFont(mainLabel.getFont().deriveFont(64.0f));
		mainLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		infoPanel = new JPanel();
		infoPanel.setLayout(new BorderLayout());

		topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		textArea = new TextAreaWithContextMenu();
		textArea.setEditable(false);
		JPanel textAreaPanel = new JPanel();
		textAreaPanel.setLayout(new BorderLayout());
		textAreaPanel.setBorder(new TitledBorder(Common.getStr("Misc.ItemAssigmentTab.EmployeeInfo.Title")));
		((TitledBorder)textAreaPanel.getBorder()).setTitleFont(textAreaPanel.getFont().deriveFont(18.0f));
		textArea.setPreferredSize(new Dimension(200, 200));
		// Uses the tab background so the read-only text reads like a label.
		textArea.setBackground(getBackground());
		textArea.setFont(textArea.getFont().deriveFont(20.0f));
		textAreaPanel.add(textArea, BorderLayout.CENTER);

		photoPanel = new PhotoPanel();
		photoPanel.setPreferredSize(new Dimension(200, 200));
		photoPanel.setMinimumSize(new Dimension(200, 200));

		topPanel.add(textAreaPanel, BorderLayout.CENTER);
		topPanel.add(photoPanel, BorderLayout.LINE_END);


		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		centerPanel.setBorder(new TitledBorder(Common.getStr("Misc.ItemAssigmentTab.ItemsList.Title")));
		((TitledBorder)centerPanel.getBorder()).setTitleFont(centerPanel.getFont().deriveFont(18.0f));

		itemsTableModel = new ItemsDataModel();
		itemsTable = new JTable(itemsTableModel);
		itemsTable.setFont(itemsTable.getFont().deriveFont(18.0f));
		itemsTable.setRowHeight(25);
		itemsTable.getTableHeader().setFont(itemsTable.getFont().deriveFont(18.0f));
		centerPanel.add(new JScrollPane(itemsTable), BorderLayout.CENTER);

		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.PAGE_AXIS));


		closeButton = new JButton(Common.getStr("Misc.ItemAssigmentTab.CloseButton.Text"));
		closeButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent xEvent) { onCloseButtonClick(); }
		});
		closeButton.setPreferredSize(new Dimension(200, 30));
		closeButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		closeButton.setFont(closeButton.getFont().deriveFont(18.0f));
		bottomPanel.add(closeButton);



		infoPanel.add(topPanel, BorderLayout.PAGE_START);
		infoPanel.add(centerPanel, BorderLayout.CENTER);
		infoPanel.add(bottomPanel, BorderLayout.PAGE_END);


		add(mainPanel, BorderLayout.CENTER);
		add(infoPanel, BorderLayout.CENTER);

		// Stays hidden until the first employee card is read.
		infoPanel.setVisible(false);
	}

	@Override public JPanel getTabPanel() { return this; }
	@Override public void onFocusGet() { }
	/**
	 * Leaving the tab closes the info panel and clears the current employee, so coming back shows
	 * the invitation again.
	 */
	@Override public void onFocusLost() {
		onCloseButtonClick();
	}

	@Override public boolean isTabDataModified() { return false; }
	@Override public void discardChanges() {}

	/**
	 * Entry point for each card read: the key is resolved to a personal record, and unknown keys
	 * are ignored. A record in the item department is toggled for curEmp; any other record becomes
	 * curEmp and opens the info panel. Both paths refresh the table and restart the inactivity
	 * timer.
	 */
	@Override
	public void onTabCardRead(String sKey, String sUid) {
		PersonalDataItem personalItem = Database.getPersonalDataHolder().searchForKey(Common.strToKey(sKey), null);
		if (personalItem == null) return;

		String itemDepName = Database.getPersonalDataHolder().getById(personalItem.getDepId()).name;

		// A card from the item department toggles that item's assignment to the current employee
		if (itemDepName.equals(ITEM_DEP_NAME)) {
			// Item cards do nothing until an employee card has opened the panel, since there is
			// nobody to assign to.
			if (isInfoPanelActive == false || curEmp == null) return;

			Date curDate = new Date();
			int ownerSideParamIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, ITEM_OWNER_SIDE_PARAM_NAME);
			int timeSideParamIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, ITEM_TIME_SIDE_PARAM_NAME);
			// Both side parameters must be configured; if either name is unknown, the card is
			// ignored and the timer is not restarted.
			if (ownerSideParamIdx < 0 || timeSideParamIdx < 0) return;

			SqlConnection xSqlConnection = SqlPool.alloc();
			try {
				String ownerIdStr = SideParamTypesHolder.get().getSideparamValue(xSqlConnection,
						SideParamType.TableId.PERSONAL, personalItem.id, ownerSideParamIdx);
				// A missing or non-numeric stored owner becomes -1.
				int ownerId = -1;
				try {
					if (ownerIdStr != null) ownerId = Integer.parseInt(ownerIdStr);
				} catch (Exception ex) {ownerId = -1;}
				// The same owner scanned again returns the item: both side parameters are blanked
				// and a REVOKE is logged. For example, an item owned by 42 with curEmp 42 is
				// unassigned, while curEmp 17 would take it over.
				if (ownerId == curEmp.id) {
					SideParamTypesHolder.get().storeSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL,
							personalItem.id, ownerSideParamIdx, "");
					SideParamTypesHolder.get().storeSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL,
							personalItem.id, timeSideParamIdx, "");
					logItemAssigment(personalItem.id, ActiveUser.getId(), curEmp.id, false);
				} else {
					// Otherwise the item goes to curEmp, and a positive previous owner id first
					// gets a REVOKE entry in the log.
					String oldOwnerStr = SideParamTypesHolder.get().getSideparamValue(xSqlConnection,
							SideParamType.TableId.PERSONAL, personalItem.id, ownerSideParamIdx);
					int oldOwnerId = -1;
					try {
						if (ownerIdStr != null) oldOwnerId = Integer.parseInt(oldOwnerStr);
					} catch (Exception ex) {oldOwnerId = -1;}
					if (oldOwnerId > 0) {
						SideParamTypesHolder.get().storeSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL,
								oldOwnerId, ownerSideParamIdx, "");
						SideParamTypesHolder.get().storeSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL,
								oldOwnerId, timeSideParamIdx, "");
						logItemAssigment(personalItem.id, ActiveUser.getId(), oldOwnerId, false);
					}

					// The owner is stored as the decimal employee id and the time in the same
					// yyyy-MM-dd HH:mm:ss form that updateItemList parses back.
					SideParamTypesHolder.get().storeSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL,
							personalItem.id, ownerSideParamIdx, Integer.toString(curEmp.id));
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String dateStr = df.format(curDate);
					SideParamTypesHolder.get().storeSideparamValue(xSqlConnection, SideParamType.TableId.PERSONAL,
							personalItem.id, timeSideParamIdx, dateStr);
					logItemAssigment(personalItem.id, ActiveUser.getId(), curEmp.id, true);
				}
			} catch (SQLException xE) {
				// On failure the item's side parameters may be only partly written; the table
				// below is still refreshed from whatever was stored.
				Common.logException(xE);
				xE.printStackTrace();
			} finally {
				// Releasing in finally returns the pooled connection on every path, errors
				// included.
				SqlPool.release(xSqlConnection);
				xSqlConnection = null;
			}

			// Refreshing here shows the item added to or removed from curEmp's list.
			updateItemList();
			itemsTableModel.fireTableDataChanged();

		} else {
			// Any non-item card replaces the current employee, even while another employee's panel
			// is open.
			curEmp = personalItem;
			if (isInfoPanelActive == false) {
				mainPanel.setVisible(false);
				infoPanel.setVisible(true);
				isInfoPanelActive = true;
			}

			// The text lists name, number and department one per line, and the photo is loaded for
			// the same record id.
			String depName = Database.getPersonalDataHolder().getById(personalItem.getDepId()).name;
			String dataStr = Common.getStr("Misc.ItemAssigmentTab.EmployeeName") + " " + personalItem.name + "\n"
					+ Common.getStr("Misc.ItemAssigmentTab.EmployeeNumber") + " " + personalItem.number + "\n"
					+ Common.getStr("Misc.ItemAssigmentTab.EmployeeDep") + " " + depName;
			textArea.setText(dataStr);
			photoPanel.setEmp(personalItem.id, null);

			updateItemList();
			itemsTableModel.fireTableDataChanged();
		}

		// Stopping and then starting resets the countdown to the full 30 seconds.
		activityTimer.stop(); activityTimer.start();
	}

	/**
	 * Appends one row to MISC_ITEMSASSLOG with the current local time, item, employee, acting
	 * user, and ASSIGN when actionType is true or REVOKE otherwise; SQL failures are logged and
	 * swallowed.
	 */
	private void logItemAssigment(int itemId, int userId, int empId, boolean actionType) {
		String opType = actionType ? "ASSIGN" : "REVOKE";

		Date curDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDateStr = sdf.format(curDate);

		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			String sQuery = "INSERT INTO MISC_ITEMSASSLOG (DATETIME,ITEMID,EMPID,USERID,OPTYPE) VALUES ('"
					+ currentDateStr + "'," + itemId + "," + empId + "," + userId
					+ ",'" + opType + "')";
			xSqlConnection.update(sQuery);
		} catch (SQLException xE) {
			Common.logException(xE);
			xE.printStackTrace();
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	/**
	 * Rebuilds itemList for curEmp, which must be non-null. It finds the item department by name,
	 * loads its available child records, keeps those whose owner side parameter parses to
	 * curEmp.id, and reads each one's assignment time. It returns with an empty list if the
	 * department is missing or either side parameter is unknown, reporting each missing parameter
	 * through Common.errorNoOwner.
	 */
	private void updateItemList() {
		itemList.clear();
		int depItemId = -1;
		SqlConnection xSqlConnection = SqlPool.alloc();
		try {
			String sQuery = "SELECT ID FROM PERSONAL WHERE NAME='" + ITEM_DEP_NAME + "' AND STATUS='AVAILABLE' AND TYPE='DEP'";
			ResultSet xRes = xSqlConnection.query(sQuery);
			// Only the first matching department row is used.
			if (xRes.next() == false) return;
			depItemId = xRes.getInt("ID");

			int ownerSideParamIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, ITEM_OWNER_SIDE_PARAM_NAME);
			int timeSideParamIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, ITEM_TIME_SIDE_PARAM_NAME);
			if (ownerSideParamIdx == -1) Common.errorNoOwner(Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound") + " " + ITEM_OWNER_SIDE_PARAM_NAME);
			if (timeSideParamIdx == -1) Common.errorNoOwner(Common.getStr("Misc.ItemAssigmentTab.SideParamNotFound") + " " + ITEM_TIME_SIDE_PARAM_NAME);
			if (ownerSideParamIdx < 0 || timeSideParamIdx < 0) return;

			ArrayList<Item> allItems = new ArrayList<>();
			sQuery = "SELECT ID,NAME FROM PERSONAL WHERE PARENT_ID=" + depItemId + " AND STATUS='AVAILABLE'";
			xRes = xSqlConnection.query(sQuery);
			while (xRes.next()) {
				allItems.add(new Item());
				allItems.get(allItems.size() - 1).id = xRes.getInt("ID");
				allItems.get(allItems.size() - 1).name = xRes.getString("NAME");
			}

			// Each item costs one side-parameter query for its owner, plus one more for its time
			// when curEmp owns it.
			for (Item item: allItems) {
				String ownerIdStr = SideParamTypesHolder.get().getSideparamValue(xSqlConnection,
						SideParamType.TableId.PERSONAL, item.id, ownerSideParamIdx);
				int ownerId = -1;
				try {
					if (ownerIdStr != null) ownerId = Integer.parseInt(ownerIdStr);
				} catch (Exception ex) {ownerId = -1;}
				if (ownerId != curEmp.id) continue;

				itemList.add(new Item());
				String dateStr = SideParamTypesHolder.get().getSideparamValue(xSqlConnection,
						SideParamType.TableId.PERSONAL, item.id, timeSideParamIdx);
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

				itemList.get(itemList.size() - 1).name = item.name;
				itemList.get(itemList.size() - 1).ownerId = ownerId;
				// An unparsable time leaves the date null, so the row shows a blank time and sorts
				// last.
				try {
					if (dateStr != null) itemList.get(itemList.size() - 1).assigmentDataTime = format.parse(dateStr);
				} catch (ParseException ex) {
					Common.logException(ex);
					ex.printStackTrace();
				}
			}

			// Oldest assignments come first; items without a time go last.
			Collections.sort(itemList, Comparator.comparing((Item xItem) -> xItem.assigmentDataTime,
					Comparator.nullsLast(Comparator.naturalOrder())));

		} catch (SQLException xE) {
			Common.logException(xE);
			xE.printStackTrace();
			return;
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	/**
	 * Returns to the invitation view, forgets the employee and stops the timer; does nothing if
	 * already closed. Shared by the close button, tab focus loss and the inactivity timer.
	 */
	private void onCloseButtonClick() {
		if (isInfoPanelActive == false) return;
		infoPanel.setVisible(false);
		mainPanel.setVisible(true);
		isInfoPanelActive = false;
		curEmp = null;

		activityTimer.stop();
	}

	private void onTimer() {
		onCloseButtonClick();
	}

	/**
	 * Returns the names of available items whose stored owner text equals empId exactly, joined
	 * with commas. For example, empId 42 with item A owned by "42" and item B owned by "7" gives
	 * "A". A non-positive id, a missing department or owner parameter, or any exception gives an
	 * empty string. Unlike updateItemList, it counts only child records of type EMP, decodes names
	 * from bytes and reads all owners in one call.
	 */
	public static String getOwnedVarValue(int empId) {
		if (empId <= 0 ) return "";
		try {
			ResultSet sqlRes = SqlConnection.staticQuery("SELECT ID FROM PERSONAL WHERE NAME='"
					+ ITEM_DEP_NAME + "' AND STATUS='AVAILABLE' AND TYPE='DEP'");
			if (sqlRes.next() == false) return "";
			int depId = sqlRes.getInt("ID");

			Map<Integer, String> itemIdToName = new HashMap<>();
			sqlRes = SqlConnection.staticQuery("SELECT ID,NAME FROM PERSONAL WHERE PARENT_ID=" + depId + " AND STATUS='AVAILABLE' AND TYPE='EMP'");
			while (sqlRes.next()) itemIdToName.put(sqlRes.getInt("ID"), Common.bytesToStr(sqlRes.getBytes("NAME")));

			int ownerSideParamIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, ITEM_OWNER_SIDE_PARAM_NAME);
			if (ownerSideParamIdx < 0) return "";

			// Maps each record id to its stored owner text, which is compared as a string, so a
			// value such as "042" would not match 42.
			Map<Integer, String> empToOwner = SideParamTypesHolder.get().getSideparamValueForAllEmp(ownerSideParamIdx);

			String empIdStr = Integer.toString(empId);
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<Integer, String> empToOwnerEntry: empToOwner.entrySet()) {
				int itemId = empToOwnerEntry.getKey();
				String itemOwner = empToOwnerEntry.getValue();
				if (!empIdStr.equals(itemOwner)) continue;
				String itemName = itemIdToName.get(itemId);
				// Records with an owner that are outside the item department, or not of type EMP,
				// are skipped here; name order follows the map's iteration order.
				if (itemName == null) continue;
				if (sb.length() > 0) sb.append(", ");
				sb.append(itemName);
			}

			return sb.toString();
		} catch (Exception e) {
			Common.logException(e);
			e.printStackTrace();
			return "";
		}
	}

}
