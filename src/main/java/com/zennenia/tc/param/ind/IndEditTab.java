/*
 * A Swing tab that hosts four indication editors (profiles, Sigur actions, OSDP actions and
 * sounds) in a tabbed pane backed by IndContext. It subscribes to IndContext data changes and
 * forwards each one to its own change listeners, and it rebuilds all editors whenever IndContext
 * refreshes. Switching tabs asks whether to save or discard the unsaved edits of the tab being
 * left. Validation, apply, discard and save are passed on to all four editors, and saving ends
 * with an IndContext commit. Sending a profile validates first, may save, checks the mail settings
 * and then opens SendEmailDialog.
 */
package com.zennenia.tc.param.ind;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ParamEditPanel;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.Repository;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.param.ind.ui.IndicationTab;
import com.zennenia.tc.param.ind.ui.SendEmailDialog;
import com.zennenia.tc.param.ind.ui.actions.DiscreteSoundActionPanel;
import com.zennenia.tc.param.ind.ui.actions.OSDPActionsTab;
import com.zennenia.tc.param.ind.ui.actions.SigurActionsTab;
import com.zennenia.tc.param.ind.ui.profiles.ProfileEditPanel;
import com.zennenia.tc.param.ind.ui.profiles.ProfilesTab;
import com.zennenia.tc.param.ind.ui.sounds.SoundsTab;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * Indication edit tab.
 * Configurable parameter.
 */
