/*
 * Shows and edits the OD records of a set of employees in a Swing table, filtered by a date range
 * set with two date pickers. Adding, double-click editing and deleting rows only record pending
 * changes in three collections: adding rows under negative keys, updated rows, and deleted ids.
 * applyChanges then starts ApplyChanges, which writes all pending changes in one SyncTransaction
 * and clears them. applyChanges also reloads the table through onRefreshButtonClick. Add and
 * delete apply at once, while edits stay pending until onApplyClick, a save confirmed on refresh,
 * or discardChanges. The caller supplies the employees through dbToPanelImpl or setODItems, and
 * canEditItem gates the controls by user rights.
 */
package com.zennenia.tc.od;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.personaltab.AbstractLazyEditor;
import com.zennenia.tc.personaltab.MainPersonalTree;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.WaitDialogWithPicture;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import lombok.Setter;

import org.jspecify.annotations.NonNull;

public class EmpODEditor extends AbstractLazyEditor {
  public static final String LOCALE_ADD = "EmpODEditor.AddButton";
  public static final String LOCALE_DELETE = "EmpODEditor.DelButton";

  private ToolButton addButton;

  private ToolButton delButton;

  private JLabel fromLabel;
  private SpnxDatePicker beginTimeFilter;
  /**
   * Default filter start: today's truncated date minus 14 Common.DAY spans.
   */
  private Date beginTime = new Date(Common.truncDate(new Date()).getTime() - Common.DAY * 14);

  private JLabel tillLabel;
  private SpnxDatePicker endTimeFilter;
  /**
   * Default filter end: 29 Common.DAY spans after beginTime, less 1000 ms, so it stays just short
   * of that boundary.
   */
  private Date endTime = new Date(beginTime.getTime() + Common.DAY * 29 - 1000L);

  private ToolButton refreshButton;

  /**
   * Employees whose OD items are loaded. Every new item is created for all of them.
   */
  private HashSet<Integer> empIds = new HashSet<Integer>();

  private JTable oDTable;
  private ODItemTableDataModel dataModel;
  private ODItemTableColumnModel columnModel;

  /**
   * Индекс добаляемого ОД, для поиска в Map - это отрицательное число.
   * При изменении в конце транзакции чистятся Map аддинга и апдейта.
   */
  private int addingODIdx = -1;

  /**
   * Map добавляемых ОД, ключом является внутренний отрицательный индекс ОД.
   */
  private HashMap<Integer, ODItemTableDataModel.Row> addingODitems = new HashMap<Integer, ODItemTableDataModel.Row>();

  /**
   * Множество изменяемых ОД (идентификатор которых >= 0).
   */
  private Vector<ODItemTableDataModel.Row> updatingODitems = new Vector<ODItemTableDataModel.Row>();

  /**
   * Множество удаляемых id-ов ОД.
   */
  private HashSet<Integer> deletingODitems = new HashSet<Integer>();

  /**
   * Set only by in-table edits. It makes the next refresh ask whether to save or discard.
   */
  private boolean modified = false;

  private boolean empColumnVisible = false;
  /**
   * Employee column taken out of the column model at construction and kept here so
   * setEmpColumnVisible can put it back.
   */
  private TableColumn empColumn = null;

  private final @NonNull AuditPoint auditPoint;

  /**
   * When null, updateControlsState skips the rights check and enables the controls.
   */
  @Setter private MainPersonalTree.SelectionKind selectionKind;

