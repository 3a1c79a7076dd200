/*
 * A form for one OSDP encryption profile: a name field and an AES key entered as text, plus a
 * button that fills the key field with a random 16-byte key. Any edit to either field notifies the
 * editor's listeners. setDataImplementation loads a profile and shows its key in upper case.
 * getData parses and checks both fields, then builds a new profile that keeps the id of the loaded
 * one.
 */
package com.zennenia.tc.param.osdpencryptprofiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.OsdpEncryptProfile;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.LimitedTextField;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.SecureRandom;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * OSDP encryption aes key Editor
 */
public class OsdpEncryptProfileEditor extends SwingPanelDataEditor<OsdpEncryptProfile> {
    private final LimitedTextField nameTextField;
    private final JTextField keyField;

    public OsdpEncryptProfileEditor() {
        setLayout(new GridBagLayout());
        JLabel nameLabel = new JLabel(Common.getStr("Common.Name"));
        nameTextField = new LimitedTextField(100);

        add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(nameTextField, new GridBagConstraints(1, 0, 2, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        JLabel keyLabel = new JLabel(Common.getStr("OSDP.ProfilesEditTab.AesKey"));
        keyField = new TextFieldWithContextMenu();
        JButton keyGenButton = new JButton(Common.getStr("OSDP.ProfilesEditTab.AesKeyAutoGen"));
        add(keyLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(keyField, new GridBagConstraints(1, 1, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(keyGenButton, new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        // Document events fire on every insert and removal, so listeners learn of each keystroke,
        // paste, or generated key.
        nameTextField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(
                e -> notifyNotifierListeners()
        ));
        keyField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(
                e -> notifyNotifierListeners()
        ));

        keyGenButton.addActionListener(e -> generateAndSetKey());
    }

    @Override
    public void setDataImplementation(OsdpEncryptProfile data) {
        nameTextField.setText(data.name);
        // A profile with no key shows an empty field.
        keyField.setText(data.aesKey != null ? data.aesKey.toUpperCase() : "");
    }

    @Override
    public OsdpEncryptProfile getData() throws IncompleteEntityException {
        // The key is parsed before the name is checked, so an unparseable key is reported as
        // IncorrectAES even when the name is also empty. A key that decodes to 15 or 17 bytes is
        // rejected by the length check below.
        byte[] aesKey;
        try {
            aesKey = Common.hexStringToBytes(keyField.getText());
        } catch (Exception e) {
            throw new IncompleteEntityException(Common.getStr("OsdpEncryptProfile.IncorrectAES"));
        }

        if (nameTextField.getText().isEmpty()) {
            throw new IncompleteEntityException(Common.getStr("OsdpEncryptProfile.IncorrectName"));
        }

        // AES-128 key: 16 bytes
        if (aesKey == null || aesKey.length != 16)
            throw new IncompleteEntityException(Common.getStr("OsdpEncryptProfile.IncorrectAES"));

        // data is the profile last loaded, so an edited profile keeps its id. The key is stored as
        // the field text exactly as typed, not as the decoded bytes.
        return new OsdpEncryptProfile(data != null ? data.id : null, nameTextField.getText(), keyField.getText());
    }

    /**
     * Each of the 16 random bytes is masked with 0xff so a negative byte such as -1 formats as FF.
     * Every byte gives two digits, 32 characters in all. Setting the text fires the key field's
     * document listener.
     */
    private void generateAndSetKey() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        String keyStr = sb.toString().toUpperCase();
        keyField.setText(keyStr);
    }
}
