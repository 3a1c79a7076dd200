/*
 * Edits a collection of access schedules in a table that fills the panel, and reports data changes
 * and row selection to listeners. Data going in and coming out is cloned, so the table never
 * shares schedule objects with callers. Any table model change notifies the notifier listeners. A
 * selection in the table goes through updateSelection, which remembers it for restoreLastSelection
 * before passing it on.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.tools.editor.SelectionNotifier;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JScrollPane;

public class AccessSchedulesEditor extends SwingPanelDataEditor<Collection<AccessSchedule>> implements SelectionNotifier<AccessSchedule> {
    final AccessSchedulesTable accessSchedulesTable;
    private AccessSchedule lastSelectedSchedule = null;

    public AccessSchedulesEditor() {
        super();

        setLayout(new GridBagLayout());

        this.accessSchedulesTable = new AccessSchedulesTable();
        this.accessSchedulesTable.getModel().addTableModelListener(e -> notifyNotifierListeners());
        this.accessSchedulesTable.addSelectionListener(this::updateSelection);
        add(new JScrollPane(accessSchedulesTable),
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
                        0
                ));
    }

    @Override
    protected void setDataImplementation(Collection<AccessSchedule> data) {
        // The selection is cleared before the rows are removed, so no selected index is left
        // pointing past the emptied model.
        accessSchedulesTable.clearSelection();
        accessSchedulesTable.getModel().clear();
        data.stream().map(AccessSchedule::clone).forEach(accessSchedulesTable.getModel()::addRow);
    }

    @Override
    public Collection<AccessSchedule> getData() {
        return accessSchedulesTable.getModel().getData().stream()
                .map(AccessSchedule::clone)
                .collect(Collectors.toCollection(LinkedList::new));
    }

    /**
     * Matches by ID rather than equals, so a schedule whose name or intervals changed after a
     * reload is still found. For example, if the last selected schedule had ID 7 and it is now at
     * row 2, row 2 is selected. If no row has that ID, both the selection and the remembered
     * schedule are cleared.
     */
    public void restoreLastSelection() {
        if (lastSelectedSchedule == null)
            return;
        List<AccessSchedule> data = accessSchedulesTable.getModel().getData();
        int index = data.indexOf(
                data.stream().filter(
                        as -> as.getId() == lastSelectedSchedule.getId()
                ).findFirst().orElse(null)
        );
        if (index >= 0) {
            accessSchedulesTable.setRowSelectionInterval(
                    index, index
            );
        } else {
            accessSchedulesTable.clearSelection();
            lastSelectedSchedule = null;
        }
    }

    public void updateSelection(AccessSchedule selectedSchedule) {
        lastSelectedSchedule = selectedSchedule;
        notifySelectionListeners(selectedSchedule);
    }

    public void stopEditing() {
        accessSchedulesTable.stopEditing();
    }
}
