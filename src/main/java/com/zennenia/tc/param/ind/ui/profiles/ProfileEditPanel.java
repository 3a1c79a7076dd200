/*
 * Edits one IndicationProfile: its name, its type, a no-events indication panel chosen by type,
 * and the type-specific SigurPanel. fromProfile loads every part with ignoreModifications set, so
 * the events raised while filling in the controls are not counted as edits. After that, any change
 * runs the shared change listener, which sets modified, updates the buttons and calls
 * Callback.onChange. Apply builds a new profile from the controls and swaps it in through
 * IndContext.updateProfile, while Discard reloads the stored profile. ignoreRefresh turns
 * refresh() into a no-op while an apply is writing.
 */
package com.zennenia.tc.param.ind.ui.profiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * Панель редактирования профиля.
 */
public class ProfileEditPanel extends JPanel {

    private static final Insets insets = new Insets(2, 2, 2, 2);

    // Имена, начинающиеся с этих символов, недоступны для пользовательских профилей
    private static final String RESERVED_CHARACTERS_FOR_DEFAULT_PROFILES = "$!";

    private final JTextField nameTextField;
    private final FilterableComboBox typeComboBox;
    private final NoEventsPanel noEventsPanel;
    private final OSDPNoEventsPanel osdpNoEventsPanel;
    private final SigurPanel sigurPanel;
    private final JButton sendButton, applyButton, discardButton;
    /**
     * The profile being edited; null hides the whole panel. After an apply it points to the
     * replacement profile.
     */
    private IndicationProfile profile = null;
    /**
     * True only while fromProfile fills the controls, so their change events are ignored.
     */
    private boolean ignoreModifications = false;
    /**
     * True only while toProfile writes, so any refresh() call in that window returns at once.
     */
    private boolean ignoreRefresh = false;
    private boolean modified = false;


    /**
     * A name made only of spaces counts as empty, so "  " fails; updateView uses this to enable
     * Apply.
     */
    public boolean checkValues() {
        return !nameTextField.getText().trim().isEmpty();
    }

    /**
     * Rebuilds the SigurPanel tabs, then reloads the edited profile only if IndContext still
     * contains it. The reload clears modified, so unsaved edits are lost.
     */
    public void refresh() {
        if (ignoreRefresh) {
            return;
        }
        sigurPanel.createOrRefreshTabs();
        if (profile != null) {
            if (IndContext.getProfiles().contains(profile)) {
                fromProfile(profile);
            }
        }
    }

    /**
     * Hooks for the owner: Send passes the profile currently held, and onChange does nothing by
     * default.
     */
    public interface Callback {

        void onSendClick(IndicationProfile profile);

        void onEditActionsClick();

        default void onChange() {
        }
    }

