/*
 * Edits the MEMORY-mode parameters of a Mifare Classic card: a hexadecimal block number, a
 * 12-hex-digit key with a random-key button, an ID generation mode (AUTO or UID) and a parity
 * flag. createParamPanel builds the widgets and wires every edit to fireModification.
 * cfgToPanelImpl loads values from MifareDbParams under the Classic qualifier and replaces
 * unusable stored values with defaults. validateEditorImpl checks the input and reports problems
 * through info dialogs, and panelToCfgImpl writes the values back. oldKey keeps the key as last
 * loaded, so validation can ask before a key other than FFFFFFFFFFFF is replaced.
 */
package com.zennenia.tc.param.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.Classic.MifareClassicCard;
import com.zennenia.tc.reader.mifare.MifareDataMode;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.reader.mifare.MifareIdGenMode;
import com.zennenia.tc.tools.HelpButton;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.SecureRandom;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MifareClassicCardParamEditor extends MifareCardParamEditor
{
    private JLabel blockLabel;
    private JTextField blockField;
    private HelpButton blockHelp;

    private JLabel keyLabel;
    private JTextField keyField;
    private JButton keyGenButton;
    private HelpButton keyHelp;

    private JLabel idGenModeLabel;
    private JComboBox<MifareIdGenMode> idGenModeCombo;
    private HelpButton idGenModeHelp;

    private JCheckBox parityCheck;
    private HelpButton parityHelp;

    /**
     * Holds the key as last loaded by cfgToPanelImpl. It is assigned after the base constructor
     * has run createParamPanel, so its initializer does not overwrite anything that method set.
     */
    private String oldKey = "";

    @Override
    protected JPanel createParamPanel()
    {
        // Both text fields share this listener. Every insert or remove reports a modification,
        // including setText calls made while loading. changedUpdate reports attribute changes
        // only, which plain text fields do not produce.
        DocumentListener listener = new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                fireModification();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                fireModification();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
            }
        };

        blockLabel = new JLabel(Common.getStr("MifareEditTab.Classic.Block"));
        blockField = new JTextField();
        blockField.getDocument().addDocumentListener(listener);
        blockHelp = new HelpButton(Common.getStr("MifareEditTab.Classic.BlockHelp"));
        blockHelp.setPreferredSize(new Dimension(20, 20));

        keyLabel = new JLabel(Common.getStr("MifareEditTab.Classic.Key"));
        keyField = new JTextField();
        keyField.getDocument().addDocumentListener(listener);
        keyGenButton = new JButton(Common.getStr("MifareEditTab.Classic.KeyGen"));
        keyGenButton.setPreferredSize(new Dimension(200, 20));
        keyGenButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                generateKey();
            }
        });
        keyHelp = new HelpButton(Common.getStr("MifareEditTab.Classic.KeyHelp"));
        keyHelp.setPreferredSize(new Dimension(20, 20));

        idGenModeLabel = new JLabel(Common.getStr("MifareEditTab.Classic.IdGenMode"));
        idGenModeCombo = new JComboBox<MifareIdGenMode>();
        idGenModeCombo.addItem(MifareIdGenMode.AUTO);
        idGenModeCombo.addItem(MifareIdGenMode.UID);
        idGenModeCombo.setSelectedItem(null);

        idGenModeCombo.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                fireModification();
            }
        });
        idGenModeHelp = new HelpButton(Common.getStr("MifareEditTab.Classic.IdGenModeHelp"));
        idGenModeHelp.setPreferredSize(new Dimension(20, 20));

        parityCheck = new JCheckBox(Common.getStr("MifareEditTab.Classic.Parity"));
        parityCheck.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                fireModification();
            }
        });
        parityHelp = new HelpButton(Common.getStr("MifareEditTab.Classic.ParityHelp"));
        parityHelp.setPreferredSize(new Dimension(20, 20));

        JPanel panel = new JPanel();

        panel.setLayout(new GridBagLayout());

        // The grid has four rows over columns 0 to 3: label in column 0 and help button in column
        // 3. Editors span columns 1 and 2, except in the key row, where column 2 holds the
        // generate button. The parity checkbox spans columns 0 to 2.
        panel.add(blockLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(blockField, new GridBagConstraints(1, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(blockHelp, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        panel.add(keyLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        panel.add(keyField, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(keyGenButton, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(keyHelp, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(idGenModeLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        panel.add(idGenModeCombo, new GridBagConstraints(1, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(idGenModeHelp, new GridBagConstraints(3, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(parityCheck, new GridBagConstraints(0, 3, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(parityHelp, new GridBagConstraints(3, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Returns null until a mode has been selected.
     */
    public MifareDataMode getDataMode()
    {
        return (MifareDataMode)modeCombo.getSelectedItem();
    }

    @Override
    public String getEditorName()
    {
        return Common.getStr("MifareEditTab.ClassicEditor");
    }

    @Override
    protected String getEditorDbQualifier()
    {
        return MifareDbParams.CLASSIC_DB_QUALIFIER;
    }

    /**
     * Checks run in order and stop at the first failure, which shows an info message and returns
     * false. The block is parsed as hex, so "1A" gives 26 and is accepted, while "0" and "100"
     * (256) are rejected. The key must be exactly 12 hex characters, upper or lower case.
     */
    @Override
    protected boolean validateEditorImpl()
    {
        int block = -1;

        try
        {
            block = Integer.parseInt(blockField.getText().trim(), 16);
        }
        catch (NumberFormatException ex)
        {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongBlock"));
            return false;
        }

        if ((block <= 0) || (block > 255))
        {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongBlock"));
            return false;
        }

        String key = keyField.getText().trim();

        if (key.length() != 12)
        {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongKey"));
            return false;
        }

        if (!key.matches("[0-9A-Fa-f]+"))
        {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongKey"));
            return false;
        }

        // Asks for confirmation only when the loaded key was not FFFFFFFFFFFF and the typed key
        // differs from it, and the user's answer becomes the result. Example: loaded A0A1A2A3A4A5
        // and typed FFFFFFFFFFFF gives a prompt. Loaded FFFFFFFFFFFF and any new key gives no
        // prompt.
        if (!oldKey.equals("FFFFFFFFFFFF") && !key.equals(oldKey))
        {
            return Common.askConfirm(this, Common.getStr("MifareEditTab.Classic.ChangeNonTransportKey"));
        }

        return true;
    }

    /**
     * Relies on validateEditorImpl having passed first. An unparsable block throws
     * NumberFormatException, and an unselected ID mode fails on mode.name(). The key is stored
     * exactly as typed, and parity is stored as 1 or 0.
     */
    @Override
    protected void panelToCfgImpl()
    {
        int block = Integer.parseInt(blockField.getText().trim(), 16);
        String key = keyField.getText().trim();
        MifareIdGenMode mode = (MifareIdGenMode)idGenModeCombo.getSelectedItem();

        String dbQualifier = getEditorDbQualifier();

        MifareDbParams.setInt(dbQualifier, "BLOCK", block);
        MifareDbParams.setString(dbQualifier, "KEY", key);
        MifareDbParams.setString(dbQualifier, "ID_GEN_MODE", mode.name());
        MifareDbParams.setInt(dbQualifier, "PARITY", parityCheck.isSelected() ? 1 : 0);
    }

    @Override
    protected void cfgToPanelImpl()
    {
        String dbQualifier = getEditorDbQualifier();

        int block = MifareDbParams.getInt(dbQualifier, "BLOCK");

        // A stored block outside 0 to 255 becomes 0.
        if ((block < 0) || (block > 255))
            block = 0;

        String key = MifareDbParams.getString(dbQualifier, "KEY");

        // A stored key that is not 12 hex characters is replaced with FFFFFFFFFFFF.
        if ((key.length() != 12) || !key.matches("[0-9A-Fa-f]+"))
            key = "FFFFFFFFFFFF";

        MifareIdGenMode mode = MifareIdGenMode.fromName(MifareDbParams.getString(dbQualifier, "ID_GEN_MODE"));

        if (mode == null)
            mode = MifareIdGenMode.AUTO;

        int parity = MifareDbParams.getInt(dbQualifier, "PARITY");

        // Shows the block as at least two uppercase hex digits, so 26 becomes "1A" and 0 becomes
        // "00".
        blockField.setText(String.format("%02X", block));
        keyField.setText(key);
        // oldKey keeps the key after the fallback, so an invalid stored key is treated as
        // FFFFFFFFFFFF by the confirmation check.
        oldKey = key;
        idGenModeCombo.setSelectedItem(mode);
        // Only a stored value of exactly 1 checks the box; any other value leaves it unchecked.
        parityCheck.setSelected(parity == 1 ? true : false);
    }

    /**
     * Draws 6 bytes from SecureRandom and formats each as two hex digits, giving a 12-character
     * key. It repeats until the key differs from the field's current text and from FFFFFFFFFFFF.
     * Setting the field then triggers the document listener, which reports a modification.
     */
    private void generateKey()
    {
        String key;
        String currKey;
        String transportKey = "FFFFFFFFFFFF";

        do
        {
            currKey = keyField.getText().trim();

            byte[] byteArray = new byte[6];
            new SecureRandom().nextBytes(byteArray);
            StringBuffer buf = new StringBuffer();

            for (byte b : byteArray)
            {
                // b & 0xFF widens the byte to an int from 0 to 255, so byte -1 prints as "FF" and
                // 10 prints as "0A".
                buf.append(String.format("%02X", b & 0xFF));
            }
            key = buf.toString().toUpperCase();
        } while (key.equals(currKey) || key.equals(transportKey));

        keyField.setText(key);
    }
}
