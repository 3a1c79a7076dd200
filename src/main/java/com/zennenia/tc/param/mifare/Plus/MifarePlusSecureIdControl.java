package com.zennenia.tc.param.mifare.Plus;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.SecureRandom;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Editor for the Plus secure-ID settings stored under qualifier "P": the data block (hex) and the
 * 32-digit hex AES key of its sector, as the reader uses them on security level 3.
 */
class MifarePlusSecureIdControl extends MifareEditorControl {
    private static final String QUALIFIER = MifareDbParams.PLUS_DB_QUALIFIER;
    private static final String DEFAULT_KEY = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

    private final JTextField blockField = new TextFieldWithContextMenu();
    private final JTextField keyField = new TextFieldWithContextMenu();

    MifarePlusSecureIdControl() {
        DocumentListener modificationListener = new DocumentListener() {
            public void removeUpdate(DocumentEvent e) { fireModification(); }
            public void insertUpdate(DocumentEvent e) { fireModification(); }
            public void changedUpdate(DocumentEvent e) {}
        };
        // Both fields report every insert and remove, including the ones setText causes in
        // cfgToControl, since nothing here suppresses them.
        blockField.getDocument().addDocumentListener(modificationListener);
        keyField.getDocument().addDocumentListener(modificationListener);

        HelpButton blockHelp = new HelpButton(Common.getStr("MifareEditTab.Plus.BlockHelp"));
        blockHelp.setPreferredSize(new Dimension(20, 20));
        HelpButton keyHelp = new HelpButton(Common.getStr("MifareEditTab.Plus.KeyHelp"));
        keyHelp.setPreferredSize(new Dimension(20, 20));
        JButton keyGenButton = new JButton(Common.getStr("MifareEditTab.Plus.KeyGen"));
        keyGenButton.setFocusPainted(false);
        keyGenButton.setPreferredSize(new Dimension(200, 20));
        keyGenButton.addActionListener(e -> generateKey());

        setLayout(new GridBagLayout());
        add(new JLabel(Common.getStr("MifareEditTab.Plus.Block")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The block field spans columns 1 and 2 so it lines up with the key field and generate
        // button in the row below.
        add(blockField, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        add(blockHelp, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        add(new JLabel(Common.getStr("MifareEditTab.Plus.Key")), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        add(keyField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(keyGenButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(keyHelp, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
    }

    /**
     * A data block is 1..255 and not a sector trailer (every 4th block below 128, every 16th
     * from 128).
     */
    private static boolean isValidBlock(int block) {
        // For example 3 and 127 are trailers, 128 is a data block and 143 (128 + 15) is a trailer.
        // Block 0 is always rejected.
        return block >= 1 && block <= 255 && !(block < 128 ? block % 4 == 3 : block % 16 == 15);
    }

    private static boolean isValidKey(String key) {
        return key.length() == 32 && key.matches("[0-9A-Fa-f]+");
    }

    @Override
    public boolean validateControl() {
        int block;
        try {
            // The block is read as hex, so "10" means block 16 and "7F" means 127, which
            // isValidBlock rejects as a trailer.
            block = Integer.parseInt(blockField.getText().trim(), 16);
        } catch (NumberFormatException ex) {
            // -1 fails isValidBlock, so unparsable text gets the same message as an out-of-range
            // block.
            block = -1;
        }
        if (!isValidBlock(block)) {
            Common.info(this, Common.getStr("MifareEditTab.Plus.WrongBlock"));
            return false;
        }

        String key = keyField.getText().trim();
        if (!isValidKey(key)) {
            Common.info(this, Common.getStr("MifareEditTab.Plus.WrongKey"));
            return false;
        }
        // Replacing a stored key that is no longer the transport key needs the user's consent.
        String curKey = MifareDbParams.getString(QUALIFIER, "KEY");
        // The prompt appears only when the stored key passes isValidKey, is not DEFAULT_KEY, and
        // differs from the entered key ignoring case. The user's answer becomes the result, so
        // declining fails validation.
        if (isValidKey(curKey) && !curKey.equalsIgnoreCase(DEFAULT_KEY) && !key.equalsIgnoreCase(curKey)) {
            return Common.askConfirm(this, Common.getStr("MifareEditTab.Plus.ChangeNonTransportKey"));
        }
        return true;
    }

    @Override
    public void cfgToControl() {
        int block = MifareDbParams.getInt(QUALIFIER, "BLOCK");
        if (!isValidBlock(block)) {
            // 1 is the lowest block that isValidBlock accepts.
            block = 1;
        }
        String key = MifareDbParams.getString(QUALIFIER, "KEY");
        if (!isValidKey(key)) {
            key = DEFAULT_KEY;
        }
        // Shown as two hex digits to match the radix-16 parse: block 8 appears as "08" and block
        // 200 as "C8".
        blockField.setText(String.format("%02X", block));
        keyField.setText(key);
    }

    @Override
    public void controlToCfg() {
        // This assumes validateControl has passed, since text that is not hex throws
        // NumberFormatException here.
        MifareDbParams.setInt(QUALIFIER, "BLOCK", Integer.parseInt(blockField.getText().trim(), 16));
        // The key is stored in uppercase. The comparisons in validateControl ignore case either
        // way.
        MifareDbParams.setString(QUALIFIER, "KEY", keyField.getText().trim().toUpperCase());
    }

    private void generateKey() {
        String currentKey = keyField.getText().trim();
        SecureRandom random = new SecureRandom();
        String key;
        do {
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder buf = new StringBuilder();
            for (byte aB : b) {
                // The mask keeps each byte in 0..255, so every byte gives exactly two digits.
                buf.append(String.format("%02X", 0x0ff & aB));
            }
            key = buf.toString();
        } while (key.equalsIgnoreCase(currentKey) || key.equals(DEFAULT_KEY));
        keyField.setText(key);
    }
}
