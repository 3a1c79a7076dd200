/*
 * Edits the "DF" group of MifareDbParams settings for a DesfireEv1 secure ID setup: a PICC master
 * key and its key type, a six-digit hex application ID, AES application master and application
 * keys, a file number, a hex offset, an application key number and an ID generation mode.
 * cfgToControl loads each stored value into its field and substitutes a fallback when a value is
 * missing or out of range. validateControl checks the edited text, and controlToCfg parses the
 * fields and writes them back. controlToCfg parses numbers without catching errors, so it relies
 * on validateControl having passed first. Each text or selection change is reported through the
 * inherited fireModification.
 */
package com.zennenia.tc.param.mifare.DesfireEv1;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.mifare.BLE.LocalizedEnum;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.dralevel.reader.pcsc.WiegandMode;
import com.dralevel.reader.pcsc.mifare.DesfireEv1.MifareDesfireEv1Key;
import com.dralevel.reader.pcsc.mifare.DesfireEv1.MifareDesfireEv1KeyType;
import com.dralevel.reader.pcsc.mifare.MifareIdGenMode;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.SecureRandom;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Mifare DesfireEv1 SecureId user control.
 */
class MifareDesfireEv1SecureIdControl extends MifareEditorControl {
    private JLabel piccMasterKeyLabel;
    private JTextField piccMasterKeyField;
    /**
     * Holds the MifareDesfireEv1KeyType values. The chosen type decides which key text
     * validateControl accepts for the PICC master key field, and nothing is selected until
     * cfgToControl sets a type.
     */
    private FilterableComboBox piccMasterKeyCombo;
    private HelpButton piccMasterKeyHelp;

    private JLabel aidLabel;
    private JTextField aidField;
    private HelpButton aidHelp;

    private JLabel appMasterKeyLabel;
    private JTextField appMasterKeyField;
    private HelpButton appMasterKeyHelp;

    private JLabel fidLabel;
    private JTextField fidField;
    private HelpButton fidHelp;

    private JLabel offsetLabel;
    private JTextField offsetField;
    private HelpButton offsetHelp;

    private JLabel appKeyLabel;
    private JTextField appKeyField;
    /**
     * Fills appKeyField with a fresh random key through generateKey. The button has no setting of
     * its own in the configuration.
     */
    private JButton appKeyGenButton;
    private HelpButton appKeyHelp;

    private JLabel appKeyNumberLabel;
    private JTextField appKeyNumberField;
    private HelpButton appKeyNumberHelp;

    private JLabel idGenModeLabel;
    /**
     * Holds LocalizedEnum wrappers of MifareIdGenMode rather than the enum values themselves, so
     * cfgToControl selects a wrapper and controlToCfg unwraps it with getValue.
     */
    private FilterableComboBox idGenModeCombo;
    private HelpButton idGenModeHelp;

    /**
     * Creates mifare DesfireEv1 SecureId control object.
     */
    public MifareDesfireEv1SecureIdControl() {
        // Shared by all seven text fields, so any insert or removal in any of them marks the
        // control modified.
        DocumentListener docListener = new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                fireModification();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                fireModification();
            }

            // Left empty because plain text fields report typing through insertUpdate and
            // removeUpdate, while changedUpdate carries only attribute changes.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        };

