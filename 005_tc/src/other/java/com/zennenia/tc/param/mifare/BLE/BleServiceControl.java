/*
 * Edits the BLE service settings as a two-row form: a read-only server UUID and a service
 * password. cfgToControl fills both fields from MifareDbParams, and password edits are reported
 * through fireModification. validateControl rejects a blank password. controlToCfg writes back
 * only the trimmed password under the BLE qualifier, so the UUID is shown but never saved from
 * here.
 */
package com.zennenia.tc.param.mifare.BLE;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Управление настройками сервиса BLE
 */
class BleServiceControl extends MifareEditorControl {

    private final JTextField serverUuidField;
    private final JTextField passwordField;

    BleServiceControl() {
        // Inserts and removals both count as edits, so typing or deleting in the password field
        // marks the editor as modified.
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                fireModification();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                fireModification();
            }

            // changedUpdate reports attribute changes rather than text edits, so it does not mark
            // the form modified.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        };

        JLabel serverUuidLabel = new JLabel(Common.getStr("MifareEditTab.BLE.Server.UUID"));
        serverUuidField = new TextFieldWithContextMenu();
        // Display-only: the value is read from the SERVER section in cfgToControl and is never
        // written back.
        serverUuidField.setEditable(false);

        JLabel passwordLabel = new JLabel(Common.getStr("MifareEditTab.BLE.Service.Password"));
        passwordField = new JPasswordField();
        // FlatLaf client property that adds a button for showing the typed password.
        passwordField.putClientProperty("FlatLaf.style", "showRevealButton:true");
        passwordField.getDocument().addDocumentListener(documentListener);

        // Labels sit in column 0 with weightx 0 and fields in column 1 with weightx 1, so only the
        // fields take extra width; the second row gets a 5 px top inset and the fields a 5 px left
        // inset.
        setLayout(new GridBagLayout());
        add(serverUuidLabel, new GridBagConstraints(
                0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        add(serverUuidField, new GridBagConstraints(
                1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0), 0, 0));
        add(passwordLabel, new GridBagConstraints(
                0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        add(passwordField, new GridBagConstraints(
                1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
    }

    @Override
    public boolean validateControl() {
        // Trimming makes a whitespace-only entry such as "   " count as empty, which shows an info
        // dialog and returns false.
        String password = passwordField.getText().trim();
        if (password.isEmpty()) {
            Common.info(this, Common.getStr("MifareEditTab.BLE.Service.EmptyPassword"));
            return false;
        }
        return true;
    }

    @Override
    public void cfgToControl() {
        String qualifier = "BLE";
        String password = MifareDbParams.getString(qualifier, "SERVICE_PASSWORD");
        // A missing or empty stored password is replaced by a fixed fallback, so the field is not
        // blank after loading.
        if (password == null || password.isEmpty()){
            password = "default-password";
        }
        String serverUIID = MifareDbParams.getString("SERVER", "UUID", "");

        passwordField.setText(password);
        serverUuidField.setText(serverUIID);
    }

    @Override
    public void controlToCfg() {
        String qualifier = "BLE";
        // Trimmed the same way validateControl checks it, so surrounding spaces are never stored.
        MifareDbParams.setString(qualifier, "SERVICE_PASSWORD", passwordField.getText().trim());
    }
}
