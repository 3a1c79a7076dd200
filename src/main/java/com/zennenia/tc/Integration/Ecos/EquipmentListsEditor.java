/*
 * Shows equipment lists as editable rows of an EquipmentListsTable inside a scroll pane. Any
 * change in the table model fires this editor's notifier listeners, and row selection is passed on
 * to its selection listeners. This is how the owning panel learns of edits and of which list is
 * chosen. Loaded data goes into the table as clones, and getData reads the rows back by index in
 * table order.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SelectionNotifier;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JScrollPane;

public class EquipmentListsEditor extends SwingPanelDataEditor<List<EquipmentList>>
    implements SelectionNotifier<EquipmentList> {
  private final EquipmentListsTable equipmentListsTable;

  public EquipmentListsEditor() {
    setLayout(new GridBagLayout());
    equipmentListsTable = new EquipmentListsTable();
    // Fires on every model change, including the clear and addRow calls made while loading, so
    // owners must ignore events they cause themselves.
    equipmentListsTable.getModel().addTableModelListener(e -> notifyNotifierListeners());
    equipmentListsTable.addSelectionListener(this::notifySelectionListeners);
    add(
        new JScrollPane(equipmentListsTable),
        new GridBagConstraints(
            0,
            0,
            1,
            1,
            1.0,
            1.0,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0,
            0));
  }

  @Override
  public void setEditable(boolean isEditable) {
    equipmentListsTable.setEditable(isEditable);
  }

  @Override
  protected void setDataImplementation(List<EquipmentList> data) {
    // Selection is cleared before the rows are removed, so no selection refers to a row that is
    // gone.
    equipmentListsTable.clearSelection();
    equipmentListsTable.getModel().clear();
    // The table holds clones, not the caller's objects.
    data.stream().map(EquipmentList::clone).forEach(equipmentListsTable.getModel()::addRow);
  }

  @Override
  public List<EquipmentList> getData() throws IncompleteEntityException {
    List<EquipmentList> data = new LinkedList<>();
    for (int i = 0; i < equipmentListsTable.getRowCount(); ++i) {
      data.add(equipmentListsTable.getModel().getRow(i));
    }
    return data;
  }

  /**
   * Ends a cell edit in progress so the typed value reaches the model before isChanged or getData
   * is read.
   */
  public void stopEditing() {
    equipmentListsTable.stopEditing();
  }
}
