/*
 * Pairs a list of indication actions with an edit panel that shows the selected one. Callbacks
 * from the list offer to save unsaved edits before a selection change or an add, and before a
 * removal they name the profiles that use the action. The tab's save, discard and validation hooks
 * forward to the edit panel. Edit panel notifications pass on to this tab's own listeners through
 * call().
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.repos.rows.indicationaction.IndicationAction;
import com.zennenia.tc.param.ind.ui.IndicationTab;
import com.zennenia.tc.param.ind.ui.ListPanelCallback;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OSDPActionsTab extends IndicationTab implements Notifier, Notifier.Callback {

    private final ActionsListPanel listPanel = new ActionsListPanel();
    private final ActionEditPanel editPanel;

    public OSDPActionsTab() {
        super(new BorderLayout());

        // The callback reads editPanel when it runs, after the constructor has assigned it.
        listPanel.setListPanelCallback(new ListPanelCallback() {
            @Override
            public boolean confirmSelectionChange(int oldSelIndex, int newSelIndex) {
                // -1 means nothing was selected, so there are no edits to lose.
                if (oldSelIndex == -1) return true;
                if (!editPanel.isModified()) {
                    return true;
                }
                if (Common.askConfirm(OSDPActionsTab.this, Common.getStr("Common.askToSaveModifications.Text"))) {
                    editPanel.onApplyClicked();
                }
                // The selection moves whether or not the user agrees to save; declining only skips
                // applying.
                return true;
            }

            @Override
            public boolean confirmAdd() {
                if (listPanel.getSelectedIndex() == -1) return true;
                if (!editPanel.isModified()) {
                    return true;
                }
                if (Common.askConfirm(OSDPActionsTab.this, Common.getStr("Common.askToSaveModifications.Text"))) {
                    editPanel.onApplyClicked();
                }
                return true;
            }

            @Override
            public boolean confirmRemove(int index) {
                // The action comes from the current selection, not from the index argument.
                IndicationAction action = listPanel.getSelectedItem();
                List<IndicationProfile> conflictedProfiles = IndContext.getProfilesForAction(action);
                if (conflictedProfiles.isEmpty()) {
                    return Common.askConfirm(OSDPActionsTab.this, Common.getStr("IndEditTab.ActionsTab.AreYouSureToDelete"));
                }
                // Profile names are joined one per line, each ending in ";": profiles A and B give
                // "A;\nB;\n", which is inserted into the localized warning.
                StringBuilder builder = new StringBuilder();
                for (IndicationProfile p : conflictedProfiles) {
                    builder.append(p.getName()).append(";\n");
                }
                return Common.askConfirm(OSDPActionsTab.this, String.format(Common.getStr("IndEditTab.ActionsTab.AreYouSureToDeleteConflicts"), builder));
            }

            @Override
            public void onSelectionChanged() {
                var selectedAction = listPanel.getSelectedItem();
                editPanel.setContent(selectedAction);
            }
        });

        editPanel = new ActionEditPanel();
        editPanel.setVisible(false);
        // Edit panel changes reach call(), which re-notifies this tab's listeners.
        editPanel.addNotifierListener(this);

        JPanel mainPanel = new JPanel(new BorderLayout(5,5));
        mainPanel.setBorder(new EmptyBorder(5,5,5,5));
        mainPanel.add(listPanel, BorderLayout.WEST);
        mainPanel.add(editPanel, BorderLayout.CENTER);

        add(mainPanel);
    }

    @Override
    public void cfgToPanel() {

    }

    @Override
    public void panelToCfg() {
        // With no unsaved changes the tab still applies, without asking.
        boolean saveChanges = true;
        if (containsUnsavedChanges()) {
            saveChanges = Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"));
        }
        if (saveChanges) {
            applyChanges();
        } else {
            discardChanges();
        }
    }

    @Override
    public boolean containsUnsavedChanges() {
        return editPanel.isModified();
    }

    @Override
    public void discardChanges() {
        editPanel.onDiscardClicked();
    }

    @Override
    public void applyChanges() {
        editPanel.onApplyClicked();
    }

    @Override
    public boolean validateData() {
        // With nothing selected there is nothing to check, so the tab counts as valid.
        return listPanel.getSelectedIndex() == -1 || editPanel.checkValid();
    }

    @Override
    public void call() {
        notifyNotifierListeners();
    }
}
