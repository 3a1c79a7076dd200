package com.zennenia.tc.Integration.BiosmartPalmJet.smarthub;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * This edits how to reach the PalmJet SmartHub: its host, port, login and password.
 */
public class BiosmartPalmJetSmartHubSettingsEditor extends SwingPanelDataEditor<BiosmartPalmJetSmartHubSettingsHolder> {
    /**
     * Every field gets the same preferred size, 200 by 20 pixels.
     */
    private static final Dimension FIELD_SIZE = new Dimension(200, 20);
    private final JTextField hostField = new JTextField();
    private final NumberTextField portField = NumberTextField.getPortTextField();
    private final JTextField loginField = new JTextField();
    private final JPasswordField passwordField = new JPasswordField();

    public BiosmartPalmJetSmartHubSettingsEditor() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(0, 0, 0, 0),
                Common.getStr("BiometricsEditTab.BiosmartPalmJet.SmartHub.Title")));

        // One listener is shared by all fields, so an edit in any of them notifies the owner.
        DocumentListener dl = new Common.DocumentListenerAdapter(e -> notifyNotifierListeners());
        String[] labels = {"Host", "Port", "Login", "Password"};
        // Labels and fields are paired by index, and i is also the grid row, so both arrays must
        // keep the same order and length.
        JTextField[] fields = {hostField, portField, loginField, passwordField};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setPreferredSize(FIELD_SIZE);
            fields[i].getDocument().addDocumentListener(dl);
            // The label key is the prefix plus the label name, for example
            // "BiometricsEditTab.BiosmartPalmJet.SmartHub.Port".
            add(new JLabel(Common.getStr("BiometricsEditTab.BiosmartPalmJet.SmartHub." + labels[i]) + ":"),
                    new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
            // The field column takes all extra width, but with fill NONE each field keeps its
            // preferred size.
            add(fields[i], new GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        }
    }

    @Override
    protected void setDataImplementation(BiosmartPalmJetSmartHubSettingsHolder data) {
        hostField.setText(data.host());
        portField.setValue(data.port());
        loginField.setText(data.login());
        // The stored password is a char array and is turned into a String for the field.
        passwordField.setText(new String(data.password()));
    }

    @Override
    public BiosmartPalmJetSmartHubSettingsHolder getData() throws IncompleteEntityException {
        // Only the host is trimmed; login and password are taken exactly as typed, and an empty
        // port becomes 0.
        return new BiosmartPalmJetSmartHubSettingsHolder(
                hostField.getText().trim(),
                portField.getText().isEmpty() ? 0 : portField.getValue(),
                loginField.getText(),
                passwordField.getPassword());
    }
}
