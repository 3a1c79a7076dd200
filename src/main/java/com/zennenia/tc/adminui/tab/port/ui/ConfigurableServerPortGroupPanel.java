package com.zennenia.tc.adminui.tab.port.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.config.ServerSecurityConfiguration;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPort;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPortGroup;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;

/**
 * A UI panel for configuring a group of server ports.
 * This panel manages the enabling of the port group and individual ports,
 * and provides feedback based on connection security requirements.
 *
 * @param <T> the type of the server port that extends {@link NamedServerPort}.
 */
public class ConfigurableServerPortGroupPanel<T extends NamedServerPort> extends SwingPanelDataEditor<NamedServerPortGroup<T>> {
    private final JCheckBox portGroupEnabledCheckBox;
    private final HelpButton helpButton;
    private final Color defaultCheckBoxForeground;
    private final Color alertCheckBoxForeground = ColorHandler.ForegroundColor.ERROR.getColor();
    private final Map<String, ServerPortPanel<T>> portPanelsMap = new HashMap<>();
    boolean isTlsAllowed = false;

    /**
     * The checkbox foreground is captured before any alert colouring, so it can be restored later.
     */
    public ConfigurableServerPortGroupPanel(NamedServerPortGroup<T> portGroup) {
        setLayout(new GridBagLayout());
        portGroupEnabledCheckBox = new JCheckBox();
        defaultCheckBoxForeground = portGroupEnabledCheckBox.getForeground();
        helpButton = new HelpButton("");
        int x = 0;
        int y = 0;
        add(portGroupEnabledCheckBox, new GridBagConstraints(x++, y, 1, 1, 1, 0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        add(helpButton, new GridBagConstraints(x++, y++, 1, 1, 0, 0, GridBagConstraints.LINE_END,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        x = 0;
        // One panel per port, keyed by short name; short names must be unique in the group or
        // later panels replace earlier ones in the map.
        for (T port : portGroup.getPorts()) {
            ServerPortPanel<T> panel = new ServerPortPanel<>();
            panel.setData(port);
            panel.setShowPortName(true);
            // Panels start hidden; updateFields decides visibility from the group state.
            panel.setVisible(false);
            panel.addNotifierListener(this::notifyNotifierListeners);
            portPanelsMap.put(port.getShortName(), panel);
            add(panel, new GridBagConstraints(x, y++, 2, 1, 1, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 5, 0, 5), 0, 0));
        }
        // setData runs after the map is filled because setDataImplementation looks panels up by
        // short name.
        setData(portGroup);
        portGroupEnabledCheckBox.addItemListener(e -> {
            // Runs the same group update once per panel; the result equals a single setEnabled
            // call.
            portPanelsMap.values().forEach(p -> portGroup.setEnabled(portGroupEnabledCheckBox.isSelected()));
            updateCheckBoxAlertState();
            // updateFields re-selects the checkbox from the model; setSelected fires no event when
            // the value does not change, so this does not recurse.
            updateFields();
            notifyNotifierListeners();
        });
    }

    /**
     * Updates the state of the port group and individual port panels based on the provided
     * server security configuration.
     *
     * <p>This method checks if TLS connections are allowed and adjusts the enabled state
     * of the port group and individual port panels accordingly.
     *
     * @param securityConfiguration the server security configuration that determines
     *                              the state of the port group
     */
    public void updatePortStatesBySecurityConfig(ServerSecurityConfiguration securityConfiguration) {
        // A TLS group checkbox stays usable when TLS is disallowed but it is already checked, so
        // the user can still clear it.
        isTlsAllowed = securityConfiguration.isTlsAllowed();
        if (data.isTlsGroup()) {
            portGroupEnabledCheckBox.setEnabled(portGroupEnabledCheckBox.isSelected() || isTlsAllowed);
        }
        updateCheckBoxAlertState();

        // Only ports with a definite match change visibility here; ports returning empty keep
        // their current visibility.
        portPanelsMap.values().forEach(panel -> {
            panel.getData()
                    .portMatchSecurityConfiguration(securityConfiguration)
                    .ifPresent(match -> panel.setVisible(match && data.isEnabled()));
        });
        portPanelsMap.values().forEach(v -> v.updatePortStateBySecurityConfig(securityConfiguration));
        // The model update comes last; until then the group still holds the previous security
        // configuration.
        data.updateBySecurityConfig(securityConfiguration);
    }

    /**
     * Validates the user's input for all port panels in this configuration.
     *
     * <p>This method checks if all individual port panels have valid inputs
     * and verifies TLS restrictions based on the current configuration.
     *
     * @return true if the input is valid; false otherwise.
     */
    public boolean validateData() {
        // Every panel is validated first, yet a disallowed TLS group fails regardless of the panel
        // results.
        boolean result = portPanelsMap.values().stream().allMatch(ServerPortPanel::validateData);
        if (data.isTlsGroup() && !isTlsAllowed && portGroupEnabledCheckBox.isSelected()) {
            return false;
        }
        return result;
    }

    /**
     * Determines whether the group is currently enabled based on the checkbox state.
     *
     * @return true if the group is enabled; false otherwise.
     */
    public boolean isGroupEnabled() {
        return portGroupEnabledCheckBox.isSelected();
    }

    private void updateFields() {
        portGroupEnabledCheckBox.setText(data.getDisplayName());
        portGroupEnabledCheckBox.setSelected(data.isEnabled());
        // A port is shown only when the group is enabled and the port matches the current security
        // configuration.
        portPanelsMap.values().forEach(p -> p.setVisible(data.isEnabled() && data.isPortConfigurable(p.getData())));
        final String desc = data.getDescription();
        helpButton.setHelpMessage(desc);
        // The help button is hidden for an empty description, which would fail if getDescription
        // returned null.
        helpButton.setVisible(!desc.isEmpty());
    }

    /**
     * Non-TLS groups never get alert colouring or the TLS tooltip.
     */
    private void updateCheckBoxAlertState() {
        if (!data.isTlsGroup()) {
            return;
        }
        boolean notOk = !isTlsAllowed && portGroupEnabledCheckBox.isSelected();
        portGroupEnabledCheckBox.setForeground(notOk ? alertCheckBoxForeground : defaultCheckBoxForeground);
        portGroupEnabledCheckBox.setToolTipText(isTlsAllowed ? null : Common.getStr("AdminUi.Ports.UseTls.Tooltip"));
    }

    @Override
    public void setDataImplementation(NamedServerPortGroup<T> data) {
        // Assumes every port from getPorts was built into the map in the constructor; an unknown
        // short name gives a null panel.
        data.getPorts().forEach(port -> {
            ServerPortPanel<T> panel = portPanelsMap.get(port.getShortName());
            panel.setData(port);
        });
        updateFields();
    }

    @Override
    public NamedServerPortGroup<T> getData() {
        return data;
    }
}
