/*
 * Lets the user choose a trust store type and a user key store type from lists filtered for the
 * current OS, edit the settings of the chosen stored configuration, and edit OCSP settings.
 * Picking a type in either combo box shows only the matching panel among panels added hidden. Any
 * edit reported by a child panel, or any type change, enables OK, but only once the constructor
 * has finished. OK validates the selected trust store panel and then the key store panel, stops at
 * the first failure, and otherwise saves everything and disposes the dialog. Cancel disposes it
 * without saving.
 */
package com.zennenia.tc.security.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.security.model.CurrentKeyStoreConfigurationProvider;
import com.zennenia.tc.security.model.FileTrustStoreConfigurationRepository;
import com.zennenia.tc.security.model.FileUserKeyStoreConfigurationRepository;
import com.zennenia.tc.security.model.OCSPConfiguration;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class SecurityParametersDialog extends TCDialog {
    private final JButton okButton;
    private final FilterableComboBox trustStoreComboBox;
    private final FilterableComboBox userKeyStoreComboBox;
    /**
     * Only store types that the repository returned a configuration for get a panel, so `get` can
     * return null and callers then skip that store. If two configurations share a type, the later
     * `put` replaces the earlier panel.
     */
    private final Map<TrustStoreType, AbstractStoreConfigPanel> trustStoreConfigPanelMap = new HashMap<>();
    private final Map<UserKeyStoreType, AbstractStoreConfigPanel> userKeyStoreConfigPanelMap = new HashMap<>();
    private final OCSPConfigPanel ocspConfigPanel;

    private final CurrentKeyStoreConfigurationProvider keyStoreConfigurationProvider = new CurrentKeyStoreConfigurationProvider();
    private final OCSPConfiguration ocspConfiguration = new OCSPConfiguration();

    /**
     * Keeps `onModified` from enabling OK during construction, because `setConfiguration` fires
     * item events that reach it.
     */
    private volatile boolean isInitialized = false;

    public SecurityParametersDialog(JFrame owner) {
        super(owner, Common.getStr("SecurityParametersDialog.Title"));
        setLayout(new GridBagLayout());
        setResizable(false);

        JPanel trustStorePanel = new JPanel(new GridBagLayout());
        trustStorePanel.setBorder(new TitledBorder(Common.getStr("SecurityParametersDialog.TrustStore")));
        JLabel trustStoreLabel = new JLabel(Common.getStr("SecurityParametersDialog.TrustStore.TypeLabel"));
        trustStoreComboBox = new FilterableComboBox(TrustStoreType.getSupportedTypes());
        // A selection change also fires a DESELECTED event for the old item, so reacting only to
        // SELECTED handles each change once.
        trustStoreComboBox.addItemListener(itemEvent -> {
            if (itemEvent.getStateChange() == ItemEvent.SELECTED)
                trustStoreTypeUpdated();
        });
        FileTrustStoreConfigurationRepository trustConfigRepo = new FileTrustStoreConfigurationRepository();
        trustConfigRepo.loadConfigurations();
        trustConfigRepo
                .getStoreConfigurations()
        .forEach(config -> {
            trustStoreConfigPanelMap.put(
                    config.getStoreType(),
                    new FileTrustStoreConfigPanel(config)
            );
        });
        // The label and combo box share row 0, and the `y++` after the combo box gives each config
        // panel its own row spanning both columns.
        int y = 0;
        trustStorePanel.add(trustStoreLabel, new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        trustStorePanel.add(trustStoreComboBox, new GridBagConstraints(1, y++, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        // HashMap iteration order is unspecified, so row order can vary, but at most one panel is
        // visible at a time.
        for (AbstractStoreConfigPanel trustStoreConfigPanel : trustStoreConfigPanelMap.values()) {
            trustStoreConfigPanel.setChangeListener(this::onModified);
            trustStorePanel.add(trustStoreConfigPanel, new GridBagConstraints(0, y++, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 5, 0), 0, 0));
            trustStoreConfigPanel.setVisible(false);
        }


        JPanel keyStorePanel = new JPanel(new GridBagLayout());
        keyStorePanel.setBorder(new TitledBorder(Common.getStr("SecurityParametersDialog.KeyStore")));
        JLabel keyStoreLabel = new JLabel(Common.getStr("SecurityParametersDialog.KeyStore.TypeLabel"));
        userKeyStoreComboBox = new FilterableComboBox(UserKeyStoreType.getSupportedTypes());
        userKeyStoreComboBox.addItemListener(itemEvent -> {
            if (itemEvent.getStateChange() == ItemEvent.SELECTED)
                keyStoreTypeUpdated();
        });
        FileUserKeyStoreConfigurationRepository keyStoreConfigRepo = new FileUserKeyStoreConfigurationRepository();
        keyStoreConfigRepo.loadConfigurations();
        keyStoreConfigRepo.getStoreConfigurations().forEach(config -> {
            userKeyStoreConfigPanelMap.put(
                    config.getStoreType(),
                    new FileUserKeyStoreConfigPanel(config)
            );
        });
        y = 0;
        keyStorePanel.add(keyStoreLabel, new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        keyStorePanel.add(userKeyStoreComboBox, new GridBagConstraints(1, y++, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        for (AbstractStoreConfigPanel userKeyStoreConfigPanel : userKeyStoreConfigPanelMap.values()) {
            userKeyStoreConfigPanel.setChangeListener(this::onModified);
            keyStorePanel.add(userKeyStoreConfigPanel, new GridBagConstraints(0, y++, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 5, 0), 0, 0));
            userKeyStoreConfigPanel.setVisible(false);
        }


        // The stored OCSP settings are loaded before the configuration is handed to its panel, and
        // the same instance is saved on OK.
        ocspConfiguration.loadConfiguration();
        ocspConfigPanel = new OCSPConfigPanel(ocspConfiguration);
        ocspConfigPanel.setListener(this::onModified);

        Dimension buttonSize = new Dimension(150, 30);
        okButton = new JButton(Common.getStr("Common.ok"));
        okButton.addActionListener(e -> onOkButtonClicked());
        okButton.setPreferredSize(buttonSize);
        // OK stays disabled until the first change, so an untouched dialog can only be cancelled.
        okButton.setEnabled(false);
        JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.addActionListener(e -> onCancelClick());
        cancelButton.setPreferredSize(buttonSize);

        JPanel mainButtonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        mainButtonPanel.add(okButton);
        mainButtonPanel.add(cancelButton);

        // A filler with weighty 1 takes up the spare height, keeping the button row at the bottom
        // and anchored to the right.
        y = 0;
        add(trustStorePanel, new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        add(keyStorePanel, new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        add(ocspConfigPanel, new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        add(new JPanel(), new GridBagConstraints(0, y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(mainButtonPanel, new GridBagConstraints(0, y, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

        setSize(550, 450);
        center();
        // Must run before `isInitialized` is set, so the initial selection shows its panel without
        // enabling OK.
        setConfiguration();
        isInitialized = true;
    }

    public void showDialog() {
        setVisible(true);
    }

    /**
     * OK is enabled at most once and is never disabled again while the dialog is open.
     */
    private void onModified() {
        if (isInitialized && !okButton.isEnabled())
            okButton.setEnabled(true);
    }

    private void trustStoreTypeUpdated() {
        TrustStoreType selectedTrustSoreType = getSelectedTrustStoreType();
        // Every other panel is hidden. If the selected type has no panel, none is visible.
        trustStoreConfigPanelMap.forEach((trustStoreType, panel) -> panel.setVisible(trustStoreType == selectedTrustSoreType));
        onModified();
    }

    private void keyStoreTypeUpdated() {
        UserKeyStoreType selectedUserKeySoreType = getSelectedUserKeyStoreType();
        userKeyStoreConfigPanelMap.forEach((userKeyStoreType, panel) -> panel.setVisible(userKeyStoreType == selectedUserKeySoreType));
        onModified();
    }

    private void freeResourcesAndClose() {
        dispose();
    }

    private void onCancelClick() {
        freeResourcesAndClose();
    }

    /**
     * Trust store is checked before key store. On any exception the error is logged and shown, the
     * dialog stays open and nothing is saved.
     */
    private void onOkButtonClicked() {
        try {
            checkTrustStoreConfig();
        } catch (Exception ex) {
            // The message is the localized heading, a newline, "> " and the exception's
            // `toString`.
            String errMsg = Common.getStr("SecurityParametersDialog.TrustStore.ValidationFailed") + "\n> " + ex;
            Common.logException(errMsg, ex);
            Common.error(this, errMsg);
            return;
        }

        try {
            checkUserKeyStoreConfig();
        } catch (Exception ex) {
            String errMsg = Common.getStr("SecurityParametersDialog.UserKeyStore.ValidationFailed") + "\n> " + ex;
            Common.logException(errMsg, ex);
            Common.error(this, errMsg);
            return;
        }

        saveConfiguration();
        freeResourcesAndClose();
    }

    /**
     * A selected type with no config panel has nothing to validate and passes.
     */
    private void checkTrustStoreConfig() throws Exception {
        TrustStoreType selectedTrustStoreType = getSelectedTrustStoreType();
        AbstractStoreConfigPanel configPanel = trustStoreConfigPanelMap.get(selectedTrustStoreType);
        if (configPanel != null) {
            configPanel.checkParameters();
        }
    }

    private void checkUserKeyStoreConfig() throws Exception {
        UserKeyStoreType selectedUserKeyStoreType = getSelectedUserKeyStoreType();
        AbstractStoreConfigPanel configPanel = userKeyStoreConfigPanelMap.get(selectedUserKeyStoreType);
        if (configPanel != null) {
            configPanel.checkParameters();
        }
    }

    /**
     * Selecting items here fires the item listeners, which show the matching panels.
     */
    private void setConfiguration() {
        trustStoreComboBox.setSelectedItem(keyStoreConfigurationProvider.getCurrentTrustStoreType());
        userKeyStoreComboBox.setSelectedItem(keyStoreConfigurationProvider.getCurrentUserKeyStoreType());
    }

    /**
     * Both types are saved first. Only the panels of the selected types save their settings, so
     * edits made in hidden panels are dropped. OCSP settings are always saved.
     */
    private void saveConfiguration() {
        TrustStoreType selectedTrustStoreType = getSelectedTrustStoreType();
        UserKeyStoreType selectedUserKeyStoreType = getSelectedUserKeyStoreType();
        keyStoreConfigurationProvider.saveCurrentTrustStoreType(selectedTrustStoreType);
        keyStoreConfigurationProvider.saveCurrentUserKeyStoreType(selectedUserKeyStoreType);

        AbstractStoreConfigPanel trustStoreConfigPanel = trustStoreConfigPanelMap.get(selectedTrustStoreType);
        AbstractStoreConfigPanel userKeyStoreConfigPanel = userKeyStoreConfigPanelMap.get(selectedUserKeyStoreType);

        if (trustStoreConfigPanel != null) {
            trustStoreConfigPanel.saveConfiguration();
        }
        if (userKeyStoreConfigPanel != null) {
            userKeyStoreConfigPanel.saveConfiguration();
        }
        ocspConfiguration.saveConfiguration();
    }

    /**
     * An index below zero means nothing is selected. The method falls back to DEFAULT and selects
     * it in the combo box as a side effect, which can fire the item listener. For example, with no
     * selection it returns DEFAULT and the box then shows DEFAULT.
     */
    private TrustStoreType getSelectedTrustStoreType() {
        int idx = trustStoreComboBox.getSelectedIndex();
        TrustStoreType selectedTrustSoreType;
        if (idx < 0) {
            selectedTrustSoreType = TrustStoreType.DEFAULT;
            trustStoreComboBox.setSelectedItem(selectedTrustSoreType);
        } else {
            selectedTrustSoreType = (TrustStoreType) trustStoreComboBox.getItemAt(idx);
        }
        return selectedTrustSoreType;
    }

    /**
     * Same fallback as the trust store getter, using NOT_USED when nothing is selected.
     */
    private UserKeyStoreType getSelectedUserKeyStoreType() {
        int idx = userKeyStoreComboBox.getSelectedIndex();
        UserKeyStoreType selectedUserKeySoreType;
        if (idx < 0) {
            selectedUserKeySoreType = UserKeyStoreType.NOT_USED;
            userKeyStoreComboBox.setSelectedItem(selectedUserKeySoreType);
        } else {
            selectedUserKeySoreType = (UserKeyStoreType) userKeyStoreComboBox.getItemAt(idx);
        }
        return selectedUserKeySoreType;
    }
}
