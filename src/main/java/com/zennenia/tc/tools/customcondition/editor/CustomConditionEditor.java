/*
 * Edits a CustomCondition as a scrollable vertical stack of DisplayCondGroupEditor panels, one per
 * DisplayCondGroup, with an add-group button below the stack. The condGroupEditors list sets the
 * order. Every add, delete or data load changes that list first, then rebuildEditors lays the rows
 * out again from it, and updateControlsState adjusts the first group's delete button. getData
 * reads the groups back in the same top-to-bottom order, and setEnabled passes its flag down to
 * every group.
 */
package com.zennenia.tc.tools.customcondition.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.tools.customcondition.entity.CustomCondition;
import com.zennenia.tc.tools.customcondition.entity.DisplayCondGroup;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.ui.FlatRoundBorder;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

public class CustomConditionEditor extends SwingPanelDataEditor<CustomCondition> {
    
    private static final Color BACKGROUND = ColorHandler.BackgroundColor.THEME_DESKTOP.getColor();
    
    /**
     * Never null, since a null argument becomes an empty list; every group editor receives this
     * same list for its variable dialogs.
     */
    private final List<CondVar> condVars;
    
    final JScrollPane scrollPane;
    final JPanel scrollingPanel;
    
    final JPanel editorsPanel;
    /**
     * One compound border shared by all group editors: a rounded outline with 5 px of empty
     * padding inside it.
     */
    final Border editorBorder;
    /**
     * Holds the group editors in display and output order; rebuildEditors and getData both iterate
     * it, so change it before calling either.
     */
    final List<DisplayCondGroupEditor> condGroupEditors;
    
    final JPanel managePanel;
    final JButton addGroupButton;
    
    /**
     * Last flag passed to setEnabled, kept so updateControlsState does not re-enable the first
     * delete button while the whole editor is disabled.
     */
    private boolean isEnabled = true;
    
    public CustomConditionEditor(List<CondVar> condVars) {
        
        setLayout(new GridBagLayout());
        
        this.condVars = (condVars == null) ? Collections.emptyList() : condVars;
        
        // prepare components
        scrollingPanel = new JPanel(new GridBagLayout());
        scrollingPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        scrollPane = new JScrollPane(scrollingPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        
        editorsPanel = new JPanel(new GridBagLayout());
        
        final Border outsideBorder = new FlatRoundBorder();
        final Border insideBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        this.editorBorder = BorderFactory.createCompoundBorder(outsideBorder, insideBorder);
        
        DisplayCondGroupEditor defaultGroupEditor = createGroupEditor();
        condGroupEditors = new ArrayList<>(List.of(
                defaultGroupEditor
        ));
        
        managePanel = new JPanel(new GridBagLayout());
        addGroupButton = new JButton(Common.getStr("CustomConditionEditor.addGroup"));
        addGroupButton.addActionListener(event -> onAddButtonCLick());
        
        layoutComponents();
        updateControlsState();
        
    }
    
    private void layoutComponents() {
        managePanel.add(this.addGroupButton, new GridBagConstraints(
                0, 0,
                1, 1,
                1d, 1d,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                5, 0
        ));
        
        // editorsPanel gets no spare height (weighty 0) while managePanel below it takes all of
        // it, so the groups and the add button stay packed at the top.
        scrollingPanel.add(editorsPanel, new GridBagConstraints(
                0, 0,
                1, 1,
                1d, 0d,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0, 0
        ));
        scrollingPanel.add(managePanel, new GridBagConstraints(
                0, 1,
                1, 1,
                1d, 1d,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0
        ));
        
        this.add(scrollPane, new GridBagConstraints(
                0, 1,
                1, 1,
                1d, 1d,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0, 0
        ));
        rebuildEditors();
    }
    
    /**
     * Re-adds every editor rather than inserting or removing one, so each editor's grid row always
     * equals its list index: three groups land in rows 0, 1 and 2, each with 5 px below it.
     */
    private void rebuildEditors() {
        editorsPanel.removeAll();
        int gridY = 0;
        for (var groupEditor : condGroupEditors) {
            editorsPanel.add(groupEditor, new GridBagConstraints(
                    0, gridY,
                    1, 1,
                    1d, 1d,
                    GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 0),
                    0, 0
            ));
            ++gridY;
        }
        // Needed because children change after the panel is shown; without these calls an added or
        // removed group would not appear until some later layout pass.
        editorsPanel.revalidate();
        editorsPanel.repaint();
    }
    
    /**
     * Keeps a lone group from being deleted: with one editor its delete button is disabled, and
     * with two or more the first is enabled if this editor is. Checking index 0 is enough because
     * a lone editor is always there.
     */
    private void updateControlsState() {
        if (!condGroupEditors.isEmpty()) {
            DisplayCondGroupEditor groupEditor = condGroupEditors.get(0);
            boolean enabled = isEnabled && condGroupEditors.size() > 1;
            groupEditor.deleteGroupButton.setEnabled(enabled);
        }
    }
    
    private DisplayCondGroupEditor createGroupEditor() {
        var groupEditor = new DisplayCondGroupEditor(condVars);
        groupEditor.setBorder(editorBorder);
        groupEditor.setColor(BACKGROUND);
        
        // The lambda captures this exact instance, so a click removes that group wherever it now
        // sits in the list.
        groupEditor.deleteGroupButton.addActionListener(event -> onDeleteGroupButtonClick(groupEditor));
        return groupEditor;
    }
    
    private void onAddButtonCLick() {
        DisplayCondGroupEditor groupEditor = createGroupEditor();
        condGroupEditors.add(groupEditor);
        rebuildEditors();
        updateControlsState();
    }
    
    private void onDeleteGroupButtonClick(final DisplayCondGroupEditor groupEditor) {
        condGroupEditors.remove(groupEditor);
        rebuildEditors();
        updateControlsState();
    }
    
    @Override
    protected void setDataImplementation(CustomCondition data) {
        // Replaces all editors with new ones built from the loaded groups; a CustomCondition with
        // no groups leaves the stack empty, and updateControlsState then does nothing.
        condGroupEditors.clear();
        for (var condGroup : data.groups()) {
            var editor = createGroupEditor();
            editor.setData(condGroup);
            condGroupEditors.add(editor);
        }
        rebuildEditors();
        updateControlsState();
    }
    
    @Override
    public CustomCondition getData() throws IncompleteEntityException {
        final List<DisplayCondGroup> condGroups = new ArrayList<>();
        for (var editor : condGroupEditors) {
            DisplayCondGroup condGroup = editor.getData();
            condGroups.add(condGroup);
        }
        return new CustomCondition(condGroups);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.isEnabled = enabled;
        condGroupEditors.forEach(editor -> editor.setEnabled(enabled));
        addGroupButton.setEnabled(enabled);
        // Must follow the loop above, because each group's setEnabled(true) also enables its own
        // delete button, which would otherwise leave a lone group deletable.
        updateControlsState();
    }
    
}
