/*
 * Wraps an EquipmentsTable in a scroll pane as a data editor for a collection of Equipment.
 * Loading clears the table and adds clones, so edits touch the copies until getData hands them
 * back. Any change in the table model is forwarded to the editor's notifier listeners.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Integration.KeyGuard.NamedOverviewData;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JScrollPane;

public class EquipmentsEditor extends SwingPanelDataEditor<Collection<Equipment>> {
    private final EquipmentsTable equipmentsTable;

    public EquipmentsEditor() {
        setLayout(new GridBagLayout());

        equipmentsTable = new EquipmentsTable();
        equipmentsTable.getModel().addTableModelListener(e -> notifyNotifierListeners());
        add(new JScrollPane(equipmentsTable), new GridBagConstraints(0,0,1,1,1,1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0,0,0,0),0,0));
    }

    public void setEditable(boolean isEditable) {
        equipmentsTable.setEditable(isEditable);
    }

    @Override
    protected void setDataImplementation(Collection<Equipment> data) {
        // Clearing the selection first stops selection events from pointing at rows that the clear
        // is about to remove.
        equipmentsTable.clearSelection();
        equipmentsTable.getModel().clear();
        data.stream()
                .map(Equipment::clone)
                .forEach(equipmentsTable.getModel()::addRow);
        // Refreshes the panel after the rows are replaced.
        updateUI();
    }

    @Override
    public List<Equipment> getData() throws IncompleteEntityException {
        List<Equipment> data = new LinkedList<>();

        for(int i = 0; i < equipmentsTable.getRowCount(); i++) {
            Equipment item = equipmentsTable.getModel().getRow(i);
            // Each row is compared with the rows already accepted after both are stripped, so "Key
            // 1" and " Key 1 " clash; the exception carries the stripped name of the second one.
            if (data.stream().map(NamedOverviewData::getName).map(String::strip).anyMatch(s -> item.getName().strip().equals(s))) {
                // cancel if there is already an item with the same name
                throw new IncompleteEntityException(item.getName().strip());
            }
            // Rows are returned in table order.
            data.add(item);
        }

        return data;
    }

    public void stopEditing() {
        equipmentsTable.stopEditing();
    }
}