        // Used only by the PICC key type combo.
        ItemListener itemListener = new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // A combo selection change sends a DESELECTED event for the old item and a
                // SELECTED event for the new one, so skipping the first reports the change once.
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }
                fireModification();
            }
        };

        piccMasterKeyLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.PiccMasterKey"));
        piccMasterKeyField = new TextFieldWithContextMenu();
        piccMasterKeyField.getDocument().addDocumentListener(docListener);
        piccMasterKeyCombo = new FilterableComboBox() {
            @Override
            public Dimension getPreferredSize() {
                // The height is pinned to 20 pixels to match the 20x20 help buttons in the same
                // row, while the width still follows the item list.
                return new Dimension(super.getPreferredSize().width, 20);
            }
        };
        for (MifareDesfireEv1KeyType keyType : MifareDesfireEv1KeyType.values())
            piccMasterKeyCombo.addItem(keyType);
        // Starts with no selection so that nothing shows until cfgToControl picks the stored or
        // fallback type. Clearing it before the listener is added keeps this step from firing a
        // modification.
        piccMasterKeyCombo.setSelectedItem(null);
        piccMasterKeyCombo.addItemListener(itemListener);
        piccMasterKeyHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.PiccMasterKeyHelp"));
        piccMasterKeyHelp.setPreferredSize(new Dimension(20, 20));

        aidLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.Aid"));
        aidField = new TextFieldWithContextMenu();
        aidField.getDocument().addDocumentListener(docListener);
        aidHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.AidHelp"));
        aidHelp.setPreferredSize(new Dimension(20, 20));

        appMasterKeyLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.AppMasterKey"));
        appMasterKeyField = new TextFieldWithContextMenu();
        appMasterKeyField.getDocument().addDocumentListener(docListener);
        appMasterKeyHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.AppMasterKeyHelp"));
        appMasterKeyHelp.setPreferredSize(new Dimension(20, 20));

        fidLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.Fid"));
        fidField = new TextFieldWithContextMenu();
        fidField.getDocument().addDocumentListener(docListener);
        fidHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.FidHelp"));
        fidHelp.setPreferredSize(new Dimension(20, 20));

        offsetLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.Offset"));
        offsetField = new TextFieldWithContextMenu();
        offsetField.getDocument().addDocumentListener(docListener);
        offsetHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.OffsetHelp"));
        offsetHelp.setPreferredSize(new Dimension(20, 20));

        appKeyLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.AppKey"));
        appKeyField = new TextFieldWithContextMenu();
        appKeyField.getDocument().addDocumentListener(docListener);
        appKeyGenButton = new JButton(Common.getStr("MifareEditTab.DesfireEv1.AppKeyGen"));
        appKeyGenButton.setPreferredSize(new Dimension(200, 20));
        appKeyGenButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                generateKey();
            }
        });
        appKeyHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.AppKeyHelp"));
        appKeyHelp.setPreferredSize(new Dimension(20, 20));

        appKeyNumberLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.AppKeyNumber"));
        appKeyNumberField = new TextFieldWithContextMenu();
        appKeyNumberField.getDocument().addDocumentListener(docListener);
        appKeyNumberHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.AppKeyNumberHelp"));
        appKeyNumberHelp.setPreferredSize(new Dimension(20, 20));

        idGenModeLabel = new JLabel(Common.getStr("MifareEditTab.DesfireEv1.IdGenMode"));
        idGenModeCombo = new FilterableComboBox(LocalizedEnum.of(MifareIdGenMode.class, "MifareIdGenMode.")) {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(super.getPreferredSize().width, 20);
            }
        };
        // Cleared before its listener is attached for the same reason as the PICC key type combo.
        idGenModeCombo.setSelectedItem(null);
        idGenModeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Unlike the PICC combo listener, this one does not skip DESELECTED events, so
                // switching modes can report two modifications.
                fireModification();
            }
        });
        idGenModeHelp = new HelpButton(Common.getStr("MifareEditTab.DesfireEv1.IdGenModeHelp"));
        idGenModeHelp.setPreferredSize(new Dimension(20, 20));

        // layout
        setLayout(new GridBagLayout());

        JPanel comboPanel = null;

        // This panel puts the PICC key field, which takes the spare width, beside its type combo
        // in one grid cell. The variable is reused below for the app key row after this panel has
        // already been added.
        comboPanel = new JPanel(new GridBagLayout());
        comboPanel.add(piccMasterKeyField,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        comboPanel.add(piccMasterKeyCombo,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 5, 0, 0), 0, 0));
        add(piccMasterKeyLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        add(comboPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0), 0, 0));
        add(piccMasterKeyHelp, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));

        add(aidLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        add(aidField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(aidHelp, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));

        add(appMasterKeyLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        add(appMasterKeyField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(appMasterKeyHelp, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));

        add(fidLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        add(fidField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(fidHelp, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));

        add(offsetLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        add(offsetField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(offsetHelp, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));

        // Rows are placed by their gridy value, not by creation order, so the key number sits in
        // row 5, above the application key in row 6.
        add(appKeyNumberLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        add(appKeyNumberField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(appKeyNumberHelp, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));

        comboPanel = new JPanel(new GridBagLayout());
        comboPanel.add(appKeyField,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        // With fill NONE, the generate button keeps its preferred 200x20 size while the app key
        // field stretches.
        comboPanel.add(appKeyGenButton,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 5, 0, 0), 0, 0));
        add(appKeyLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        add(comboPanel, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(appKeyHelp, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));

        add(idGenModeLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        add(idGenModeCombo, new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(idGenModeHelp, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
    }

    /**
     * Checks the fields in turn and stops at the first failure, showing one message through
     * Common.info and returning false. When every check passes it may still ask for confirmation,
     * and in that case it returns the result of Common.askConfirm.
     */
    @Override
    public boolean validateControl() {
        // picc master key
        String piccMasterKey = piccMasterKeyField.getText().trim();
        // The combo's selection is cast directly, so this check relies on a type having been
        // selected, as cfgToControl does.
        MifareDesfireEv1KeyType piccMasterKeyType = (MifareDesfireEv1KeyType) piccMasterKeyCombo.getSelectedItem();
        if (!piccMasterKeyType.validateKeyHexString(piccMasterKey)) {
            Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidPiccMasterKey"));
            return false;
        }

        // app id
        String aid = aidField.getText().trim();
        // Requires exactly six hex digits and rejects all zeros, so "0A1b2C" passes, "00000" fails
        // on length and "000000" fails outright.
        if ((aid.length() != 6) || !aid.matches("[0-9A-Fa-f]+") || aid.equals("000000")) {
            Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidAid"));
            return false;
        }

        // app master key
        String appMasterKey = appMasterKeyField.getText().trim();
        // The application master key is checked only as an AES key, whatever type the PICC key
        // uses.
        if (!MifareDesfireEv1KeyType.AES.validateKeyHexString(appMasterKey)) {
            Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidAppMasterKey"));
            return false;
        }

        // FID
        int fid = -1;
        // Text that does not parse leaves fid at -1, so the range check below rejects it along
        // with values that are really out of range.
        try {
            fid = Integer.parseInt(fidField.getText().trim(), 16);
        } catch (NumberFormatException e) {
        }
        // The text is hexadecimal, so the accepted range 0..31 is entered as "0" to "1F", and "20"
        // parses to 32 and is rejected.
        if ((fid < 0) || (fid > 31)) {
            Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidFid"));
            return false;
        }

        // offset
        WiegandMode wiegandMode = WiegandMode.fromName(MifareDbParams.getString("WIEGAND", "MODE"));
        if (wiegandMode == null) {
            wiegandMode = WiegandMode.W34;
        }
        int offset = -1;
        try {
            offset = Integer.parseInt(offsetField.getText().trim(), 16);
        } catch (NumberFormatException e) {
        }
        // The offset plus the mode's byte count must stay within 0xFFFFFF, so with a byte count of
        // 4 the largest accepted offset is FFFFFB. cfgToControl loads offsets up to FFFFFF, so a
        // loaded value near the top can still fail here.
        if ((offset < 0) || (offset > (0xFFFFFF - wiegandMode.getByteCount()))) {
            Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidOffset"));
            return false;
        }

        // app key
        String appKey = appKeyField.getText().trim();
        // Read before the edited key is checked, for use in the confirmation step at the end.
        String currentAppKeyInDb = MifareDbParams.getString("DF", "APP_KEY");
        if (!MifareDesfireEv1KeyType.AES.validateKeyHexString(appKey)) {
            Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidAppKey"));
            return false;
        }

        // app key number
        int appKeyNumber = -1;
        try {
            appKeyNumber = Integer.parseInt(appKeyNumberField.getText().trim(), 16);
        } catch (NumberFormatException e) {
        }
        // Also hexadecimal, so key numbers 0..13 are entered as "0" to "D".
        if ((appKeyNumber < 0) || (appKeyNumber > 13)) {
            Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.InvalidAppKeyNumber"));
            return false;
        }
        // Key number 0 must use the same text as the application master key. The comparison is
        // case-sensitive, so lowercase and uppercase forms of one key differ.
        if ((appKeyNumber == 0) && !appMasterKey.equals(appKey)) {
            Common.info(this, Common.getStr("MifareEditTab.DesfireEv1.AppKeyAndAppMasterKeyMustBeTheSame"));
            return false;
        }

        // confirm replacing a non-default key stored in the db
        String defaultAppKey = MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.AES).getKeyHexString();
        // A prompt appears only when the stored key is not the AES default and the entered key
        // differs from it. Replacing the default key, or keeping the stored key, passes without
        // asking, and both comparisons are exact string matches.
        if (!defaultAppKey.equals(currentAppKeyInDb) && !appKey.equals(currentAppKeyInDb)) {
            return Common.askConfirm(this, Common.getStr("MifareEditTab.DesfireEv1.ChangeNonDefaultKey"));
        }

        return true;
    }

    /**
     * Loads every DF setting into its field and replaces a missing or invalid stored value with a
     * fallback rather than failing. The setText and setSelectedItem calls trigger the listeners
     * set up in the constructor, so loading also reports modifications.
     */
    @Override
    public void cfgToControl() {
        // picc master key
        String qualifier = "DF";

        String piccMasterKey = MifareDbParams.getString(qualifier, "PICC_MASTER_KEY");
        MifareDesfireEv1KeyType piccMasterKeyType;
        piccMasterKeyType = MifareDesfireEv1KeyType.fromName(MifareDbParams.getString(qualifier, "PICC_MASTER_KEY_TYPE"));
        if (piccMasterKeyType == null) {
            piccMasterKeyType = MifareDesfireEv1KeyType.DES;
        }
        // A key that fails the check for its stored type resets both the type and the key to the
        // DES default, so the field and the combo stay consistent.
        if (!piccMasterKeyType.validateKeyHexString(piccMasterKey)) {
            piccMasterKeyType = MifareDesfireEv1KeyType.DES;
            piccMasterKey = MifareDesfireEv1Key.createDefault(piccMasterKeyType).getKeyHexString();
        }
        piccMasterKeyField.setText(piccMasterKey);
        piccMasterKeyCombo.setSelectedItem(piccMasterKeyType);

        // app id
        String aid = MifareDbParams.getString(qualifier, "AID");
        if ((aid.length() != 6) || !aid.matches("[0-9A-Fa-f]+") || aid.equals("000000")) {
            // Falls back to the fixed application ID 108108, which passes the six-hex-digit check.
            aid = "108108";
        }
        aidField.setText(aid);

        // app master key
        String appMasterKey = MifareDbParams.getString(qualifier, "APP_MASTER_KEY");
        if (!MifareDesfireEv1KeyType.AES.validateKeyHexString(appMasterKey)) {
            appMasterKey = MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.AES).getKeyHexString();
        }
        appMasterKeyField.setText(appMasterKey);

        // FID
        int fid = MifareDbParams.getInt(qualifier, "FID");
        if ((fid < 0) || (fid > 31)) {
            fid = 0;
        }
        // Shown as two hex digits to match the hex parsing in validateControl, so 31 shows as
        // "1F".
        fidField.setText(String.format("%02X", fid));

        // offset
        int offset = MifareDbParams.getInt(qualifier, "OFFSET");
        if ((offset < 0) || (offset > 0xFFFFFF)) {
            offset = 0;
        }
        // Shown as six hex digits, so 4096 shows as "001000".
        offsetField.setText(String.format("%06X", offset));

        // app key
        String appKey = MifareDbParams.getString(qualifier, "APP_KEY");
        if (!MifareDesfireEv1KeyType.AES.validateKeyHexString(appKey)) {
            appKey = MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.AES).getKeyHexString();
        }
        appKeyField.setText(appKey);

        // app key number
        int appKeyNumber = MifareDbParams.getInt(qualifier, "APP_KEY_NUMBER");
        // This accepts 0..13, the same range validateControl accepts. An out-of-range stored
        // value falls back here to 0.
        if ((appKeyNumber < 0) || (appKeyNumber > 13)) {
            appKeyNumber = 0;
        }
        // Shown as one hex digit without padding, so 13 shows as "D".
        appKeyNumberField.setText(String.format("%X", appKeyNumber));


        // ID gen mode
        MifareIdGenMode mode;
        mode = MifareIdGenMode.fromName(MifareDbParams.getString(qualifier, "ID_GEN_MODE"));
        // A stored name that is not recognised falls back to AUTO.
        if (mode == null) {
            mode = MifareIdGenMode.AUTO;
        }
        // Wraps the mode in a new LocalizedEnum with the same "MifareIdGenMode." prefix the combo
        // was built with.
        idGenModeCombo.setSelectedItem(new LocalizedEnum<MifareIdGenMode>("MifareIdGenMode.", mode));
    }

    /**
     * Reads every field first and writes afterwards, so nothing is stored if a parse throws.
     * Integer.parseInt throws NumberFormatException on text that is not hex, so this must run only
     * after validateControl has returned true.
     */
    @Override
    public void controlToCfg() {
        String piccMasterKey = piccMasterKeyField.getText().trim();
        MifareDesfireEv1KeyType piccMasterKeyType = (MifareDesfireEv1KeyType) piccMasterKeyCombo.getSelectedItem();
        String aid = aidField.getText().trim();
        String appMasterKey = appMasterKeyField.getText().trim();
        int fid = Integer.parseInt(fidField.getText().trim(), 16);
        int offset = Integer.parseInt(offsetField.getText().trim(), 16);
        String appKey = appKeyField.getText().trim();
        int appKeyNumber = Integer.parseInt(appKeyNumberField.getText().trim(), 16);
        // requireNonNull throws NullPointerException when no mode is selected. The mode is stored
        // by its enum name.
        String mode = ((LocalizedEnum) Objects.requireNonNull(idGenModeCombo.getSelectedItem())).getValue().name();

        String qualifier = "DF";
        MifareDbParams.setString(qualifier, "PICC_MASTER_KEY", piccMasterKey);
        // The key type is stored by name and read back with fromName in cfgToControl.
        MifareDbParams.setString(qualifier, "PICC_MASTER_KEY_TYPE", piccMasterKeyType.name());
        MifareDbParams.setString(qualifier, "AID", aid);
        MifareDbParams.setString(qualifier, "APP_MASTER_KEY", appMasterKey);
        MifareDbParams.setInt(qualifier, "FID", fid);
        MifareDbParams.setInt(qualifier, "OFFSET", offset);
        MifareDbParams.setString(qualifier, "APP_KEY", appKey);
        MifareDbParams.setInt(qualifier, "APP_KEY_NUMBER", appKeyNumber);
        MifareDbParams.setString(qualifier, "ID_GEN_MODE", mode);
    }

    /**
     * Fills the application key field with 16 random bytes written as 32 uppercase hex digits. It
     * draws again whenever the result matches the current field text or the AES default key, so
     * each press changes the key.
     */
    private void generateKey() {
        String key, currentKey, defaultKey;
        do {
            currentKey = appKeyField.getText().trim();
            defaultKey = MifareDesfireEv1Key.createDefault(MifareDesfireEv1KeyType.AES).getKeyHexString();
            byte[] b = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(b);
            StringBuffer buf = new StringBuffer();
            for (byte aB : b) {
                // Converting a byte to int sign-extends it, so -1 would become FFFFFFFF and print
                // eight digits. The mask keeps only the low 8 bits and gives "FF".
                int i = 0x0ff & aB;
                buf.append(String.format("%02X", i));
            }
            key = buf.toString().toUpperCase();
        } while (key.equals(currentKey) || key.equals(defaultKey));
        // setText triggers the shared document listener, so a generated key marks the control
        // modified.
        appKeyField.setText(key);
    }
}