    public ProfileEditPanel(Callback callback) {
        super(new GridBagLayout());

        // Shared by all child controls; the event object is never read, so callers may pass null.
        ChangeListener changeListener = e -> {
            if (ignoreModifications) {
                return;
            }
            modified = true;
            updateView();
            callback.onChange();
        };

        JLabel profileNameLabel = new JLabel(Common.getStr("ProfileEditPanel.profileNameLabel"));
        nameTextField = new TextFieldWithContextMenu();
        // Each document change to the name, whether typed or set by setText, goes through the
        // shared listener.
        nameTextField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> changeListener.stateChanged(null)));
        JLabel profileTypeLabel = new JLabel(Common.getStr("ProfileEditPanel.profileTypeLabel"));
        typeComboBox = new FilterableComboBox(IndicationProfile.ProfileType.values());
        noEventsPanel = new NoEventsPanel(changeListener);
        noEventsPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("SigurPanel.noEventsPanel.border")));
        osdpNoEventsPanel = new OSDPNoEventsPanel(changeListener);
        osdpNoEventsPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("SigurPanel.noEventsPanel.border")));
        // Hidden until a profile of an OSDP type is loaded or selected.
        osdpNoEventsPanel.setVisible(false);
        sigurPanel = new SigurPanel(changeListener);

        // Shows the OSDP panel for OSDP_STANDARD and SIGUR_READER_OSDP, and the other panel for
        // SIGUR_READER_WIEGAND, SSDP and SIGUR_READER_USB. Any other type leaves visibility as it
        // was. Both panels share grid row 2, so only one is meant to be visible.
        typeComboBox.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            if ((IndicationProfile.ProfileType) typeComboBox.getSelectedItem() == IndicationProfile.ProfileType.OSDP_STANDARD
                    || (IndicationProfile.ProfileType) typeComboBox.getSelectedItem() == IndicationProfile.ProfileType.SIGUR_READER_OSDP) {
                osdpNoEventsPanel.setVisible(true);
                noEventsPanel.setVisible(false);
            }
            if ((IndicationProfile.ProfileType) typeComboBox.getSelectedItem() == IndicationProfile.ProfileType.SIGUR_READER_WIEGAND
                    || (IndicationProfile.ProfileType) typeComboBox.getSelectedItem() == IndicationProfile.ProfileType.SSDP
                    || (IndicationProfile.ProfileType) typeComboBox.getSelectedItem() == IndicationProfile.ProfileType.SIGUR_READER_USB) {
                osdpNoEventsPanel.setVisible(false);
                noEventsPanel.setVisible(true);
            }
            sigurPanel.setProfileType((IndicationProfile.ProfileType) typeComboBox.getSelectedItem());
            changeListener.stateChanged(null);
        });


        sendButton = new JButton(Common.getStr("ProfileEditPanel.sendButton"));
        // Sends the profile as last loaded or applied, not the unsaved control state; updateView
        // disables Send while there are unsaved changes.
        sendButton.addActionListener(e -> callback.onSendClick(profile));
        applyButton = new JButton(Common.getStr("ProfileEditPanel.applyButton"));
        applyButton.addActionListener(e -> onApplyClicked());
        discardButton = new JButton(Common.getStr("ProfileEditPanel.discardButton"));
        discardButton.addActionListener(e -> onDiscardClicked());

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(profileNameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        panel.add(nameTextField, new GridBagConstraints(1, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        panel.add(profileTypeLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        panel.add(typeComboBox, new GridBagConstraints(1, 1, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        panel.add(noEventsPanel, new GridBagConstraints(0, 2, 2, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        panel.add(osdpNoEventsPanel, new GridBagConstraints(0, 2, 2, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        panel.add(sigurPanel, new GridBagConstraints(0, 3, 2, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
        // An empty filler in row 5 with vertical weight 1 takes the leftover height, so the form
        // stays at the top of the scroll pane.
        panel.add(new JPanel(), new GridBagConstraints(0, 5, 2, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));

        add(new JScrollPane(panel), new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
        add(buildButtonsPanel(), new GridBagConstraints(0, 1, 2, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));

    }

//    Применить
    public void onApplyClicked() {
        // The name is trimmed and tested for the whole prefix "$!", so "  $!x" is rejected while
        // "$x" or "!x" passes. A rejected name leaves the edits and the modified flag as they are.
        if (nameTextField.getText().trim().startsWith(RESERVED_CHARACTERS_FOR_DEFAULT_PROFILES)) {
            Common.info(SwingUtilities.getWindowAncestor(this), Common.getStr("ProfileEditPanel.profileNameError"));
        } else {
            toProfile();
        }
    }

    //    Отменить
    public void onDiscardClicked() {
        // Reloading the stored profile refills every control and clears modified.
        fromProfile(profile);
    }

    /**
     * Null hides the panel and leaves the controls holding their previous values.
     */
    public void fromProfile(IndicationProfile profile) {
        this.profile = profile;

        if (profile == null) {
            setVisible(false);
            return;
        } else {
            setVisible(true);
        }

        ignoreModifications = true;
        // Visibility is set here as well as in the type combo's listener, since selecting the type
        // the combo already shows may fire no item event.
        if (profile.getType() == IndicationProfile.ProfileType.OSDP_STANDARD
                || profile.getType() == IndicationProfile.ProfileType.SIGUR_READER_OSDP) {
            osdpNoEventsPanel.setVisible(true);
            noEventsPanel.setVisible(false);
        }
        if (profile.getType() == IndicationProfile.ProfileType.SIGUR_READER_WIEGAND
                || profile.getType() == IndicationProfile.ProfileType.SSDP
                || profile.getType() == IndicationProfile.ProfileType.SIGUR_READER_USB) {
            osdpNoEventsPanel.setVisible(false);
            noEventsPanel.setVisible(true);
        }
        nameTextField.setText(profile.getName());
        typeComboBox.setSelectedItem(profile.getType());
        nameTextField.setEditable(!profile.isIsReadOnly());
        typeComboBox.setEnabled(!profile.isIsReadOnly());
        // Both no-events panels load whatever the type is. The profile therefore needs an action
        // for event 0x8000 with LED type CONTINUOUS or MULTIPLE_CONTINUOUS, or the OSDP panel's
        // fromProfile throws.
        noEventsPanel.fromProfile(profile);
        osdpNoEventsPanel.fromProfile(profile);
        sigurPanel.fromProfile(profile);
        // Cleared only after every child has loaded, so the spinner, document and combo events
        // raised during loading are ignored.
        ignoreModifications = false;
        modified = false;

        updateView();
    }

    public boolean isModified() {
        return modified;
    }

    private JPanel buildButtonsPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(sendButton, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        panel.add(new JPanel(), new GridBagConstraints(1, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        panel.add(applyButton, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        panel.add(discardButton, new GridBagConstraints(3, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        return panel;
    }

    /**
     * Send is enabled only when there are no unsaved changes. Apply needs an editable profile,
     * changes and a non-blank name. Discard needs an editable profile and changes.
     */
    private void updateView() {
        final boolean enabled = profile != null && !profile.isIsReadOnly();
        sendButton.setEnabled(!modified);
        applyButton.setEnabled(enabled && modified);
        applyButton.setEnabled(enabled && modified && checkValues());
        discardButton.setEnabled(enabled && modified);
    }

    private void toProfile() {
        if (profile == null) {
            return;
        }
        // Set before any write, so a refresh arriving during the update does not reload the old
        // profile over the controls.
        ignoreRefresh = true;
        final IndicationProfile.ProfileType type = (IndicationProfile.ProfileType) typeComboBox.getSelectedItem();
        // Built from the combo's type and the trimmed name, keeping the memory id and id of the
        // profile it replaces.
        final IndicationProfile newProfile = new IndicationProfile(profile.memoryId(), profile.getId(), type,
                nameTextField.getText().trim(), false);

        if (newProfile.getType() == IndicationProfile.ProfileType.OSDP_STANDARD
                || newProfile.getType() == IndicationProfile.ProfileType.SIGUR_READER_OSDP) {
            // The no-events panels write their action into the current profile, while sigurPanel
            // writes into newProfile; both happen before IndContext.updateProfile.
            osdpNoEventsPanel.toProfile(profile);
        }
        if (newProfile.getType() == IndicationProfile.ProfileType.SIGUR_READER_WIEGAND
                || newProfile.getType() == IndicationProfile.ProfileType.SSDP
                || newProfile.getType() == IndicationProfile.ProfileType.SIGUR_READER_USB) {
            noEventsPanel.toProfile(profile);
        }


        sigurPanel.toProfile(newProfile);
        IndContext.updateProfile(profile, newProfile);
        // From here on, Send and later applies use the replacement profile.
        profile = newProfile;
        modified = false;
        updateView();
        ignoreRefresh = false;
    }
}