public class IndEditTab extends ParamEditTab implements
        Repository.OnDataChangeListener, Notifier.Callback, DiscreteSoundActionPanel.OnEditSoundsListener {

    /**
     * The localized label is looked up once, when the class loads.
     */
    public static String NAME = Common.getStr("IndEditTab");

    /**
     * Main tabbed pane component.
     */
    private final JTabbedPane tabbedPane;
    /**
     * Profiles editor.
     */
    private ProfilesTab profilesTab;
    /**
     * SIGUR actions editor.
     */
    private SigurActionsTab sigurActionsTab;
    /**
     * OSDP actions editor.
     */
    private OSDPActionsTab osdpActionsTab;
    /**
     * Sounds editor.
     */
    private SoundsTab soundsTab;
    /**
     * Active tab reference
     */
    private IndicationTab activeTab;
    /**
     * Listeners of tabbed pane change event
     */
    private final Set<ChangeListener> tabbedPaneListeners = new HashSet<>();

    public IndEditTab() {
        // Runs before any listener is registered and before the editors are built, so no callback
        // fires during setup.
        IndContext.initOrRefresh();

        // Each IndContext refresh calls createOrRefreshTabs, which replaces all four editor
        // instances.
        IndContext.addRefreshListener(this::createOrRefreshTabs);
        IndContext.addProfilesDataListener(this);
        IndContext.addSoundsDataListener(this);
        IndContext.addActionsDataListener(this);
        IndContext.addBindingsDataListener(this);

        // The pane must exist before createOrRefreshTabs, which fills it.
        tabbedPane = new JTabbedPane();
        createOrRefreshTabs();

        setLayout(new BorderLayout());
        add(tabbedPane);
    }

    /**
     * Creates or refresh opened tabs.
     */
    private void createOrRefreshTabs() {
        // The callback reads the osdpActionsTab field only when clicked, so it selects whichever
        // instance is current at that moment.
        profilesTab = new ProfilesTab(new ProfileEditPanel.Callback() {
            @Override
            public void onEditActionsClick() {
                tabbedPane.setSelectedComponent(osdpActionsTab);
            }

            @Override
            public void onSendClick(IndicationProfile profile) {
                sendProfile(profile);
            }
        });

        sigurActionsTab = new SigurActionsTab();
        osdpActionsTab = new OSDPActionsTab();
        soundsTab = new SoundsTab();

        // Only the Sigur editor gets the sounds listener; its clicks switch to the sounds tab
        // through onDiscreteEditSoundsClick.
        sigurActionsTab.addOnEditSoundsListener(this);

        // Remove existing tabbed pane listeners
        for (ChangeListener listener : tabbedPaneListeners) {
            // Removing the previous listener before clearing and re-adding tabs keeps exactly one
            // listener registered, and stops the rebuild itself from triggering save prompts.
            tabbedPane.removeChangeListener(listener);
        }
        tabbedPaneListeners.clear();

        tabbedPane.removeAll();
        tabbedPane.addTab(Common.getStr("IndEditTab.ProfilesTab"), profilesTab);
        tabbedPane.addTab(Common.getStr("IndEditTab.SigurActionsTab"), sigurActionsTab);
        tabbedPane.addTab(Common.getStr("IndEditTab.OSDPActionsTab"), osdpActionsTab);
        tabbedPane.addTab(Common.getStr("IndEditTab.SoundsTab"), soundsTab);

        // Refresh active tab reference
        if (activeTab == null) {
            // Active tab is first
            activeTab = (IndicationTab)tabbedPane.getSelectedComponent();
        }

        // Define and register single tab change listener
        ChangeListener changeListener = e -> {
            IndicationTab comp = (IndicationTab)tabbedPane.getSelectedComponent();
            if (activeTab != comp) {
                // Save or discard unsaved changes
                if (activeTab != null && activeTab.containsUnsavedChanges()) {
                    // Confirming applies the leaving tab's edits; declining discards them, so the
                    // switch never carries unsaved state forward.
                    if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"))) {
                        activeTab.applyChanges();
                    } else {
                        activeTab.discardChanges();
                    }
                    // Now go to tab which was clicked
                    tabbedPane.setSelectedComponent(comp);
                    // Refresh profile tabs
                    profilesTab.refreshTabs();
                }
                // Recorded for every switch, prompted or not, so the next change compares against
                // this tab.
                activeTab = comp;
            }
        };
        tabbedPane.addChangeListener(changeListener);
        tabbedPaneListeners.add(changeListener);
    }

    @Override
    public boolean validateData() {
        // Validate all
        boolean anyInvalid = Stream.of(profilesTab, osdpActionsTab, sigurActionsTab, soundsTab)
                .map(ParamEditPanel::validateData)
                .anyMatch(valid -> !valid);

        // map is lazy and anyMatch stops at the first false, so validation halts at the first
        // invalid editor, checked in the order profiles, OSDP, Sigur, sounds.
        if (anyInvalid) {
            Common.info(
                    this,
                    Common.getStr("IndEditTab.ProfilesTab.ValidationIssue"));
            return false;
        }
        return true;
    }

    @Override
    public void cfgToPanel() {
        // Nothing
    }

    @Override
    public void panelToCfg() {
        // Defaults to saving, so with no unsaved changes the user is not asked and applyChanges
        // runs with nothing to apply.
        boolean saveChanges = true;
        if (containsUnsavedChanges()) {
            saveChanges = Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"));
        }
        // Order matters: apply or discard pending edits, then each editor's panelToCfg, then one
        // IndContext commit.
        if (saveChanges) {
            applyChanges();
        } else {
            discardChanges();
        }
        // Apply all changes
        Stream.of(profilesTab, osdpActionsTab, sigurActionsTab, soundsTab)
                .forEach(ParamEditPanel::panelToCfg);

        // Commit db
        IndContext.commit();
    }

    @Override
    public boolean containsUnsavedChanges() {
        // Put tabs in map
        Map<IndicationTab, Boolean> modifiedTabMap = new LinkedHashMap<>();
        // Unlike the anyMatch streams elsewhere, all four editors are queried here, since every
        // value is computed before the map is checked.
        modifiedTabMap.put(profilesTab, profilesTab.containsUnsavedChanges());
        modifiedTabMap.put(osdpActionsTab, osdpActionsTab.containsUnsavedChanges());
        modifiedTabMap.put(sigurActionsTab, sigurActionsTab.containsUnsavedChanges());
        modifiedTabMap.put(soundsTab, soundsTab.containsUnsavedChanges());
        // Check contains changed
        return modifiedTabMap.values().stream()
                .anyMatch(modified -> modified);
    }

    @Override
    public void discardChanges() {
        // Only editors reporting changes are discarded; apply below uses the same filter.
        Stream.of(profilesTab, osdpActionsTab, sigurActionsTab, soundsTab)
                .filter(ParamEditPanel::containsUnsavedChanges)
                .forEach(ParamEditPanel::discardChanges);
    }

    @Override
    public void applyChanges() {
        Stream.of(profilesTab, osdpActionsTab, sigurActionsTab, soundsTab)
                .filter(ParamEditPanel::containsUnsavedChanges)
                .forEach(ParamEditPanel::applyChanges);
    }

    @Override
    public void onDataChanged() {
        // Every IndContext data change is forwarded to this tab's own change listeners.
        notifyChangeListeners();
    }

    @Override
    public void call() {
        // The Notifier callback is forwarded the same way.
        notifyChangeListeners();
    }

    @Override
    public void onDiscreteEditSoundsClick() {
        tabbedPane.setSelectedComponent(soundsTab);
    }

    /**
     * Pop-up send dialog box.
     */
    private void sendProfile(IndicationProfile profile) {
        // Sending needs an enclosing JDialog as parent; without one the click does nothing.
        JDialog parent = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
        if (parent == null) {
            return;
        }

        // Check data
        if (!validateData()) {
            return;
        }

        // Check is changed
        if (IndContext.changed()) {
            // Declining cancels the send; accepting runs panelToCfg, which may ask again about
            // unsaved editor changes.
            if (!Common.askConfirm(parent, Common.getStr("IndEditTab.AskForSave"))) {
                return;
            }
            panelToCfg();
        }

        // Check sending parameters
        if (!SendEmailDialog.areParamsValid(parent)) {
            // Invalid mail settings stop here.
            return;
        }

        SendEmailDialog dialog = new SendEmailDialog(parent, profile);
        dialog.setVisible(true);
    }
}
