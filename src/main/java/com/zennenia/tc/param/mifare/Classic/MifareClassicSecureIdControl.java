/*
 * Edits the secure-ID settings stored under qualifier "C": a hex block number, a decimal byte
 * offset, a 12-digit hex key, an ID generation mode and a parity flag. cfgToControl loads these
 * and repairs invalid stored values, validateControl checks the edited values and may ask for
 * confirmation, and controlToCfg writes them back. controlToCfg parses without catching errors, so
 * it relies on validateControl having passed first. Text edits, checkbox toggles and combo
 * selections all call fireModification. The offset check depends on the Wiegand mode read from the
 * injected provider at validation time, so it always uses the mode current at that moment.
 */
package com.zennenia.tc.param.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.param.mifare.MifareWiegandModeProvider;
import com.zennenia.tc.reader.mifare.BLE.LocalizedEnum;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.dralevel.reader.pcsc.WiegandMode;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class MifareClassicSecureIdControl extends MifareEditorControl
{
    private final MifareWiegandModeProvider wiegandModeProvider;

    private JLabel           blockLabel;
    private JTextField       blockField;
    private HelpButton       blockHelp;
    private JLabel           offsetLabel;
    private JTextField       offsetField;
    private HelpButton       offsetHelp;
    private JLabel           keyLabel;
    private JTextField       keyField;
    private JButton          keyGenButton;
    private HelpButton       keyHelp;
    private JLabel           idGenModeLabel;
    private FilterableComboBox idGenModeCombo;
    private HelpButton       idGenModeHelp;
    private JCheckBox        parityCheck;
    private HelpButton       parityHelp;

    public MifareClassicSecureIdControl(MifareWiegandModeProvider wiegandModeProvider)
    {
        super();

        this.wiegandModeProvider = wiegandModeProvider;

        // changedUpdate reports attribute changes, not text changes, so it is not counted as a
        // modification.
        DocumentListener modificationListener = new DocumentListener() {
            public void removeUpdate(DocumentEvent e) { fireModification(); }
            public void insertUpdate(DocumentEvent e) { fireModification(); }
            public void changedUpdate(DocumentEvent e) {}
        };

        ItemListener modificationItemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A combo selection change fires DESELECTED for the old item and SELECTED for the
                // new one; skipping DESELECTED gives one notification per change, while the
                // checkbox reports both of its states.
                if (e.getStateChange() == ItemEvent.DESELECTED && e.getSource() == idGenModeCombo) {
                    return;
                }
                fireModification();
            }
        };

        blockLabel = new JLabel( Common.getStr("MifareEditTab.Classic.Block") );
        blockField = new TextFieldWithContextMenu();
        blockField.getDocument().addDocumentListener(modificationListener);
        blockHelp = new HelpButton( Common.getStr("MifareEditTab.Classic.BlockHelp") );
        blockHelp.setPreferredSize(new Dimension(20,20));

        // The offset row is shown only when this configuration flag is set, but the hidden field
        // is still parsed by validateControl and controlToCfg, so it must hold the number loaded
        // by cfgToControl.
        boolean showOffset = Configuration.get().getValueBoolean("MifareEditTab.Classic.ShowOffset");
        offsetLabel = new JLabel( Common.getStr("MifareEditTab.Classic.Offset") );
        offsetLabel.setVisible(showOffset);
        offsetField = new TextFieldWithContextMenu();
        offsetField.getDocument().addDocumentListener(modificationListener);
        offsetField.setVisible(showOffset);
        offsetHelp = new HelpButton( Common.getStr("MifareEditTab.Classic.OffsetHelp") );
        offsetHelp.setPreferredSize(new Dimension(20,20));
        offsetHelp.setVisible(showOffset);

        keyLabel = new JLabel( Common.getStr("MifareEditTab.Classic.Key") );
        keyField = new TextFieldWithContextMenu();
        keyField.getDocument().addDocumentListener(modificationListener);
        keyGenButton = new JButton( Common.getStr("MifareEditTab.Classic.KeyGen") );
        keyGenButton.setFocusPainted(false);
        keyGenButton.setPreferredSize(new Dimension(200,20));
        keyGenButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                generateKey();
            }
        });
        keyHelp = new HelpButton( Common.getStr("MifareEditTab.Classic.KeyHelp") );
        keyHelp.setPreferredSize(new Dimension(20,20));

        idGenModeLabel = new JLabel( Common.getStr("MifareEditTab.Classic.IdGenMode") );
        idGenModeCombo = new FilterableComboBox(LocalizedEnum.of(MifareIdGenMode.class, "MifareIdGenMode."));

        // Starts with no selection until cfgToControl sets one; controlToCfg throws if nothing is
        // selected by then.
        idGenModeCombo.setSelectedItem(null);
        idGenModeCombo.addItemListener(modificationItemListener);
        idGenModeHelp = new HelpButton( Common.getStr("MifareEditTab.Classic.IdGenModeHelp") );
        idGenModeHelp.setPreferredSize(new Dimension(20,20));

        parityCheck = new JCheckBox( Common.getStr("MifareEditTab.Classic.Parity") );
        parityCheck.setFocusPainted(false);
        parityCheck.addItemListener(modificationItemListener);
        parityHelp = new HelpButton( Common.getStr("MifareEditTab.Classic.ParityHelp") );
        parityHelp.setPreferredSize(new Dimension(20,20));

        setLayout( new GridBagLayout() );

        int y = 0;
        add(blockLabel, new GridBagConstraints(0, y, 1,1, 0.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0,0,0), 0,0));
        add(blockField, new GridBagConstraints(1, y, 2,1, 1.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5,0,0), 0,0));
        add(blockHelp, new GridBagConstraints(3, y, 1,1, 0.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5,0,0), 0,0));
        y++;

        add(offsetLabel, new GridBagConstraints(0, y, 1,1, 0.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,0,0), 0,0));
        add(offsetField, new GridBagConstraints(1, y, 2,1, 1.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5,0,0), 0,0));
        add(offsetHelp, new GridBagConstraints(3, y, 1,1, 0.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5,0,0), 0,0));
        y++;

        add(keyLabel, new GridBagConstraints(0, y, 1,1, 0.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,0,0), 0,0));
        // In the key row the field spans one column so the generate button can take column 2; the
        // other rows' fields span both.
        add(keyField, new GridBagConstraints(1, y, 1,1, 1.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5,0,0), 0,0));
        add(keyGenButton, new GridBagConstraints(2, y, 1,1, 0.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5,0,0), 0,0));
        add(keyHelp, new GridBagConstraints(3, y, 1,1, 0.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5,0,0), 0,0));
        y++;

        add(idGenModeLabel, new GridBagConstraints(0, y, 1,1, 0.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,0,0), 0,0));
        add(idGenModeCombo, new GridBagConstraints(1, y, 2,1, 1.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5,0,0), 0,0));
        add(idGenModeHelp, new GridBagConstraints(3, y, 1,1, 0.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5,0,0), 0,0));
        y++;

        add(parityCheck, new GridBagConstraints(0, y, 3,1, 1.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,0,0), 0,0));
        add(parityHelp, new GridBagConstraints(3, y, 1,1, 0.0,0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5,0,0), 0,0));
    }

    /**
     * Parses the field as hex, for example "1A" gives 26; unparsable text gives -1, and the range
     * is not checked here.
     */
    public int getSecureIdBlock() {
        try {
            return Integer.parseInt(blockField.getText().trim(), 16);
        } catch (NumberFormatException ex) {
            return -1; // Something is wrong.
        }
    }

    public boolean validateControl()
    {
        int block = -1;

        // Verify block.
        try {
            block = Integer.parseInt( blockField.getText().trim(), 16 );
        } catch ( NumberFormatException ex ) {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongBlock"));
            return false;
        }

        // Accepts blocks 1 to 255 except the last block of each sector: every block with block % 4
        // == 3 below 128 (3, 7, 11 ...) and every block with block % 16 == 15 from 128 on (143,
        // 159 ...). For example, "1F" is 31, which is rejected, while "80" is 128, which is
        // accepted.
        if( block < 1 || block > 255 ||
                (block < 128 && block % 4 == 3) || (block >= 128 && block % 16 == 15) ) {
            Common.info( this, Common.getStr("MifareEditTab.Classic.WrongBlock") );
            return false;
        }

        // Verify key.
        String key = keyField.getText().trim();
        // The change of a non-default key needs confirmation only when the stored key is not
        // FFFFFFFFFFFF and differs from the entered key. The comparison is case-sensitive, so
        // typing a stored key in lower case counts as a change.
        String curKey = MifareDbParams.getString("C", "KEY");

        // Requires exactly 12 hex digits, which is 6 bytes.
        if ( key.length() != 12 || !key.matches("[0-9A-Fa-f]+") ) {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongKey"));
            return false;
        }

        if ( !(curKey.equals("FFFFFFFFFFFF") || key.equals(curKey)) ) {
            if (!Common.askConfirm(this, Common.getStr("MifareEditTab.Classic.ChangeNonTransportKey"))) {
                return false;
            }
        }

        // Verify offset.
        int offset;
        try {
            // The offset is read as a decimal number, unlike the block, which is hex.
            offset = Integer.parseInt(offsetField.getText().trim());
        } catch (NumberFormatException ex) {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongOffset"));
            return false;
        }

        // A checked parity box counts as one extra byte that must also fit after the offset.
        if (!validateOffset(offset, parityCheck.isSelected() ? 1 : 0)) {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongOffset"));
            return false;
        }

        return true;
    }

    public void cfgToControl()
    {
        int block, parity, offset;
        String qualifier = "C";
        block = MifareDbParams.getInt(qualifier, "BLOCK");
        // Replaces an invalid stored block with block 1, using the same rule as validateControl.
        if ( block < 1 || block > 255 ||
                (block < 128 && block % 4 == 3) || (block >= 128 && block % 16 == 15) ) { // Wrong.
            block = 1; // First data block.
        }
        String key = MifareDbParams.getString(qualifier, "KEY");
        // Falls back to the all-F key when the stored key is not 12 hex digits.
        if ( key.length() != 12 || !key.matches("[0-9A-Fa-f]+") ) { // Wrong.
            key = "FFFFFFFFFFFF";
        }
        String idGenModeStr = MifareDbParams.getString(qualifier, "ID_GEN_MODE");
        // A stored mode name that matches no constant falls back to AUTO.
        MifareIdGenMode idGenMode = MifareIdGenMode.fromName(idGenModeStr);
        if ( idGenMode == null ) { // Wrong.
            idGenMode = MifareIdGenMode.AUTO;
        }
        // Only a stored parity value of 1 checks the box; any other value leaves it unchecked.
        parity = MifareDbParams.getInt(qualifier, "PARITY");
        offset = MifareDbParams.getInt(qualifier, "OFFSET");

        // Writes the block as two hex digits, for example 5 becomes "05", so it parses back the
        // same way in validateControl.
        blockField.setText( String.format("%02X",block) );
        keyField.setText(key);
        idGenModeCombo.setSelectedItem(new LocalizedEnum<>("MifareIdGenMode.",idGenMode));
        parityCheck.setSelected(parity == 1);
        offsetField.setText(String.valueOf(offset));

        // Hide the parity option unless it is already set or parity bits are enabled.
        if ( !parityCheck.isSelected() && !Configuration.get().getValueBoolean("WiegandParityBitsEnabled") )
        {
            parityCheck.setVisible(false);
            parityHelp.setVisible(false);
        }
    }

    public void controlToCfg()
    {
        int block, parity, offset;
        String qualifier = "C";
        // No parsing errors are caught here, so invalid block or offset text throws; call this
        // only after validateControl has returned true.
        block = Integer.parseInt( blockField.getText().trim(), 16 );
        String key = keyField.getText().trim();
        // Stores the enum constant name, which cfgToControl reads back through
        // MifareIdGenMode.fromName.
        String idGenMode = ((LocalizedEnum) Objects.requireNonNull(idGenModeCombo.getSelectedItem())).getValue().name();
        parity = parityCheck.isSelected() ? 1 : 0;
        offset = Integer.parseInt(offsetField.getText().trim(), 10);

        MifareDbParams.setInt(qualifier, "BLOCK", block);
        MifareDbParams.setString(qualifier, "KEY", key);
        MifareDbParams.setString(qualifier, "ID_GEN_MODE", idGenMode);
        MifareDbParams.setInt(qualifier, "PARITY", parity);
        MifareDbParams.setInt(qualifier, "OFFSET", offset);
    }

    /**
     * Draws 6 random bytes and formats each as two upper-case hex digits to build a 12-digit key.
     * The mask turns a signed byte such as -16 into 240, which gives "F0". A new key is drawn
     * again while it equals the current field text or the all-F key, so the button always changes
     * the key to a non-default value.
     */
    private void generateKey()
    {
        String currentKey = keyField.getText().trim(), defaultKey = "FFFFFFFFFFFF", key;
        SecureRandom random;
        byte[] randomKeyBytes;
        StringBuffer newKey;

        do {
            randomKeyBytes = new byte[6];
            random = new SecureRandom();
            random.nextBytes(randomKeyBytes);

            newKey = new StringBuffer();

            for (byte b : randomKeyBytes) {
                newKey.append(String.format("%02X", (0xFF & b)));
            }

            key = newKey.toString().toUpperCase();
        } while (key.equals(currentKey) || key.equals(defaultKey));

        keyField.setText(key);
    }

    /**
     * The offset must be 0 to 15, and the bytes left in the 16-byte block must hold the Wiegand
     * byte count plus the parity byte. For example, with a byte count of 4 and parity on, 16 - 11
     * = 5 is at least 5, so 11 is the largest valid offset. With no Wiegand mode available, every
     * offset is rejected.
     */
    private boolean validateOffset(int offset, int parity) {
        if (offset < 0 || offset >= 16) {
            return false;
        }

        WiegandMode wiegandMode = wiegandModeProvider.getMifareWiegandMode();
        if (wiegandMode == null) {
            return false;
        }

        return (16 - offset) >= wiegandMode.getByteCount() + parity;
    }
}
