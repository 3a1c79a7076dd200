/*
 * Shows equipment in an EquipmentsInListTable as a data editor for a list of Equipment. Loading
 * clears the table and adds clones of the given items. getData returns the table's rows in order
 * without checking them, and any change in the table model is forwarded to the editor's notifier
 * listeners.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JScrollPane;

public class EquipmentsInListEditor extends SwingPanelDataEditor<List<Equipment>> {
    private final EquipmentsInListTable equipmentsInListTable;

    public EquipmentsInListEditor() {
        setLayout(new GridBagLayout());

        equipmentsInListTable = new EquipmentsInListTable();
        equipmentsInListTable.getModel().addTableModelListener(e -> notifyNotifierListeners());
        add(new JScrollPane(equipmentsInListTable), new GridBagConstraints(0,0,1,1,1,1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0,0,0,0),0,0));
    }

    /**
     * Changes only the header of the name column; the rows stay the same.
     */
    public void setEquipmentType(EquipmentType equipmentType) {
        equipmentsInListTable.setEquipmentType(equipmentType);
    }

    @Override
    protected void setDataImplementation(List<Equipment> data) {
        // The selection is cleared before the model so it never points past the new rows.
        equipmentsInListTable.clearSelection();
        equipmentsInListTable.getModel().clear();
        data.stream()
                .map(Equipment::clone)
                .forEach(equipmentsInListTable.getModel()::addRow);
    }

    @Override
    public List<Equipment> getData() throws IncompleteEntityException {
        List<Equipment> data = new LinkedList<>();

        // The objects returned are the clones made by setDataImplementation, not the ones first
        // passed in.
        for(int i = 0; i < equipmentsInListTable.getRowCount(); i++) {
            Equipment item = equipmentsInListTable.getModel().getRow(i);
            data.add(item);
        }

        return data;
    }
}
