/*
 * Shows OD items in a filtered table where each row groups per-employee items with the same dates,
 * number and type, through the row's empIdsAndODIds map from employee id to item id. Filter
 * widgets set beginTime, endTime and related settings. updateTable pushes them into
 * ODItemTableDataModel, reloads the model behind a wait dialog, then reselects rows matching the
 * ids in selectedODItems. Selecting rows fills ODItemEditPanel, whose notifier sets modified; that
 * flag enables Apply and Cancel and makes askToSaveModification prompt before selection, filter or
 * add actions. saveToDb validates, offers to widen filters through correctingFilter, then writes
 * through UpdateODItemDB and reloads.
 */
package com.zennenia.tc.odtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.od.AddOrEditOdItemDialog;
import com.zennenia.tc.od.ODItem;
import com.zennenia.tc.od.ODItemEditPanel;
import com.zennenia.tc.od.ODItemTableColumnModel;
import com.zennenia.tc.od.ODItemTableDataModel;
import com.zennenia.tc.od.ODItemsManager;
import com.zennenia.tc.od.ODType;
import com.zennenia.tc.od.ODTypesManager;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.EmpsChoosePanel;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.WaitDialogWithPicture;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The tab is its own panel, so getTabPanel returns this instance.
 */
public class ODTab extends MainWindowTab {
	public static String ICON_NAME = "icon-tab-od.png";
	public static String ICON_TEXT = Common.getStr("ODTab.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("ODTab.Title");

	private final ToolButton addOdItem, deleteOdItem;
	private final JPanel filterPanel;

	private final SpnxDatePicker beginFilteredDate, endFilteredDate;
	private final JCheckBox filteredByEmp;
	private final EmpsChoosePanel employeesNamePanel;
	private final JTextField numOrTypeOrCodeField;
	private final JButton applyFilter;

	private final JTable odItemTable;
	private final ODItemTableDataModel dataModel;
	private final JPanel editPanel;
	private final ODItemEditPanel itemEditPanel;
	private final JButton applyButton, cancelButton;

	/**
	 * The default window starts 1209600000 ms (14 days) before the truncated current date.
	 */
	private Date beginTime = new Date(Common.truncDate(new Date()).getTime() - 1209600000L);
	/**
	 * 2505599000 ms is 29 days minus one second, so the default end is 23:59:59 on the fourteenth
	 * day after the truncated current date.
	 */
	private Date endTime = new Date(beginTime.getTime() + 2505599000L);
	/**
	 * Employee ids handed to the data model's employee filter. Only updateTable assigns it, so it
	 * keeps its last value when neither of its branches applies. correctingFilter reads it too.
	 */
	private Set<Integer> empsSet;

	/**
	 * modified is set by the edit panel notifier and cleared by saving, cancelling, declining the
	 * save prompt, deleting or leaving the tab. suppressAskToSaveModification is set while
	 * askToSaveModification restores a selection itself, so that onSelectionChange does not prompt
	 * again.
	 */
	private boolean modified = false, suppressAskToSaveModification = false;
	/**
	 * Item ids used to restore the selection after a reload. One id per row is enough, because
	 * selectRowsByODItemsInTable matches a whole row by that item's dates, number and type.
	 */
	private final Set<Integer> selectedODItems = new HashSet<>();
	/**
	 * Table row indices captured by the last onSelectionChange. saveToDb and UpdateODItemDB use
	 * them to decide between single-row and multi-row editing.
	 */
	private final Set<Integer> selectedRows = new HashSet<>();

	@Override
	public JPanel getTabPanel() {
		return this;
	}

	@Override
	public void onFocusGet() {
		// An inverted filter range is replaced, through the pickers, by a window from 14 days
		// before to 14 days after the current moment.
		if (beginTime.after(endTime)) {
			beginFilteredDate.setSelectedDate(new Date(new Date().getTime() - 1209600000L));
			endFilteredDate.setSelectedDate(new Date(new Date().getTime() + 1209600000L));
		}
		// Restores the comma-separated id list written by onFocusLost. The old set is cleared
		// first, so a malformed entry is logged and leaves only the ids parsed before it.
		String selection = Session.getParam("ODTab.Selection");
		if (selection != null && !selection.isEmpty()) {
			try {
				String[] selectionArray = selection.split(",");
				selectedODItems.clear();
				for (String selectionElement : selectionArray)
					selectedODItems.add(Integer.parseInt(selectionElement));
			} catch (Exception e) {
				Common.logException(e);
			}
		}
		updateTable();
	}

	@Override
	public void onFocusLost() {
		// Leaving the tab clears the modified flag, so pending edits are not offered for saving
		// later.
		modified = false;
		// Saves one item id per selected row, the first value of the row's map, joined by commas,
		// e.g. "12,57".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < odItemTable.getSelectedRowCount(); i ++) {
			int rowId = odItemTable.getSelectedRows()[i];
			sb.append(dataModel.getRow(rowId).empIdsAndODIds.entrySet().iterator().next().getValue());
			if (i != odItemTable.getSelectedRowCount() - 1) sb.append(",");
		}
		String selection = sb.toString();
		Session.setParam("ODTab.Selection", selection);
	}

	@Override
	public boolean isTabDataModified() {
		return modified;
	}

	@Override
	public void discardChanges() {

	}

