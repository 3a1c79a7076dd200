/*
 * Edits one DisplayCondGroup as a column of DisplayCondSingleEditor rows, with add-condition and
 * remove-group buttons beneath them. The condEditors list holds the rows in order. Each add,
 * delete or data load changes that list, then rebuildEditors lays the rows out again and
 * updateControlsState keeps a lone row from being deleted. The remove-group button gets its
 * handler from CustomConditionEditor, and setEnabled and setColor are passed on to each row.
 */
package com.zennenia.tc.tools.customcondition.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.tools.DisplayCond;
import com.zennenia.tc.tools.customcondition.entity.DisplayCondGroup;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

public class DisplayCondGroupEditor extends SwingPanelDataEditor<DisplayCondGroup> {
    
    private final List<CondVar> condVars;
    
    final JPanel editorsPanel;
    final List<DisplayCondSingleEditor> condEditors;
    
    final JPanel managePanel;
    final JButton addConditionButton;
    /**
     * Package-visible so CustomConditionEditor can attach the removal handler and disable the
     * button when this is the only group.
     */
    final JButton deleteGroupButton;
    
    /**
     * Last flag passed to setEnabled, read by updateControlsState.
     */
    private boolean isEnabled = true;
    
    public DisplayCondGroupEditor(List<CondVar> condVars) {
        
        setLayout(new GridBagLayout());
        
        this.condVars = (condVars == null) ? Collections.emptyList() : condVars;
        
        this.editorsPanel = new JPanel(new GridBagLayout());
        
        DisplayCondSingleEditor condEditor = createCondEditor();
        this.condEditors = new ArrayList<>(List.of(condEditor));
        
        this.managePanel = new JPanel(new GridBagLayout());
        this.addConditionButton = new JButton(Common.getStr("DisplayCondGroupEditor.addCondition"));
        addConditionButton.addActionListener((event) -> onAddButtonClick());
        
        this.deleteGroupButton = new JButton(Common.getStr("DisplayCondGroupEditor.removeGroup"));
        
        layoutComponents();
        this.updateControlsState();
    }
    
    private void layoutComponents() {
        managePanel.add(addConditionButton, new GridBagConstraints(
                0, 0,
                1, 1,
                0d, 0d,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                5, 0
        ));
        // This column takes all spare width (weightx 1) without filling it, so both buttons stay
        // side by side at the left, 5 px apart.
        managePanel.add(deleteGroupButton, new GridBagConstraints(
                1, 0,
                1, 1,
                1d, 0d,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0),
                5, 0
        ));
        this.add(editorsPanel, new GridBagConstraints(
                0, 0,
                1, 1,
                1d, 0d,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0, 0
        ));
        this.add(managePanel, new GridBagConstraints(
                0, 1,
                1, 1,
                1d, 1d,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0
        ));
        this.rebuildEditors();
    }
    
    /**
     * Re-adds all rows so each row's grid position equals its list index, with 5 px below each,
     * then revalidates and repaints so the change shows on a visible panel.
     */
    private void rebuildEditors() {
        editorsPanel.removeAll();
        int gridY = 0;
        for (var condEditor : condEditors) {
            this.editorsPanel.add(condEditor, new GridBagConstraints(
                    0, gridY,
                    1, 1,
                    1d, 1d,
                    GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0),
                    0, 0
            ));
            ++gridY;
        }
        editorsPanel.revalidate();
        editorsPanel.repaint();
    }
    
    /**
     * With one row its delete button is disabled, and with two or more the first row's button is
     * enabled if the group is. Checking index 0 is enough because a lone row is always there.
     */
    private void updateControlsState() {
        if (!condEditors.isEmpty()) {
            DisplayCondSingleEditor condEditor = condEditors.get(0);
            boolean enabled = isEnabled && condEditors.size() > 1;
            condEditor.deleteButton.setEnabled(enabled);
        }
    }
    
    private DisplayCondSingleEditor createCondEditor() {
        var condEditor = new DisplayCondSingleEditor(this.condVars);
        // Copies the group's current background. During the constructor this is the default panel
        // colour, which setColor later overwrites on existing rows, while rows added after
        // setColor inherit its colour here.
        condEditor.setColor(getBackground());
        condEditor.deleteButton.addActionListener((event) -> onDeleteCondButtonClick(condEditor));
        return condEditor;
    }
    
    private void onAddButtonClick() {
        final DisplayCondSingleEditor editor = createCondEditor();
        condEditors.add(editor);
        rebuildEditors();
        updateControlsState();
    }
    /**
     * Removes this exact row, captured by the lambda in createCondEditor, wherever it now sits.
     */
    private void onDeleteCondButtonClick(final DisplayCondSingleEditor condEditor) {
        condEditors.remove(condEditor);
        rebuildEditors();
        updateControlsState();
    }
    
    @Override
    protected void setDataImplementation(DisplayCondGroup data) {
        // Builds fresh rows for the loaded conditions; an empty group leaves no rows, and
        // updateControlsState then does nothing.
        condEditors.clear();
        for (var cond : data.conditions()) {
            var editor = createCondEditor();
            editor.setData(cond);
            condEditors.add(editor);
        }
        rebuildEditors();
        updateControlsState();
    }
    
    @Override
    public DisplayCondGroup getData() throws IncompleteEntityException {
        final List<DisplayCond> conds = new ArrayList<>();
        for (var editor : condEditors) {
            DisplayCond cond = editor.getData();
            conds.add(cond);
        }
        return new DisplayCondGroup(conds);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.isEnabled = enabled;
        condEditors.forEach((editor) -> editor.setEnabled(enabled));
        this.addConditionButton.setEnabled(enabled);
        // Enabled here regardless of group count; CustomConditionEditor.setEnabled calls its own
        // updateControlsState afterwards, which disables this button again for a lone group.
        this.deleteGroupButton.setEnabled(enabled);
        // Must follow the loop, since each row's setEnabled(true) enables that row's delete button
        // too.
        this.updateControlsState();
    }
    
    public void setColor(Color color) {
        super.setBackground(color);
        condEditors.forEach((editor) -> editor.setColor(color));
        this.editorsPanel.setBackground(color);
        this.managePanel.setBackground(color);
        this.addConditionButton.setBackground(color);
        this.deleteGroupButton.setBackground(color);
    }
    
}
