/*
 * Edits the payment accounts of the selected person or persons in a table with add and delete
 * buttons. When one person is selected, the data model holds that person's accounts and the
 * buttons add rows for unused account types or delete rows. When several are selected, rows are
 * not added or removed; instead each is marked with an ADD or REMOVE action that apply later
 * carries out for every listed id. updateControlsState must run after each mode change, selection
 * change or edit, because button and table enabling depends on the mode, the selected row, its
 * pending action and the user's edit flag.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personaltab.AbstractLazyEditor;
import com.zennenia.tc.personaltab.MainPersonalTree;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.ui.progresstracker.ProgressTracker;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Window;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.NonNull;

public class EmpAccEditor extends AbstractLazyEditor
{
  private JPanel topPanel;
  private ToolButton addButton;
  private ToolButton delButton;
  private JScrollPane scrollPane;
  private EmpAccEditorColumnModel columnModel;
  private EmpAccEditorDataModel dataModel;
  private JTable table;
  private boolean multMode;
  private int empId;
  /**
   * Passed to the data model when changes are applied.
   */
  private final @NonNull AuditPoint auditPoint;

  public EmpAccEditor(@NonNull AuditPoint payAuditPoint)
  {
    this.auditPoint = Objects.requireNonNull(payAuditPoint);
    initComponents();
  }

  private void initComponents()
  {
    setLayout(new java.awt.BorderLayout());

    topPanel = new JPanel();
    topPanel.setPreferredSize(new java.awt.Dimension(1000,50));
    topPanel.setLayout(null);

    add(topPanel,BorderLayout.NORTH);

    addButton = new ToolButton("add-item");
    topPanel.add(addButton);
    addButton.setBounds(10,5,40,40);
    addButton.setToolTipText(Common.getStr("EmpAccEditor.addItem"));
    addButton.setFocusPainted(false);
    addButton.addActionListener(xEvent -> onAddClick());

    delButton = new ToolButton("del-item");
    topPanel.add(delButton);
    delButton.setBounds(60,5,40,40);
    delButton.setToolTipText(Common.getStr("EmpAccEditor.delItem"));
    delButton.setFocusPainted(false);
    delButton.addActionListener(xEvent -> onDelClick());

    columnModel = new EmpAccEditorColumnModel();
    dataModel = new EmpAccEditorDataModel(this);
    table = new JTable(dataModel,columnModel);

    scrollPane = new JScrollPane(table);
    add(scrollPane,BorderLayout.CENTER);

    table.getSelectionModel().addListSelectionListener(e ->
      {
        if(!e.getValueIsAdjusting())
          onSelectionChange();
      }
    );

    updateControlsState();
  }

  @Override
  protected void dbToPanelImpl(PersonalDataItem[] currentItems, MainPersonalTree.SelectionKind selectionKind)
  {
    // Only a single selection of one of these four kinds edits one object, using the first item's
    // id; anything else goes into multiple mode.
    if(selectionKind.isSingleEmpObj() || selectionKind.isSingleAutoObj() || selectionKind.isSingleGuestObj() || selectionKind.isSingleQrObj())
      setSingle(currentItems[0].id);
    else
      setMult();
  }

  public void setSingle(int empId)
  {
    multMode = false;
    this.empId = empId;
    dataModel.setSingle(empId);

    updateControlsState();
  }

  public void setMult()
  {
    multMode = true;
    dataModel.setMult();

    updateControlsState();
  }

  /**
   * Reads only the first selected row, and without the USER_T_PERSONAL_ACC flag every button and
   * the table stay disabled.
   */
  private void updateControlsState()
  {
    int rowIdx = table.getSelectedRow();
    EmpAccEditorDataModel.Row row = rowIdx == -1 ? null : dataModel.getRow(rowIdx);
    boolean canEdit = ActiveUser.getFlag("USER_T_PERSONAL_ACC");

    if(multMode)
    {
      // In multiple mode each button needs a selected row that isn't already marked with that
      // button's action.
      addButton.setEnabled(canEdit && (row != null) && (row.multAction != EmpAccEditorDataModel.MultAction.ADD));
      delButton.setEnabled(canEdit && (row != null) && (row.multAction != EmpAccEditorDataModel.MultAction.REMOVE));
    }
    else
    {
      addButton.setEnabled(canEdit);
      delButton.setEnabled(canEdit && (row != null));
    }

    table.setEnabled(canEdit);
  }

  private void onSelectionChange()
  {
    updateControlsState();
  }

  private void onAddClick()
  {
    if(multMode)
    {
      // Selected view indexes are mapped to their rows before any change, so the confirmation can
      // be skipped when nothing is selected.
      int[] rowsIdx = table.getSelectionModel().getSelectedIndices();
      Map<Integer,EmpAccEditorDataModel.Row> rowMap = new HashMap<>();
      Arrays.stream(rowsIdx).forEach(i -> rowMap.put(i,dataModel.getRow(i)));

      if(rowMap.isEmpty())
        return;

      if(!Common.askConfirm(MainWindow.get(),Common.getStr("EmpAccEditor.addItem.multWarning")))
        return;

      for(Map.Entry<Integer,EmpAccEditorDataModel.Row> entry : rowMap.entrySet())
      {
        int rowIdx = entry.getKey();
        EmpAccEditorDataModel.Row row = entry.getValue();

        // Rows already marked ADD are skipped, so clicking twice does not reset a value the user
        // has typed.
        if(row.multAction == EmpAccEditorDataModel.MultAction.ADD)
          continue;

        // A value keeps what the user entered; only a missing or untouched value is reset to 0.0.
        if((row.value == null) || (!row.valueChanged))
          row.value = 0.0;

        row.valueChanged = true;
        row.multAction = EmpAccEditorDataModel.MultAction.ADD;

        dataModel.fireTableRowsUpdated(rowIdx,rowIdx);

        dataModel.onMod();
      }
    }
    else
    {
      ActTypeChooseDialog d = new ActTypeChooseDialog(MainWindow.get());
      // Types are reloaded from the database before the dialog is filled, so the emptiness check
      // sees current data.
      Database.getAccTypesDataHolder().updateFromDb();

      if(Database.getAccTypesDataHolder().getCount() == 0)
      {
        Common.error(this,Common.getStr("EmpAccEditor.addItem.thereIsNoSingleAcc"));
        return;
      }

      d.fillWithAll();

      // Removes the types already present in the table, so the dialog offers only unused types.
      for(int i = 0; i < dataModel.getRowCount(); i++)
        d.remove(dataModel.getRow(i).accTypeId);

      if(d.getCount() < 1)
      {
        Common.error(this,Common.getStr("EmpAccEditor.addItem.allAccTypesAreUsed"));
        return;
      }

      ArrayList<AccType> accTypes = d.execute();

      if(accTypes.isEmpty())
        return;

      // Each chosen type becomes a new row with value 0.0 flagged as changed.
      for(AccType type : accTypes)
      {
        EmpAccEditorDataModel.Row row = new EmpAccEditorDataModel.Row();
        row.accTypeId = type.getId();
        row.accTypeName = type.getName();
        row.value = 0.0;
        row.valueChanged = true;
        row.accId = -1;
        row.multAction = null;

        dataModel.addRow(row);
      }
    }

    updateControlsState();

    notifyNotifierListeners();
  }

  private void onDelClick()
  {
    int[] rowsIdx = table.getSelectionModel().getSelectedIndices();
    Map<Integer,EmpAccEditorDataModel.Row> rowMap = new HashMap<>();
    Arrays.stream(rowsIdx).forEach(i -> rowMap.put(i,dataModel.getRow(i)));

    if(rowMap.isEmpty())
      return;

    if(multMode)
    {
      // In multiple mode rows are only marked; the value is cleared and the row keeps its place in
      // the table.
      if(!Common.askConfirm(MainWindow.get(),Common.getStr("EmpAccEditor.delItem.multWarning")))
        return;

      for(Map.Entry<Integer,EmpAccEditorDataModel.Row> entry : rowMap.entrySet())
      {
        int rowIdx = entry.getKey();
        EmpAccEditorDataModel.Row row = entry.getValue();

        if(row.multAction == EmpAccEditorDataModel.MultAction.REMOVE)
          continue;

        row.value = null;
        row.valueChanged = true;
        row.multAction = EmpAccEditorDataModel.MultAction.REMOVE;

        dataModel.fireTableRowsUpdated(rowIdx,rowIdx);

        dataModel.onMod();
      }
    }
    else
    {
      if(!Common.askConfirm(MainWindow.get(),Common.getStr("EmpAccEditor.delItem.singleWarning")))
        return;

      // Indexes are deleted from largest to smallest so an earlier deletion doesn't shift a later
      // one; with rows 1 and 3 selected, row 3 goes first, then row 1.
      for(Integer idx : rowMap.keySet().stream().sorted((o1,o2) -> Integer.compare(o2,o1)).collect(Collectors.toCollection(LinkedHashSet::new)))
      {
        dataModel.delRow(idx);
      }
    }

    updateControlsState();

    notifyNotifierListeners();
  }

  /**
   * The progress tracker is parented to the window that contains the editor, and SQL errors from
   * the model reach the caller.
   */
  public void apply(List<Integer> empIds) throws SQLException
  {
    Window parentFrame = SwingUtilities.getWindowAncestor(this);
    String title = Common.getStr("EmpAccEditor.applyingChanges");
    ProgressTracker progressTracker = new ProgressTracker(parentFrame,title);
    dataModel.apply(auditPoint,empIds,progressTracker);
  }

  /**
   * Commits a cell edit still in progress, so the value being typed reaches the model.
   */
  public void stopCellEditing()
  {
    if(table.getCellEditor() != null)
      table.getCellEditor().stopCellEditing();
  }

  /**
   * Only multiple mode is reloaded; in single mode the model is left as it is.
   */
  public void refresh()
  {
    if(multMode)
      dataModel.setMult();
  }

  @Override
  protected boolean canEditGlobalPersonalDataItem()
  {
    return true;
  }
}