	public ODTab() {
		setLayout(new BorderLayout());

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.setPreferredSize(new Dimension(1000, 130));
		add(topPanel, BorderLayout.NORTH);

		JPanel buttonPanel = new JPanel(null);
		buttonPanel.setPreferredSize(new Dimension(105, 105));
		addOdItem = new ToolButton("add-item");
		addOdItem.setBounds(10, 5, 40, 40);
		addOdItem.setToolTipText(Common.getStr("ODTab.AddODItem"));
		addOdItem.addActionListener(e -> ODTab.this.onAddOdItemClick());
		// Adding needs the USER_T_OD_EDIT flag. Delete has no flag check here, because
		// onSelectionChange sets its state.
		addOdItem.setEnabled(ActiveUser.getFlag("USER_T_OD_EDIT"));

		deleteOdItem = new ToolButton("del-item");
		deleteOdItem.setBounds(55, 5, 40, 40);
		deleteOdItem.setToolTipText(Common.getStr("ODTab.DelODItem"));
		deleteOdItem.addActionListener(e -> ODTab.this.onDelOdItemClick());

		buttonPanel.add(addOdItem);
		buttonPanel.add(deleteOdItem);
		topPanel.add(BorderLayout.WEST, buttonPanel);

		filterPanel = new JPanel(null);
		filterPanel.setBorder(new TitledBorder(Common.getStr("ODTab.FilteredLabel")));
		filterPanel.setPreferredSize(new Dimension(1000, 125));
		topPanel.add(BorderLayout.CENTER, filterPanel);

		JLabel dateLabel = new JLabel(Common.getStr("ODTab.DateLabel"));
		dateLabel.setBounds(10, 20, 150, 20);
		filterPanel.add(dateLabel);

		JLabel fromDateLabel = new JLabel(Common.getStr("ODTab.FromDate"));
		fromDateLabel.setBounds(160, 20, 40, 20);
		filterPanel.add(fromDateLabel);

		beginFilteredDate = new SpnxDatePicker(true, false);
		beginFilteredDate.setBounds(200, 20, 150, 25);
		beginFilteredDate.setSelectedDate(beginTime);
		// Picker changes only copy the date into beginTime. The table is not reloaded until a
		// later updateTable call, such as the one behind the Apply filter button.
		beginFilteredDate.addPropertyChangeListener("value", evt -> onChangeBeginFilterDate());
		filterPanel.add(beginFilteredDate);

		JLabel tillDateLabel = new JLabel(Common.getStr("ODTab.TillDate"));
		tillDateLabel.setBounds(370, 20, 40, 20);
		filterPanel.add(tillDateLabel);

		endFilteredDate = new SpnxDatePicker(true, false);
		endFilteredDate.setBounds(410, 20, 150, 25);
		endFilteredDate.setSelectedDate(endTime);
		endFilteredDate.addPropertyChangeListener("value", evt -> onChangeEndFilterDate());
		filterPanel.add(endFilteredDate);

		filteredByEmp = new JCheckBox(Common.getStr("ODTab.FilteredByEmpLabel"));
		filteredByEmp.setBounds(10, 50, 150, 20);
		filteredByEmp.addActionListener(e -> onChangeStateFilterByEmp());
		filterPanel.add(filteredByEmp);

		employeesNamePanel = new EmpsChoosePanel();
		employeesNamePanel.setLocation(160, 50);
		// The employee chooser starts disabled and follows the filter-by-employee checkbox.
		employeesNamePanel.setEnabled(false);
		filterPanel.add(employeesNamePanel);

		JLabel numOrTypeOrCodeLabel = new JLabel(Common.getStr("ODTab.NumOrTypeOrCodeLabel"));
		numOrTypeOrCodeLabel.setBounds(10, 75, 150, 20);
		filterPanel.add(numOrTypeOrCodeLabel);

		numOrTypeOrCodeField = new TextFieldWithContextMenu();
		numOrTypeOrCodeField.setLocation(160, 75);
		filterPanel.add(numOrTypeOrCodeField);

		applyFilter = new JButton(Common.getStr("ODTab.ApplyFilter"));
		applyFilter.setSize(200, 20);
		applyFilter.addActionListener(e -> ODTab.this.onApplyFilterButtonClick());
		filterPanel.add(applyFilter);

		// The filter panel uses absolute positioning, so sizes are recomputed whenever the top
		// panel is resized. The chooser and text field take the filter panel width minus 170 (160
		// left offset plus a 10 margin), and the Apply filter button sits 210 px from the right
		// edge. For example, a width of 1000 gives 830-wide fields and the button at x=790.
		topPanel.addComponentListener(new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent e) {
				employeesNamePanel.setSize(filterPanel.getWidth() - 170, 20);
				numOrTypeOrCodeField.setSize(filterPanel.getWidth() - 170, 20);
				applyFilter.setLocation(filterPanel.getWidth() - 210, 100);
			}

			@Override
			public void componentMoved(ComponentEvent e) {

			}

			@Override
			public void componentShown(ComponentEvent e) {

			}

			@Override
			public void componentHidden(ComponentEvent e) {

			}
		});

		JPanel bottomPanel = new JPanel(new BorderLayout());
		add(BorderLayout.CENTER, bottomPanel);

		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder(new TitledBorder(Common.getStr("ODTab.TableTitle")));

		dataModel = new ODItemTableDataModel();
		ODItemTableColumnModel columnModel = new ODItemTableColumnModel();
		odItemTable = new JTable(dataModel, columnModel);
		dataModel.setIsOdTab(true);

		// Reacts only after the selection settles, so a drag across rows causes one prompt and one
		// panel refresh rather than one per step.
		odItemTable.getSelectionModel().addListSelectionListener(e -> {if (!e.getValueIsAdjusting()) ODTab.this.onSelectionChange();});

		JScrollPane scrollPane = new JScrollPane(odItemTable);
		tablePanel.add(BorderLayout.CENTER, scrollPane);
		bottomPanel.add(BorderLayout.CENTER, tablePanel);

		JPanel rightPanel = new JPanel(new BorderLayout());

		editPanel = new JPanel(null);
		editPanel.setBorder(new TitledBorder(Common.getStr("ODTab.EditPanelTitle")));
		editPanel.setVisible(false);
		itemEditPanel = new ODItemEditPanel(true);
		itemEditPanel.setLocation(5, 15);
		// Any change in the edit panel marks the tab modified and enables Apply and Cancel.
		itemEditPanel.addNotifierListener(() -> {
			modified = true;
			updateApplyAndCancelButtonState();
		});
		editPanel.add(itemEditPanel);
		// BorderLayout.EAST uses only the preferred width and stretches the height, so the -1
		// height does not matter.
		editPanel.setPreferredSize(new Dimension(370, -1));
		rightPanel.add(BorderLayout.CENTER, editPanel);
		rightPanel.setPreferredSize(new Dimension(370, -1));
		bottomPanel.add(BorderLayout.EAST, rightPanel);

		applyButton = new JButton(Common.getStr("ODTab.Apply"));
		applyButton.setSize(140, 30);
		applyButton.addActionListener(e -> ODTab.this.onApplyButtonClick());
		editPanel.add(applyButton);

		cancelButton = new JButton(Common.getStr("ODTab.Cancel"));
		cancelButton.setSize(140, 30);
		cancelButton.addActionListener(e -> ODTab.this.onCancelButtonClick());
		editPanel.add(cancelButton);

		// Any change notified by the type manager reloads the table.
		ODTypesManager.get().addNotifierListener(this::updateTable);
		// modified is still false here, so Apply and Cancel start disabled.
		updateApplyAndCancelButtonState();
	}

	private void onAddOdItemClick() {
		// Adding needs at least one OD type. Without one, an info message is shown and nothing
		// else happens.
		if (ODTypesManager.get().getODTypes().isEmpty()) {
			Common.info(this, Common.getStr("ODTab.ODTypesIsEmpty"));
			return;
		}
		// Pending edits are offered for saving first. If they remain modified because the save
		// failed validation, adding stops.
		askToSaveModification();
		if (modified) return;
		AddOrEditOdItemDialog itemDialog = new AddOrEditOdItemDialog(MainWindow.get(), Common.getStr("AddOrEditODItemDialog.Title.Add")); //Создание ED'a
		if (itemDialog.execute(true)) {                                                                            //Нажали OK и успешно.
			String number = itemDialog.getNumber();
			int typeId = itemDialog.getODType().getId();
			Date beginTime = itemDialog.getBeginTime();
			Date endTime = itemDialog.getEndTime();
			String desc = itemDialog.getDesc();
			Set<Integer> empIds = itemDialog.getEmpIds();
			Set<Integer> existsEmpIds = itemDialog.getEmpIds();
			// Offers to widen the filters so the new item stays visible. The result is ignored, so
			// adding goes ahead even if the user declines.
			correctingFilter(beginTime, endTime, itemDialog.getEmpIds(), number, itemDialog.getODType());
			// existsOD maps employee id to the id of an item that already matches these dates,
			// type, number and description. Those items are rewritten with the same values.
			Map<Integer, Integer> existsOD = ODItemsManager.get().getEmpIdsAndODIdsWithParam(beginTime, endTime, typeId, number, desc);
			ODItemsManager.get().updateSetODItems(new HashSet<>(existsOD.values()), beginTime, endTime, number, desc, typeId);
			// empIds drops the employees found in existsOD, and existsEmpIds is narrowed to the
			// employees found there.
			empIds.removeAll(existsOD.keySet());
			existsEmpIds.retainAll(existsOD.keySet());
			// When none of the chosen employees needs a new item, the selection moves to one of
			// the existing matching items.
			if (!existsEmpIds.isEmpty() && empIds.isEmpty()) {
				selectedODItems.clear();
				selectedODItems.add(existsOD.get(existsEmpIds.iterator().next()));
			}
			// Fewer than 1000 new items are inserted here on one pooled connection. Larger batches
			// go to the AddODItem progress dialog, and the table is refreshed when that window
			// closes.
			if (empIds.size() < 1000) {
				SqlConnection sqlConnection = null;
				try {
					sqlConnection = SqlPool.alloc();
					boolean odItemsWasAdding = false;
					for (Integer empId : empIds) {                                                //Заносим несуществующие ED в БД
						ODItem item = new ODItem();
						item.setEmpId(empId);
						item.setNumber(number);
						item.setTypeId(typeId);
						item.setBeginTime(beginTime);
						item.setEndTime(endTime);
						item.setDesc(desc);
						item.saveToDb(sqlConnection);
						odItemsWasAdding = true;
					}
					// Only the last auto id is kept. That is enough, because reselection finds the
					// whole row by the item's dates, number and type.
					if (odItemsWasAdding) {
						selectedODItems.clear();
						int id = sqlConnection.queryLastAutoId("ODITEMS");
						selectedODItems.add(id);
					}
					updateTable();

				}
				catch (SQLException e) {
					Common.logException(e);
					Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
				}
				finally {
					SqlPool.release(sqlConnection);
					sqlConnection = null;
				}
			} else {
				AddODItem addODItem = new AddODItem(empIds, number, typeId, beginTime, endTime, desc);
				addODItem.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						updateTable();
					}
				});
				addODItem.start();
			}
		}
	}

	/**
	 * Progress dialog that inserts one item per employee with the shared number, type, dates and
	 * description, then leaves the last inserted id as the selection.
	 */
	private class AddODItem extends ProgressDialog {
		private final Set<Integer> empIds;
		private final String number;
		private final int typeId;
		private final Date beginTime, endTime;
		private final String description;

		public AddODItem(Set<Integer> empIds, String number, int typeId, Date beginTime, Date endTime, String description) {
			super(MainWindow.get(), Common.getStr("ODTab.AddingNewODItems"));
			this.empIds = empIds;
			this.number = number;
			this.typeId = typeId;
			this.beginTime = beginTime;
			this.endTime = endTime;
			this.description = description;
		}

		@Override
		protected void progressProcess() {
			SqlConnection sqlConnection = null;
			try {
				sqlConnection = SqlPool.alloc();
				int count = 0;
				for (Integer empId : empIds) {
					// Progress is updated every 1000 inserts. For example, 2500 employees report
					// 0, 40 and 80 percent, then 100 after the loop.
					if (count % 1000 == 0)
						setProgressValue(100.0f * count / empIds.size());
					ODItem item = new ODItem();
					item.setEmpId(empId);
					item.setNumber(number);
					item.setTypeId(typeId);
					item.setBeginTime(beginTime);
					item.setEndTime(endTime);
					item.setDesc(description);
					item.saveToDb(sqlConnection);
					count++;
				}
				setProgressValue(100.0);
				selectedODItems.clear();
				int id = sqlConnection.queryLastAutoId("ODItems");
				selectedODItems.add(id);
			}
			catch (SQLException e) {
				Common.logException(e);
				Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			}
			finally {
				SqlPool.release(sqlConnection);
				sqlConnection = null;
			}

		}
	}

	/**
	 * Deletes every item id of every selected row, so each employee's item grouped in those rows
	 * is removed.
	 */
	private void onDelOdItemClick() {
		if (odItemTable.getSelectedRowCount() == 0) return;
		if (!Common.askConfirm(this, Common.getStr("ODTab.SureToDelete"))) return;
		// A confirmed delete discards pending edits.
		modified = false;
		// An inverted filter would make updateTable refuse to reload. The filter is therefore
		// reset to the field-initializer window, and the employee and text filters are cleared.
		if (beginTime.after(endTime)) {
			Common.info(this, Common.getStr("ODTab.FilterByDefault"));
			beginTime = new Date(Common.truncDate(new Date()).getTime() - 1209600000L);
			endTime = new Date(beginTime.getTime() + 2505599000L);
			beginFilteredDate.setSelectedDate(beginTime);
			endFilteredDate.setSelectedDate(endTime);
			filteredByEmp.setSelected(false);
			numOrTypeOrCodeField.setText("");
		}
		Set<Integer> setODIdsForDelete = new HashSet<>();
		for (Integer selectedOd : odItemTable.getSelectedRows()) {
			setODIdsForDelete.addAll(dataModel.getRow(selectedOd).empIdsAndODIds.values());
		}
		ODItemsManager.get().deleteSetODItems(setODIdsForDelete);
		updateTable();
	}

	private void onSelectionChange() {
		// The prompt is skipped while askToSaveModification is restoring a selection itself.
		if (!suppressAskToSaveModification) askToSaveModification();
		// If edits are still pending after the prompt, the panel keeps showing them and the new
		// selection is not loaded.
		if (modified) return;
		selectedRows.clear();
		if (odItemTable.getSelectedRowCount() == 0) {
			editPanel.setVisible(false);
			deleteOdItem.setEnabled(false);
		} else if (odItemTable.getSelectedRowCount() == 1) {
			selectedRows.add(odItemTable.getSelectedRow());
			selectedODItems.clear();
			itemEditPanel.setSingle();
			ODItemTableDataModel.Row r = dataModel.getRow(odItemTable.getSelectedRow());
			selectedODItems.add(r.empIdsAndODIds.values().iterator().next());
			itemEditPanel.setEmpsId(new HashSet<>(r.empIdsAndODIds.keySet()));
			itemEditPanel.setNumber(r.number);
			itemEditPanel.setBeginTime(r.beginTime);
			itemEditPanel.setEndTime(r.endTime);
			itemEditPanel.setDesc(r.desc);
			itemEditPanel.setODType(ODTypesManager.get().getODTypeById(r.typeId));
			editPanel.setVisible(true);
			deleteOdItem.setEnabled(ActiveUser.getFlag("USER_T_OD_EDIT"));
			updateApplyAndCancelButtonState();
		} else if (odItemTable.getSelectedRowCount() > 1) {
			selectedODItems.clear();
			for (Integer i : odItemTable.getSelectedRows()) {
				selectedRows.add(i);
				ODItemTableDataModel.Row r = dataModel.getRow(i);
				selectedODItems.add(r.empIdsAndODIds.values().iterator().next());
			}
			itemEditPanel.setMult();
			itemEditPanel.setEmpsId(null);
			itemEditPanel.setNumber("");
			itemEditPanel.setDesc("");
			itemEditPanel.setODType(null);
			editPanel.setVisible(true);
			deleteOdItem.setEnabled(ActiveUser.getFlag("USER_T_OD_EDIT"));
			updateApplyAndCancelButtonState();
		}
	}

	/**
	 * Only stores the date. updateTable truncates it to whole days.
	 */
	private void onChangeBeginFilterDate() {
		beginTime = beginFilteredDate.getSelectedDate();
	}

	private void onChangeEndFilterDate() {
		endTime = endFilteredDate.getSelectedDate();
	}

	private void onChangeStateFilterByEmp() {
		employeesNamePanel.setEnabled(filteredByEmp.isSelected());
	}

	/**
	 * Captures the current selection as item ids so that it survives the reload.
	 */
	private void onApplyFilterButtonClick() {
		askToSaveModification();
		if (modified) return;
		selectedODItems.clear();
		for (Integer selectedOd : odItemTable.getSelectedRows())
			selectedODItems.add(dataModel.getRow(selectedOd).empIdsAndODIds.values().iterator().next());
		updateTable();
	}

	private void updateTable() {
		// Equal dates are accepted. An inverted range only shows an error and leaves the table as
		// it is.
		if (beginTime.before(endTime) || beginTime.equals(endTime)) {
			// Widens the range to whole days. The end becomes truncDate(end) plus 86399000 ms,
			// which is one day minus one second.
			beginTime = Common.truncDate(beginTime);
			endTime = new Date(Common.truncDate(endTime).getTime() + 24 * 60 * 60 * 1000 - 1000);
			dataModel.setDateFilter(beginTime, endTime);
			// The employee filter comes from the chooser when its checkbox is on. Otherwise, users
			// with a department restriction are limited to their permitted employees, and in all
			// other cases the filter is switched off, although empsSet is still passed.
			if (filteredByEmp.isSelected()) {
				empsSet = employeesNamePanel.getSet();
				dataModel.setActiveFilter(true);
			} else if (ActiveUser.getUser().isDepRestriction()) {
				empsSet = EmpSetTools.getAllEmpIdsWithDepRestriction();
				dataModel.setActiveFilter(true);
			} else dataModel.setActiveFilter(false);
			dataModel.setEmpFilter(empsSet);
			dataModel.setNumOrTypeOrCode(numOrTypeOrCodeField.getText());
			// Reloads the items behind a wait dialog, notifies the table, restores the rows held
			// in selectedODItems and rebuilds the edit panel from that selection.
			UpdateTableODItems updateTableODItems = new UpdateTableODItems();
			updateTableODItems.start();
			dataModel.fireTableDataChanged();
			selectRowsByODItemsInTable();
			onSelectionChange();
		} else Common.info(this, Common.getStr("ODTab.ErrorDate"));
	}

	/**
	 * Wait dialog whose work step reloads the model's items, using the filters set on the model
	 * before start.
	 */
	private class UpdateTableODItems extends WaitDialogWithPicture {
		public UpdateTableODItems() {
			super(MainWindow.get(), Common.getStr("WaitDialog.Title"));
			setText(Common.getStr("WaitDialog.DefaultText"));
		}
		@Override
		protected void progressProcess() {
			dataModel.setOdItems();
		}
	}

	/**
	 * Places both buttons 30 px below the edit panel's current height. They are enabled only while
	 * there are unsaved edits.
	 */
	private void updateApplyAndCancelButtonState()  {
		applyButton.setLocation(65, itemEditPanel.getHeight() + 30);
		cancelButton.setLocation(215, itemEditPanel.getHeight() + 30);
		applyButton.setEnabled(modified);
		cancelButton.setEnabled(modified);
	}

	private void onApplyButtonClick() {
		// When validation fails, the edits and the button states are left in place.
		if (!saveToDb()) return;
		updateApplyAndCancelButtonState();
	}

	private void onCancelButtonClick() {
		// Cancel clears the flag first, so onSelectionChange reloads the panel from the selected
		// rows instead of returning early.
		modified = false;
		onSelectionChange();
		updateApplyAndCancelButtonState();
	}

	/**
	 * Writes the edit panel back to the database. Each target employee ends up with one item for
	 * the new values: existing matches from other rows are deleted, row items are updated and new
	 * employees get new items.
	 */
	private class UpdateODItemDB extends WaitDialogWithPicture {
		public UpdateODItemDB() {
			super(MainWindow.get(), Common.getStr("WaitDialog.Title"));
			setText(Common.getStr("WaitDialog.DefaultText"));
		}

		@Override
		protected void progressProcess() {
			SqlConnection sqlConnection = null;
			try {
				sqlConnection = SqlPool.alloc();
				// Single-row example: row {5:100, 6:101}, panel employees {6, 7}, existsOD
				// {7:200}. Item 200 is deleted because it is not in this row, 100 is deleted
				// because employee 5 was removed, 101 is updated and a new item is inserted for 7.
				if (selectedRows.size() == 1) {
					for (Integer selectedOd : selectedRows) {
						ODItemTableDataModel.Row row = dataModel.getRow(selectedOd);
						Map<Integer, Integer> existsOD = ODItemsManager.get().getEmpIdsAndODIdsWithParam(itemEditPanel.getBeginTime(), itemEditPanel.getEndTime(), itemEditPanel.getODType().getId(), itemEditPanel.getNumber(), itemEditPanel.getDesc());
						ODItemsManager.get().updateSetODItems(new HashSet<>(existsOD.values()), itemEditPanel.getBeginTime(), itemEditPanel.getEndTime(), itemEditPanel.getNumber(), itemEditPanel.getDesc(), itemEditPanel.getODType().getId());
						Set<Integer> setExistsEmpIdsFromBD = new HashSet<>(existsOD.keySet());
						Set<Integer> setODIdsForUpdate = new HashSet<>();
						Set<Integer> setODIdsForDelete = new HashSet<>();
						Set<Integer> setEmpIdsFromRow = new HashSet<>(row.empIdsAndODIds.keySet());
						Set<Integer> setEmpIdsFromItemEditPanel = itemEditPanel.getEmpsId();
						setEmpIdsFromRow.removeAll(setEmpIdsFromItemEditPanel);
						setExistsEmpIdsFromBD.retainAll(itemEditPanel.getEmpsId());
						// For each panel employee who already has a matching item outside this
						// row, that item is deleted.
						for (Integer empId : setExistsEmpIdsFromBD)
							if (!row.empIdsAndODIds.containsValue(existsOD.get(empId))) setODIdsForDelete.add(existsOD.get(empId));
						for (Integer i1 : setEmpIdsFromRow) setODIdsForDelete.add(row.empIdsAndODIds.get(i1));
						ODItemsManager.get().deleteSetODItems(setODIdsForDelete);
						boolean wasAddingItemsToDB = false;
						for (Integer empId : setEmpIdsFromItemEditPanel) {
							if (row.empIdsAndODIds.containsKey(empId)) setODIdsForUpdate.add(row.empIdsAndODIds.get(empId));
							else {
								ODItem item = new ODItem();
								item.setEmpId(empId);
								item.setBeginTime(itemEditPanel.getBeginTime());
								item.setEndTime(itemEditPanel.getEndTime());
								item.setNumber(itemEditPanel.getNumber());
								item.setDesc(itemEditPanel.getDesc());
								item.setTypeId(itemEditPanel.getODType().getId());
								item.saveToDb(sqlConnection);
								wasAddingItemsToDB = true;
							}
						}
						// The selection becomes the last inserted id plus one updated id, so the
						// reload reselects this row.
						selectedODItems.clear();
						if (wasAddingItemsToDB) selectedODItems.add(sqlConnection.queryLastAutoId("ODITEMS"));
						if (!setODIdsForUpdate.isEmpty()) selectedODItems.add(setODIdsForUpdate.iterator().next());
						ODItemsManager.get().updateSetODItems(setODIdsForUpdate, itemEditPanel.getBeginTime(), itemEditPanel.getEndTime(), itemEditPanel.getNumber(), itemEditPanel.getDesc(), itemEditPanel.getODType().getId());
					}
				} else if (selectedRows.size() > 1) {
					selectedODItems.clear();
					for (Integer rowId : selectedRows) {
						ODItemTableDataModel.Row row = dataModel.getRow(rowId);
						Map<Integer, Integer> existsOD = ODItemsManager.get().getEmpIdsAndODIdsWithParam(itemEditPanel.isChangedBeginTime() ? itemEditPanel.getBeginTime() : row.beginTime, itemEditPanel.isChangedEndTime() ? itemEditPanel.getEndTime() : row.endTime, itemEditPanel.getODType() != null ? itemEditPanel.getODType().getId() : row.typeId, itemEditPanel.getNumber().isEmpty() ? row.number : itemEditPanel.getNumber(), itemEditPanel.getDesc().isEmpty() ? row.desc : itemEditPanel.getDesc());
						ODItemsManager.get().updateSetODItems(new HashSet<>(existsOD.values()), itemEditPanel.isChangedBeginTime() ? itemEditPanel.getBeginTime() : row.beginTime, itemEditPanel.isChangedEndTime() ? itemEditPanel.getEndTime() : row.endTime, itemEditPanel.getNumber().isEmpty() ? row.number : itemEditPanel.getNumber(), itemEditPanel.getDesc().isEmpty() ? row.desc : itemEditPanel.getDesc(), itemEditPanel.getODType() != null ? itemEditPanel.getODType().getId() : row.typeId);
						Set<Integer> setExistsEmpIdsFromBD = new HashSet<>(existsOD.keySet());
						Set<Integer> setODIdsForUpdate = new HashSet<>();
						Set<Integer> setODIdsForDelete = new HashSet<>();
						Set<Integer> setEmpIdsFromRow = new HashSet<>(row.empIdsAndODIds.keySet());
						Set<Integer> setEmpIdsFromItemEditPanel = itemEditPanel.getEmpsId();
						// A non-empty panel employee set replaces each row's employees. Employees
						// missing from it lose their items in that row.
						if (setEmpIdsFromItemEditPanel != null && !setEmpIdsFromItemEditPanel.isEmpty()) {
							setEmpIdsFromRow.removeAll(setEmpIdsFromItemEditPanel);
							for (Integer i : setEmpIdsFromRow) setODIdsForDelete.add(row.empIdsAndODIds.get(i));
						}
						// Duplicates are looked for among the panel's employees when given,
						// otherwise among the row's own employees.
						setExistsEmpIdsFromBD.retainAll(itemEditPanel.getEmpsId() != null && setEmpIdsFromItemEditPanel != null && !setEmpIdsFromItemEditPanel.isEmpty() ? itemEditPanel.getEmpsId() : row.empIdsAndODIds.keySet());
						for (Integer empId : setExistsEmpIdsFromBD)
							if (!row.empIdsAndODIds.containsValue(existsOD.get(empId))) setODIdsForDelete.add(existsOD.get(empId));
						ODItemsManager.get().deleteSetODItems(setODIdsForDelete);
						boolean wasAddingItemsToDB = false;
						if (setEmpIdsFromItemEditPanel != null && !setEmpIdsFromItemEditPanel.isEmpty()) {
							for (Integer empId : setEmpIdsFromItemEditPanel) {
								if (row.empIdsAndODIds.containsKey(empId))
									setODIdsForUpdate.add(row.empIdsAndODIds.get(empId));
								else {
									ODItem item = new ODItem();
									item.setEmpId(empId);
									item.setBeginTime(itemEditPanel.isChangedBeginTime() ? itemEditPanel.getBeginTime() : row.beginTime);
									item.setEndTime(itemEditPanel.isChangedEndTime() ? itemEditPanel.getEndTime() : row.endTime);
									item.setNumber(itemEditPanel.getNumber().isEmpty() ? row.number : itemEditPanel.getNumber());
									item.setDesc(itemEditPanel.getDesc().isEmpty() ? row.desc : itemEditPanel.getDesc());
									item.setTypeId(itemEditPanel.getODType() != null ? itemEditPanel.getODType().getId() : row.typeId);
									item.saveToDb(sqlConnection);
									wasAddingItemsToDB = true;
								}
							}
							if (wasAddingItemsToDB) selectedODItems.add(sqlConnection.queryLastAutoId("ODITEMS"));
						} else for (Integer empId : setEmpIdsFromRow) setODIdsForUpdate.add(row.empIdsAndODIds.get(empId));
						if (!setODIdsForUpdate.isEmpty()) selectedODItems.add(setODIdsForUpdate.iterator().next());
						ODItemsManager.get().updateSetODItems(setODIdsForUpdate, itemEditPanel.isChangedBeginTime() ? itemEditPanel.getBeginTime() : row.beginTime, itemEditPanel.isChangedEndTime() ? itemEditPanel.getEndTime() : row.endTime, itemEditPanel.getNumber().isEmpty() ? row.number : itemEditPanel.getNumber(), itemEditPanel.getDesc().isEmpty() ? row.desc : itemEditPanel.getDesc(), itemEditPanel.getODType() != null ? itemEditPanel.getODType().getId() : row.typeId);
					}
				}
			}
			catch (SQLException e) {
				Common.logException(e);
				Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			}
			finally {
				SqlPool.release(sqlConnection);
				sqlConnection = null;
			}
		}
	}

	private boolean saveToDb() {
		if (itemEditPanel.getBeginTime() == null) {
			Common.info(this, Common.getStr("ODTab.ErrorIncorrectBeginTime"));
			return false;
		}
		if (itemEditPanel.getEndTime() == null) {
			Common.info(this, Common.getStr("ODTab.ErrorIncorrectEndTime"));
			return false;
		}
		// A single row needs at least one employee. With several rows, an empty set means each row
		// keeps its own employees.
		if ((itemEditPanel.getEmpsId() == null || itemEditPanel.getEmpsId().isEmpty()) && selectedRows.size() == 1) {
			Common.info(this, Common.getStr("ODTab.ErrorNotObj"));
			return false;
		}
		if (selectedRows.size() == 1) {
			if (itemEditPanel.getBeginTime().after(itemEditPanel.getEndTime())) {
				Common.info(this, Common.getStr("ODTab.ErrorDate"));
				return false;
			}
		} else if (selectedRows.size() > 1)
			for (Integer selectedRow : selectedRows) {
				ODItemTableDataModel.Row row = dataModel.getRow(selectedRow);
				if ((itemEditPanel.isChangedBeginTime() && !itemEditPanel.isChangedEndTime() && itemEditPanel.getBeginTime().after(row.endTime))
						|| (itemEditPanel.isChangedEndTime() && !itemEditPanel.isChangedBeginTime() && itemEditPanel.getEndTime().before(row.beginTime))
						|| (itemEditPanel.isChangedBeginTime() && itemEditPanel.isChangedEndTime() && itemEditPanel.getBeginTime().after(itemEditPanel.getEndTime()))) {
					Common.info(this, Common.getStr("ODTab.ErrorDate"));
					return false;
				}
			}
		// Filter correction runs once for a single row. For several rows it runs per row until the
		// user declines.
		if (selectedRows.size() == 1)
			correctingFilter(itemEditPanel.getBeginTime(), itemEditPanel.getEndTime(), itemEditPanel.getEmpsId(), itemEditPanel.getNumber(), itemEditPanel.getODType());
		else if (selectedRows.size() > 1)
			for (Integer selectedRow : odItemTable.getSelectedRows()) {
				ODItemTableDataModel.Row row = dataModel.getRow(selectedRow);
				if (!correctingFilter(itemEditPanel.isChangedBeginTime() ? itemEditPanel.getBeginTime() : row.beginTime,
						itemEditPanel.isChangedEndTime() ? itemEditPanel.getEndTime() : row.endTime,
						itemEditPanel.getEmpsId() != null && !itemEditPanel.getEmpsId().isEmpty() ? itemEditPanel.getEmpsId() : row.empIdsAndODIds.keySet(),
						itemEditPanel.getNumber().isEmpty() ? row.number : itemEditPanel.getNumber(), itemEditPanel.getODType() == null ? ODTypesManager.get().getODTypeById(row.typeId) : itemEditPanel.getODType())) break;
			}
		// Starts the database write, then clears the modified flag and reloads the table.
		UpdateODItemDB updODItemsDB = new UpdateODItemDB();
		updODItemsDB.start();
		modified = false;
		updateTable();
		return true;
	}

	/**
	 * Checks whether an item with the given values would be hidden by the current filters, and if
	 * so asks to widen them. It returns false only when the user declines.
	 */
	private boolean correctingFilter(Date beginTime, Date endTime, Set<Integer> empSet, String number, ODType type) {
		boolean correctingDateFilter = false, correctingEmpFilter = true, correctingStrFilter = false;
		// With an inverted filter range, the pickers are moved to the item's own dates.
		if (this.beginTime.after(this.endTime)) {
			Common.info(this, Common.getStr("ODTab.CorrectingErrorDate"));
			beginFilteredDate.setSelectedDate(beginTime);
			endFilteredDate.setSelectedDate(endTime);
		}
		// The date filter needs correcting when the item's range does not overlap the filter
		// range.
		if (this.beginTime.after(endTime)) correctingDateFilter = true;
		if (this.endTime.before(beginTime)) correctingDateFilter = true;
		// The employee filter needs correcting only when it is active and shares no employee with
		// the item. The loop runs over the smaller of the two sets.
		if (filteredByEmp.isSelected() && empsSet != null && !empsSet.isEmpty()){
			if (empsSet.size() <= empSet.size())
				for (Integer empId : empsSet) {
					if (empSet.contains(empId)) {
						correctingEmpFilter = false;
						break;
					}
				} else
				for (Integer empId : empSet) {
					if (empsSet.contains(empId)) {
						correctingEmpFilter = false;
						break;
					}
				}
		} else correctingEmpFilter = false;
		// The text filter needs correcting when it is non-empty and contains none of the number,
		// type code or type name. An empty number makes contains(number) true for any text, and
		// the final clause then flags correction anyway.
		String str = numOrTypeOrCodeField.getText();
		if (!str.isEmpty() && ((!str.contains(number) && !str.contains(type.getCode()) && !str.contains(type.getName())) || number.isEmpty()))
			correctingStrFilter = true;
		if (correctingDateFilter || correctingEmpFilter || correctingStrFilter) {
			// On consent, only the date boundary that excludes the item is moved, and the employee
			// and text filters are cleared.
			if (Common.askConfirm(this, Common.getStr("ODTab.AskCorrectingFilter"))) {
				if (this.beginTime.after(endTime)) beginFilteredDate.setSelectedDate(endTime);
				if (this.endTime.before(beginTime)) endFilteredDate.setSelectedDate(beginTime);
				filteredByEmp.setSelected(false);
				numOrTypeOrCodeField.setText("");
				return true;
			} else return false;
		}
		return true;
	}

	private void askToSaveModification() {
		if (!modified) return;
		// Declining discards the pending-edit state without saving.
		if (!Common.askConfirm(this, Common.getStr("ODTab.SaveChanges"), Common.getStr("ODTab.CurrentItemModified"))) {
			modified = false;
			return;
		}
		// Row ids are captured before saveToDb, because saveToDb reloads the table.
		Set<Integer> selectedIdItems = new HashSet<>();
		for (Integer selectedOd : odItemTable.getSelectedRows())
			selectedIdItems.add(dataModel.getRow(selectedOd).empIdsAndODIds.values().iterator().next());
		modified = !saveToDb();
		// After a failed save, the previous rows are reselected with the prompt suppressed, so the
		// user stays on the rows being edited.
		if (modified) {
			suppressAskToSaveModification = true;
			odItemTable.clearSelection();
			for (Integer selectedRow : selectedRows) odItemTable.getSelectionModel().addSelectionInterval(selectedRow, selectedRow);
			suppressAskToSaveModification = false;
		} else {
			selectedODItems.clear();
			selectedODItems.addAll(selectedIdItems);
			selectRowsByODItemsInTable();
		}
	}

	private void selectRowsByODItemsInTable() {
		// Works on a copy, so removing matched ids does not change the field.
		Set<Integer> selectedODItems = new HashSet<>(this.selectedODItems);
		odItemTable.getSelectionModel().clearSelection();
		for (int i = 0; i < dataModel.getRowCount(); i ++) {
			boolean f = false;
			for (Integer selectedOdId : selectedODItems) {
				ODItem item = ODItemsManager.get().getODItemById(selectedOdId);
				// A row is selected when any remaining id refers to an item with the same begin,
				// end, number and type; the description is not compared. All of that row's ids are
				// then removed, so they select no other row.
				if (item != null && dataModel.getRow(i).beginTime.equals(item.getBeginTime()) && dataModel.getRow(i).endTime.equals(item.getEndTime()) && dataModel.getRow(i).number.equals(item.getNumber()) && dataModel.getRow(i).typeId == item.getTypeId()) {
					odItemTable.getSelectionModel().addSelectionInterval(i, i);
					f = true;
					break;
				}
			}
			if (f) selectedODItems.removeAll(dataModel.getRow(i).empIdsAndODIds.values());
		}
	}
}
