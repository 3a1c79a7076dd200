/*
 * Combines the action list panel on the left with an edit panel for the selected action, and links
 * the two through a ListPanelCallback. Before the selection moves or an item is added or copied,
 * unsaved edits may be applied after asking the user. Removal is confirmed with a message that
 * lists the profiles using the action. The tab's save, discard and validity checks all defer to
 * the edit panel, and notifications from the edit panel are passed on to this tab's listeners.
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

public class SigurActionsTab extends IndicationTab implements Notifier.Callback, Notifier {

    private final SigurActionsListPanel listPanel;
    private final SigurActionEditPanel editPanel;

    /**
     * Creates a new instance of {@code SigurActionsTab}
     */
    public SigurActionsTab() {
        super(new BorderLayout());

        listPanel = new SigurActionsListPanel();

        ListPanelCallback listPanelClb = new ListPanelCallback() {
            @Override
            public boolean confirmSelectionChange(int prevIndex, int newIndex) {
                // With no previous selection there are no edits to save.
                if (prevIndex == -1) {
                    return true;
                }

                if (!editPanel.isModified()) {
                    return true;
                }
                // Declining only skips the save; the switch always goes ahead, because this method
                // returns true in every case.
                if (Common.askConfirm(SigurActionsTab.this, Common.getStr("Common.askToSaveModifications.Text"))) {
                    editPanel.onApplyClicked();
                }

                return true;
            }

            @Override
            public boolean confirmAdd() {
                // Called for both add and copy, with the same save prompt as a selection change.
                if (listPanel.getSelectedIndex() == -1) {
                    return true;
                }

                if (!editPanel.isModified()) {
                    return true;
                }
                if (Common.askConfirm(SigurActionsTab.this, Common.getStr("Common.askToSaveModifications.Text"))) {
                    editPanel.onApplyClicked();
                }

                return true;
            }

            @Override
            public boolean confirmRemove(int index) {
                // getSelectedItem reads the list's committed index, which still points at the row
                // being removed.
                IndicationAction action = listPanel.getSelectedItem();
                List<IndicationProfile> profiles = IndContext.getProfilesForAction(action);
                if (profiles.isEmpty()) {
                    return Common.askConfirm(SigurActionsTab.this, Common.getStr("IndEditTab.ActionsTab.AreYouSureToDelete"));
                } else {
                    // Each profile name is followed by a semicolon and a newline, so profiles A
                    // and B appear as "A;" and "B;" on separate lines in the warning text.
                    StringBuilder profileNames = new StringBuilder();
                    for (IndicationProfile profile : profiles) {
                        profileNames.append(profile.getName()).append(";\n");
                    }

                    return Common.askConfirm(SigurActionsTab.this, String.format(Common.getStr("IndEditTab.ActionsTab.AreYouSureToDeleteConflicts"), profileNames));
                }
            }

            @Override
            public void onSelectionChanged() {
                IndicationAction action = listPanel.getSelectedItem();
                // Receives null when nothing is selected, for example after a removal.
                editPanel.setContent(action);
            }
        };
        listPanel.setListPanelCallback(listPanelClb);

        editPanel = new SigurActionEditPanel();
        editPanel.setVisible(false);
        // Registers this tab so that call() can forward the edit panel's notifications.
        editPanel.addNotifierListener(this);

        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        panel.add(listPanel, BorderLayout.WEST);
        panel.add(editPanel, BorderLayout.CENTER);

        this.add(panel);
    }

    /**
     * Add a specified listener to the underlying action edit panel.
     *
     * @param listener the listener to be set
     */
    public void addOnEditSoundsListener(DiscreteSoundActionPanel.OnEditSoundsListener listener) {
        editPanel.addOnEditSoundsListener(listener);
    }

    @Override
    public boolean validateData() {
        // Nothing selected means there is nothing to check.
        return listPanel.getSelectedIndex() == -1 || editPanel.checkValid();
    }

    @Override
    public void cfgToPanel() {

    }

    @Override
    public void panelToCfg() {
        boolean saveChanges = true;

        if (containsUnsavedChanges()) {
            // Declining discards the edits rather than leaving them pending.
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
    public void call() {
        // Relays a notification from the edit panel to this tab's own listeners.
        notifyNotifierListeners();
    }
}