  public EmpODEditor(@NonNull AuditPoint oDAuditPoint) {
    this.auditPoint = Objects.requireNonNull(oDAuditPoint);

    setLayout(new BorderLayout());

    // START Add top panel with buttons.
    JPanel topPanel = new JPanel(null);
    topPanel.setPreferredSize(new Dimension(1000, 60));

    // START Add/Delete buttons
    addButton = new ToolButton("add-item");
    addButton.setToolTipText(Common.getStr(LOCALE_ADD));
    addButton.setBounds(5, 13, 40, 40);
    addButton.addActionListener(e -> onAddButtonClick());
    topPanel.add(addButton);

    delButton = new ToolButton("del-item");
    delButton.setToolTipText(Common.getStr(LOCALE_DELETE));
    delButton.setBounds(50, 13, 40, 40);
    delButton.addActionListener(e -> onDelButtonClick());
    topPanel.add(delButton);
    // END Add/Delete buttons

    // START Filter
    JPanel xFilteredPanel = new JPanel();
    xFilteredPanel.setLayout(null);
    xFilteredPanel.setBorder(new TitledBorder(Common.getStr("EmpODEditor.FilterTitle")));
    xFilteredPanel.setBounds(95, 5, 495, 50);
    topPanel.add(xFilteredPanel);

    fromLabel = new JLabel(Common.getStr("EmpODEditor.FromLabel"), SwingConstants.RIGHT);
    fromLabel.setBounds(10, 15, 40, 30);
    xFilteredPanel.add(fromLabel);

    beginTimeFilter = new SpnxDatePicker(true, false);
    beginTimeFilter.setSelectedDate(beginTime);
    beginTimeFilter.setBounds(60, 17, 150, 25);
    // Each picker change rewrites the matching field. The filter reads those fields, not the
    // pickers.
    beginTimeFilter.addPropertyChangeListener("value", e -> onChangeBeginTime());
    xFilteredPanel.add(beginTimeFilter);

    tillLabel = new JLabel(Common.getStr("EmpODEditor.TillLabel"), SwingConstants.RIGHT);
    tillLabel.setBounds(230, 15, 40, 30);
    xFilteredPanel.add(tillLabel);

    endTimeFilter = new SpnxDatePicker(true, false);
    endTimeFilter.setSelectedDate(endTime);
    endTimeFilter.setBounds(280, 17, 150, 25);
    endTimeFilter.addPropertyChangeListener("value", e -> onChangeEndTime());
    xFilteredPanel.add(endTimeFilter);

    refreshButton = new ToolButton("refresh");
    refreshButton.setBounds(457, 13, 30, 30);
    refreshButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onRefreshButtonClick();
      }
    });
    xFilteredPanel.add(refreshButton);
    // END Filter

    add(topPanel, BorderLayout.NORTH);
    // END Add top panel with buttons.

    // Create table.
    dataModel = new ODItemTableDataModel();
    dataModel.setIsOdTab(false);
    columnModel = new ODItemTableColumnModel();

    // The employee column starts hidden, so the table shows only one employee's view until
    // dbToPanelImpl reports a multiple selection.
    empColumn = columnModel.getColumn(0);
    columnModel.removeColumn(empColumn);

    oDTable = new JTable(dataModel, columnModel);
    oDTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        onSelectionChanged();
      }
    });
    oDTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Use double click to start editing the OD item.
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
          // Editing starts only when the double-clicked row is the single selected row. Otherwise
          // onEditODItem would open a different row.
          if (oDTable.getSelectedRowCount() == 1
              && oDTable.getSelectedRow() == oDTable.rowAtPoint(e.getPoint())) {
              onEditODItem();
          }
        }
      }
    });

    JScrollPane xScrollPane = new JScrollPane(oDTable);
    add(xScrollPane, BorderLayout.CENTER);
    // Sets the initial button state: with nothing selected, delete is disabled.
    onSelectionChanged();
  }

  /**
   * Copies the ids so later changes to the caller's set do not affect this editor. Then it reloads
   * the table.
   */
  public void setODItems(Set<Integer> empIds) {
    this.empIds = new HashSet<Integer>(empIds);

    // An inverted range is reset around the current time, 14 Common.DAY spans each way.
    if (beginTime.after(endTime)) {
      beginTimeFilter.setSelectedDate(new Date(new Date().getTime() - Common.DAY * 14));
      endTimeFilter.setSelectedDate(new Date(new Date().getTime() + Common.DAY * 14));
    }
    onRefreshButtonClick();
  }

  private void onAddButtonClick() {
    // Adding is refused while no OD types exist, since the dialog's chosen type supplies typeId,
    // code and name.
    if (ODTypesManager.get().getODTypes().isEmpty()) {
      Common.error(this, Common.getStr("ODTab.ODTypesIsEmpty"));
      return;
    }

    final AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_ADD, this.auditPoint);

    addOD(ap);
  }

  /**
   * Builds one pending row shared by all current employees and applies it straight away under the
   * given audit point.
   */
  private void addOD(AuditPoint ap) {
    AddOrEditOdItemDialog d = new AddOrEditOdItemDialog(MainWindow.get(), Common.getStr("AddOrEditODItemDialog.Title.Add"));
    d.setEmpIds(empIds);

    if (d.execute(false)) {
      // Create row object.
      ODItemTableDataModel.Row row = new ODItemTableDataModel.Row();

      // Every employee maps to the same negative key. deleteOD and onEditODItem rely on this to
      // tell a pending row from a stored one.
      for (Integer i : empIds) {
        row.empIdsAndODIds.put(i, addingODIdx);
      }

      row.beginTime = d.getBeginTime();
      row.endTime = d.getEndTime();
      row.number = d.getNumber();
      row.typeId = d.getODType().getId();
      row.typeCode = d.getODType().getCode();
      row.typeName = d.getODType().getName();
      row.desc = d.getDesc();

      // Add row object with negative index to adding map.
      addingODitems.put(addingODIdx, row);
      // Moves to the next free key: the first add uses -1, the next -2, and so on until the
      // collections are cleared.
      addingODIdx--;

      // Correct filter.
      correctingFilter(row.beginTime, row.endTime);

      // Apply changes.
      applyChanges(ap);
    }
  }

  private void onDelButtonClick() {
    if (!Common.askConfirm(MainWindow.get(), Common.getStr("PersonalTab.delete"), Common.getStr("PersonalTab.deleteTitle"))) {
      return;
    }

    final AuditPoint ap = AuditPoint.createNonNull(AuditPointType.BUTTON, LOCALE_DELETE, this.auditPoint);

    deleteOD(ap);
  }

  /**
   * Runs over all selected rows, queues their removal, then applies at once.
   */
  private void deleteOD(AuditPoint ap) {
    int[] selectedRows = oDTable.getSelectedRows();

    // Если индекс отрицательный --> удалить из добавляемых.
    for (int i : selectedRows) {
      Integer i1 = i;

      // The row's values are OD ids, one per employee. A negative value means the row is still
      // pending.
      for (Iterator it = dataModel.getRow(i1).empIdsAndODIds.values().iterator(); it.hasNext();) {
        int idx = (Integer) it.next();

        // All values of a pending row share one negative key, so removing it once and breaking
        // drops the whole row.
        if (idx < 0) {
          addingODitems.remove(idx);
          break;
        }

        // Drops queued updates for the same row, matched by an equal employee-to-id map. The index
        // steps back after a removal so the shifted next element is not skipped.
        for (int j = 0; j < updatingODitems.size(); j++) {
          if (updatingODitems.get(j).empIdsAndODIds.equals(dataModel.getRow(i1).empIdsAndODIds)) {
            updatingODitems.remove(j);
            j--;
          }
        }
        // Each stored id of the row is queued, so a row covering three employees queues three ids.
        deletingODitems.add(idx);
      }
    }

    applyChanges(ap);
  }

  private void onChangeBeginTime() {
    beginTime = Common.truncDate(beginTimeFilter.getSelectedDate());
  }

  private void onChangeEndTime() {
    // Stretches the end to the chosen day's start plus one Common.DAY less 1000 ms, so items on
    // that day still pass the filter.
    endTime = new Date(Common.truncDate(endTimeFilter.getSelectedDate()).getTime() + Common.DAY - 1000L);
  }

  /**
   * Reloads the table from the current filter. It refuses an inverted range and leaves the table
   * as it is.
   */
  private void onRefreshButtonClick() {
    // Check date filter.
    if (beginTime.after(endTime)) {
      Common.error(this, Common.getStr("ODTab.ErrorDate"));
      return;
    }

    // Check changes.
    if (modified) {
      // Both branches reset modified and call back into this method. The nested call therefore
      // reloads once without asking again, and this call then reloads a second time.
      if (Common.askConfirm(MainWindow.get(), Common.getStr("ODTab.SaveChanges"))) {
        applyChanges(auditPoint);
      } else {
        discardChanges();
      }
    }

    // Set filters
    dataModel.setActiveFilter(true);
    dataModel.setDateFilter(beginTime, endTime);
    dataModel.setEmpFilter(empIds);
    dataModel.setNumOrTypeOrCode("");

    // Load data using filters just appointed.
    dataModel.setODItemsSimple();

    // Redraws the table with the rows just loaded.
    dataModel.fireTableDataChanged();
  }

  private void onSelectionChanged() {
    updateControlsState();
  }

  /**
   * Edits the selected row in place. The change is only queued: it sets modified and notifies
   * listeners, leaving the save to a later apply.
   */
  private void onEditODItem() {
    AddOrEditOdItemDialog d = new AddOrEditOdItemDialog(MainWindow.get(), Common.getStr("AddOrEditODItemDialog.Title.Edit"));

    ODItemTableDataModel.Row row = dataModel.getRow(oDTable.getSelectedRow());

    d.setEmpIds(row.empIdsAndODIds.keySet());
    d.setNumber(row.number);
    d.setBeginTime(row.beginTime);
    d.setEndTime(row.endTime);
    d.setODType(ODTypesManager.get().getODTypeById(row.typeId));
    d.setDesc(row.desc);

    if (d.execute(false)) {
      row.number = d.getNumber();
      row.beginTime = d.getBeginTime();
      row.endTime = d.getEndTime();
      row.typeId = d.getODType().getId();
      row.typeName = d.getODType().getName();
      row.typeCode = d.getODType().getCode();
      row.desc = d.getDesc();

      // Any value shows whether the row is pending, since a pending row holds one negative key for
      // all employees.
      int idx = row.empIdsAndODIds.values().iterator().next();
      if (idx < 0) {
        // Re-puts the same row object under its key, so a pending add picks up the edit.
        addingODitems.put(idx, row);
      } else {
        updatingODitems.add(row);
      }
      correctingFilter(row.beginTime, row.endTime);

      dataModel.fireTableDataChanged();
      notifyNotifierListeners();
      modified = true;
    }
  }

  public void setEmpColumnVisible(boolean isVisible) {
    if (empColumnVisible == isVisible) {
      return;
    }
    empColumnVisible = isVisible;

    // TableColumnModel can only append, so all columns are removed and re-added after the employee
    // column to place it first. Each pass reads the first remaining column, so the loop ends when
    // the model is empty.
    if (isVisible) {
      Vector<TableColumn> xCols = new Vector<TableColumn>();
      while (columnModel.getColumns().hasMoreElements()) {
        xCols.add(columnModel.getColumns().nextElement());
        columnModel.removeColumn(xCols.get(xCols.size() - 1));
      }

      columnModel.addColumn(empColumn);
      for (TableColumn tc : xCols) {
        columnModel.addColumn(tc);
      }
    } else {
      columnModel.removeColumn(empColumn);
    }
    // Repaints the table so the changed column set shows.
    oDTable.updateUI();
  }

  public void onApplyClick() {
    applyChanges(auditPoint);
  }

  /**
   * Writes the pending changes under the given audit point, then resets modified and reloads.
   */
  private void applyChanges(@NonNull AuditPoint ap) {

    ApplyChanges applyChanges = new ApplyChanges(ap);
    applyChanges.start();

    modified = false;
    onRefreshButtonClick();
  }

  /**
   * Drops all pending work and resets the key counter to -1 before reloading.
   */
  public void discardChanges() {
    deletingODitems.clear();
    addingODitems.clear();
    updatingODitems.clear();
    addingODIdx = -1;
    modified = false;
    onRefreshButtonClick();
  }

  /**
   * Takes the new or edited item's range and the filter range, and offers to widen the filter
   * until the item falls inside it.
   */
  private void correctingFilter(Date xBeginTime, Date xEndTime) {
    boolean bCorrectingDateFilter = false;

    // An inverted filter is first replaced by the item's own range.
    if (beginTime.after(endTime)) {
      Common.warning(this, Common.getStr("ODTab.CorrectingErrorDate"));
      beginTimeFilter.setSelectedDate(xBeginTime);
      endTimeFilter.setSelectedDate(xEndTime);
    }
    // There is no overlap when the filter starts after the item ends or ends before it starts. For
    // example, with a filter from day 1 to 10 and an item from day 12 to 15, the end picker is set
    // to day 12.
    if (beginTime.after(xEndTime)) {
      bCorrectingDateFilter = true;
    }
    if (endTime.before(xBeginTime)) {
      bCorrectingDateFilter = true;
    }
    if (bCorrectingDateFilter) {
      if (Common.askConfirm(MainWindow.get(), Common.getStr("ODTab.AskCorrectingFilter"))) {
        if (beginTime.after(xEndTime)) {
          beginTimeFilter.setSelectedDate(xEndTime);
        }
        if (endTime.before(xBeginTime)) {
          endTimeFilter.setSelectedDate(xBeginTime);
        }
      }
    }
  }

  public void updateControlsState() {
      // Without edit rights everything is locked, including the table, which also blocks the
      // double-click edit. With rights, delete still needs at least one selected row.
      if (selectionKind != null && !canEditItem(selectionKind)) {
        addButton.setEnabled(false);
        delButton.setEnabled(false);

        oDTable.setEnabled(false);
      } else {
        addButton.setEnabled(true);
        delButton.setEnabled(oDTable.getSelectedRowCount() > 0);
        oDTable.setEnabled(true);
      }
  }

  public boolean isModified() {
    return modified;
  }

  @Override
  protected void dbToPanelImpl(PersonalDataItem[] externalCurrentItems, MainPersonalTree.SelectionKind externalSelectionKind) {
    // An empty selection leaves the current data in place, but control state is still refreshed.
    if (!externalSelectionKind.isNothing()) {
      boolean isSelectionSingle = externalSelectionKind.isSingleEmpObj() ||
          externalSelectionKind.isSingleAutoObj() ||
          externalSelectionKind.isSingleGuestObj();

      Set<Integer> empSet = new HashSet<Integer>();
      // Only employee entries are kept, so other selected objects never contribute OD items.
      externalSelectionKind.getSelectionSet().stream().filter(e -> e.isEmp())
          .forEach(e -> empSet.add(e.id));
      setODItems(empSet);

      // The employee column is shown only when several objects are selected, where rows can cover
      // several employees.
      setEmpColumnVisible(!isSelectionSingle);
    }
    updateControlsState();
  }

  @Override
  protected boolean canEditGlobalPersonalDataItem() {
    return true;
  }

  /**
   * Wait dialog whose progressProcess performs the database writes for the outer editor's pending
   * collections.
   */
  private class ApplyChanges extends WaitDialogWithPicture {

    private final @NonNull AuditPoint auditPoint;

    public ApplyChanges(@NonNull AuditPoint auditPoint) {
      super(MainWindow.get(), Common.getStr("WaitDialog.Title"));
      setText(Common.getStr("WaitDialog.DefaultText"));

      this.auditPoint = Objects.requireNonNull(auditPoint);
    }

    /**
     * Runs deletions, then additions, then updates inside one transaction, committing only if all
     * of them succeed.
     */
    protected void progressProcess() {
        try (SyncTransaction transaction = new SyncTransaction()) {

          // Удаление всех удалённых ОД.
          if (!deletingODitems.isEmpty()) {
            ODItemsManager.get().deleteSetODItems(transaction, auditPoint, deletingODitems);
          }

          // Вставка всех добавляемых ОД
          if (!addingODitems.isEmpty()) {
            for (Integer i : addingODitems.keySet()) {
              ODItemTableDataModel.Row row = addingODitems.get(i);
              // Finds stored ODs with the same dates, type, number and description. The result
              // maps employee id to OD id.
              HashMap<Integer, Integer> existsOD = transaction.compute(connection -> ODItemsManager.get().getEmpIdsAndODIdsWithParam(connection, row.beginTime, row.endTime, row.typeId, row.number, row.desc));

              HashSet<Integer> empIds = new HashSet<Integer>(row.empIdsAndODIds.keySet());
              // Stored matches are rewritten with the row's values. Employees who already have a
              // match are then removed, so only the rest get a new ODItem.
              ODItemsManager.get().updateSetODItems(transaction, auditPoint, new HashSet(existsOD.values()), row.beginTime, row.endTime, row.number, row.desc, row.typeId);
              empIds.removeAll(existsOD.keySet());

              for (Integer j : empIds) {
                ODItem item = new ODItem();

                item.setEmpId(j);
                item.setBeginTime(row.beginTime);
                item.setEndTime(row.endTime);
                item.setTypeId(row.typeId);
                item.setNumber(row.number);
                item.setDesc(row.desc);

                transaction.execute(connection -> item.saveToDb(connection, auditPoint));
              }
            }
          }

          // Обновление всех изменений ОД
          if (!updatingODitems.isEmpty()) {
            for (ODItemTableDataModel.Row row : updatingODitems) {
              // Looks up other stored ODs that already carry the row's new values.
              HashMap<Integer, Integer> existsOD = transaction.compute(connection -> ODItemsManager.get().getEmpIdsAndODIdsWithParam(connection, row.beginTime, row.endTime, row.typeId, row.number, row.desc));

              transaction.execute(connection -> ODItemsManager.get().updateSetODItems(transaction, auditPoint, new HashSet(existsOD.values()), row.beginTime, row.endTime, row.number, row.desc, row.typeId));

              // For the row's employees who already have such a matching OD, the matching OD ids
              // are collected and deleted.
              HashSet<Integer> existsEmpIds = new HashSet<Integer>(row.empIdsAndODIds.keySet());
              HashSet<Integer> deletingODItems = new HashSet<Integer>();
              existsEmpIds.retainAll(existsOD.keySet());
              for (Integer k : existsEmpIds) {
                deletingODItems.add(existsOD.get(k));
              }
              ODItemsManager.get().deleteSetODItems(transaction, auditPoint, deletingODItems);

              // Each employee's item is then saved under its own stored id with the new values.
              for (Integer j : row.empIdsAndODIds.keySet()) {
                ODItem item = new ODItem();

                item.setId(row.empIdsAndODIds.get(j));
                item.setBeginTime(row.beginTime);
                item.setEndTime(row.endTime);
                item.setTypeId(row.typeId);
                item.setNumber(row.number);
                item.setEmpId(j);
                item.setDesc(row.desc);

                transaction.execute(connection -> item.saveToDb(connection, auditPoint));
              }
            }
          }

          transaction.commit();
        } catch (SQLException xE) {
          xE.printStackTrace();
          Common.logException(xE);
          Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } catch (Exception xEe) {
          xEe.printStackTrace();
          Common.logException(xEe);
        }

      // The pending collections are cleared whether or not the transaction committed.
      deletingODitems.clear();
      addingODitems.clear();
      updatingODitems.clear();
      addingODIdx = -1;
    }
  }

  /**
   * Editing needs the USER_T_OD_EDIT flag and no QR types in the selection. The user must also be
   * allowed to edit the department of every selected item.
   */
  private boolean canEditItem(MainPersonalTree.SelectionKind selectionKind) {
    if (!ActiveUser.getFlag("USER_T_OD_EDIT")) {
      return false;
    }

    if (selectionKind.isQrTypesPresent()) {
      return false;
    }

    for (PersonalDataItem item : selectionKind.getSelectionSet()) {
      if (!ActiveUser.getUser().canEditPersonalDataItem(item.getDepId())) {
        return false;
      }
    }

    return true;
  }
}
