/*
 * Places the profile list on the left and a ProfileEditPanel on the right as one indication tab.
 * Selection changes and adds first offer to apply unsaved edits in the editor, and each accepted
 * selection change loads the selected profile into the editor. Editor changes are passed on to
 * this tab's own notifier listeners through call(). Data changes reported by IndContext refresh
 * the editor.
 */
package com.zennenia.tc.param.ind.ui.profiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.Repository;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.ui.IndicationTab;
import com.zennenia.tc.param.ind.ui.ListPanelCallback;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ProfilesTab extends IndicationTab implements Notifier.Callback, Notifier, Repository.OnDataChangeListener {
    private final ProfilesListPanel listPanel;
    private final ProfileEditPanel editPanel;

    public ProfilesTab(ProfileEditPanel.Callback callback) {
        super(new BorderLayout());
        setBorder(new EmptyBorder(5, 5, 5, 5));

        editPanel = new ProfileEditPanel(new ProfileEditPanel.Callback() {
            @Override
            public void onChange() {
                ProfilesTab.this.call();
            }

            @Override
            public void onEditActionsClick() {
                callback.onEditActionsClick();
            }

            @Override
            public void onSendClick(IndicationProfile profile) {
                callback.onSendClick(profile);
            }
        });
        editPanel.setVisible(false);

        listPanel = new ProfilesListPanel();
        listPanel.setListPanelCallback(new ListPanelCallback() {
            @Override
            public boolean confirmSelectionChange(int current, int selected) {
                // Always allows the change. When a row is selected and has modified edits, it only
                // asks whether to apply them first, and answering no lets the selection move
                // without applying them.
                if (current == -1) {
                    return true;
                }
                if (!editPanel.isModified()) {
                    return true;
                }
                if (Common.askConfirm(ProfilesTab.this, Common.getStr("Common.askToSaveModifications.Text"))) {
                    editPanel.onApplyClicked();
                }
                return true;
            }

            @Override
            public boolean confirmAdd() {
                // Same rule as for a selection change, keyed on the list's accepted index.
                if (listPanel.getSelectedIndex() == -1) {
                    return true;
                }
                if (!editPanel.isModified()) {
                    return true;
                }
                if (Common.askConfirm(ProfilesTab.this, Common.getStr("Common.askToSaveModifications.Text"))) {
                    editPanel.onApplyClicked();
                }
                return true;
            }

            @Override
            public boolean confirmRemove(int index) {
                return Common.askConfirm(ProfilesTab.this, Common.getStr("IndEditTab.ProfilesTab.AreYouSureToDelete"));
            }

            @Override
            public void onSelectionChanged() {
                // getSelectedItem gives null after a removal or when nothing is selected, so the
                // editor is loaded with null in those cases.
                editPanel.fromProfile(listPanel.getSelectedItem());
                ProfilesTab.this.updateUI();
            }
        });
        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.add(listPanel, BorderLayout.WEST);
        mainPanel.add(editPanel, BorderLayout.CENTER);
        add(mainPanel, BorderLayout.CENTER);

        // Registers for IndContext data changes, which arrive in onDataChanged and refresh the
        // editor.
        IndContext.addActionsDataListener(this);
    }

    public void refreshTabs() {
        editPanel.refresh();
    }

    @Override
    public boolean validateData() {
        // There is nothing to validate when no profile is selected.
        return listPanel.getSelectedIndex() == -1 || editPanel.checkValues();
    }

    @Override
    public void cfgToPanel() {

    }

    @Override
    public void panelToCfg() {
        boolean saveChanges = true;
        // The question is asked only when there are unsaved edits. Without them, applyChanges
        // still runs.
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
    public void call() {
        // Relays changes reported by the ProfileEditPanel callback to this tab's listeners.
        notifyNotifierListeners();
    }

    @Override
    public void onDataChanged() {
        refreshTabs();
    }
}
