/*
 * Edits one ServerPort in a single row: a protocol label, a port number field, an optional name
 * label, and a TLS checkbox that is shown only for NamedTLSServerPort data. Each edit is written
 * straight into the bound port object and then notifies listeners, so the port model holds the
 * state callers read back. updatePortStateBySecurityConfig records whether TLS is allowed.
 * Selecting TLS while it is not allowed colors the checkbox as an error and makes validateData
 * return false.
 */
package com.zennenia.tc.adminui.tab.port.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.config.ServerSecurityConfiguration;
import com.zennenia.tc.adminui.tab.port.model.NamedServerPort;
import com.zennenia.tc.adminui.tab.port.model.NamedTLSServerPort;
import com.zennenia.tc.adminui.tab.port.model.ServerPort;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ServerPortPanel<T extends ServerPort> extends SwingPanelDataEditor<T> {
    private final JLabel networkPortTypeLabel;
    private final NumberTextField portValueField;
    private final JLabel portNameLabel;
    private final JCheckBox useSSlCheckBox;
    private final Color defaultCheckBoxForeground;
    private final Color alertCheckBoxForeground = ColorHandler.ForegroundColor.ERROR.getColor();
    private boolean showPortName = false;
    private boolean isTlsAllowed = false;

    public ServerPortPanel() {
        setLayout(new GridBagLayout());
        networkPortTypeLabel = new JLabel();
        portValueField = NumberTextField.getPortTextField();
        portValueField.setPreferredSize(new Dimension(40, 20));
        // Each accepted number is written to the port. setPortValue throws for values outside
        // 0..65535.
        portValueField.addEntityListener(e -> {
            data.setPortValue(e);
            notifyNotifierListeners();
        });
        portNameLabel = new JLabel();
        // showPortName is still false here, so the label starts hidden until setShowPortName(true)
        // is called.
        portNameLabel.setVisible(showPortName);
        useSSlCheckBox = new JCheckBox(Common.getStr("AdminUI.Ports.UseTls"));
        useSSlCheckBox.addItemListener(e -> {
            // Non-TLS ports ignore the checkbox; updateFields also hides it for them.
            if (data instanceof NamedTLSServerPort) {
                ((NamedTLSServerPort) data).setUseTls(useSSlCheckBox.isSelected());
            }
            updateCheckBoxAlertState();
            notifyNotifierListeners();
        });
        // Captured before any alert coloring so the original color can be restored.
        defaultCheckBoxForeground = useSSlCheckBox.getForeground();
        int x = 0;
        int y = 0;
        add(networkPortTypeLabel, new GridBagConstraints(x++, y, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        add(portValueField, new GridBagConstraints(x++, y, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        add(portNameLabel, new GridBagConstraints(x++, y, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        add(useSSlCheckBox, new GridBagConstraints(x++, y, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The trailing empty panel fills the remaining width, which keeps the row's controls
        // packed to the left.
        add(new JPanel(), new GridBagConstraints(x++, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void setShowPortName(boolean showPortName) {
        this.showPortName = showPortName;
        portNameLabel.setVisible(showPortName);
    }

    public void updatePortStateBySecurityConfig(ServerSecurityConfiguration securityConfiguration) {
        isTlsAllowed = securityConfiguration.isTlsAllowed();
        // A selected checkbox stays enabled even when TLS is not allowed, so the user can clear
        // the invalid choice. An unselected one is locked while TLS is not allowed.
        useSSlCheckBox.setEnabled(useSSlCheckBox.isSelected() || isTlsAllowed);
        updateCheckBoxAlertState();
    }

    public boolean validateData() {
        // Fails only when TLS is selected but not allowed. Before any security update,
        // isTlsAllowed is false, so a selected box fails.
        return isTlsAllowed || !useSSlCheckBox.isSelected();
    }

    private void updateCheckBoxAlertState() {
        boolean notOk = !isTlsAllowed && useSSlCheckBox.isSelected();
        useSSlCheckBox.setForeground(notOk ? alertCheckBoxForeground : defaultCheckBoxForeground);
        // The restriction tooltip appears whenever TLS is not allowed, even if the box is
        // unselected.
        useSSlCheckBox.setToolTipText(isTlsAllowed ? null : Common.getStr("AdminUi.Ports.UseTls.Tooltip"));
    }

    private void updateFields() {
        networkPortTypeLabel.setText(data.getNetworkPortType().name());
        portValueField.setText(String.valueOf(data.getPortValue()));
        if (showPortName && data instanceof NamedServerPort) {
            portNameLabel.setText(((NamedServerPort) data).getDisplayName());
        }
        boolean tlsPortClass = data instanceof NamedTLSServerPort;
        useSSlCheckBox.setVisible(tlsPortClass);
        if (tlsPortClass) {
            // setSelected fires the item listener when the state changes, which writes the same
            // value back into the port and notifies listeners.
            useSSlCheckBox.setSelected(((NamedTLSServerPort) data).isUseTls());
        }

    }

    @Override
    public void setDataImplementation(T data) {
        // Only refreshes the widgets. The TLS permission and alert state keep their last values
        // until the next security update.
        updateFields();
    }

    @Override
    public T getData() {
        return data;
    }


}
