/*
 * Swing editor panel for the MIFARE Classic SOAA settings: an enable flag, a hexadecimal block
 * range, a 12-hex-digit key and a 4-hex-digit site id. cfgToControl reads the stored values from
 * the PARAMI and PARAMB tables, replaces invalid ones with defaults and fills the fields.
 * validateControl checks the user's input. controlToCfg then writes it through MifareDbParams and
 * sends a LockKeyEvent carrying the previous values. Every text edit and every toggle of the
 * enable box calls fireModification, and the enable box shows or hides all the other rows.
 */
package com.zennenia.tc.param.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.personal.lockkey.LockKeyEvent;
import com.zennenia.tc.personal.lockkey.LockKeyManager;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class MifareClassicSoaaControl extends MifareEditorControl
{
    private JCheckBox enabledCheck;
    private HelpButton enabledHelp;
    /**
     * The labels, fields, buttons and help buttons from here down are visible only while
     * enabledCheck is selected; both the item listener and cfgToControl switch them together.
     */
    private JLabel blockRangeLabel;
    private JLabel firstBlockLabel;
    private JTextField firstBlockField;
    private JLabel lastBlockLabel;
    private JTextField lastBlockField;
    private HelpButton blockRangeHelp;
    private JLabel keyLabel;
    private JTextField keyField;
    private JButton keyGenButton;
    private HelpButton keyHelp;
    private JLabel siteIdLabel;
    private JTextField siteIdField;
    private HelpButton siteIdHelp;

    public MifareClassicSoaaControl()
    {
        // One listener is shared by all four text fields. Only inserts and removals count as
        // edits, so each keystroke or setText reports a modification.
        DocumentListener docListener = new DocumentListener()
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

        this.enabledCheck = new JCheckBox(Common.getStr("MifareEditTab.Classic.SoaaEnabled"));
        this.enabledCheck.setFocusPainted(false);
        this.enabledCheck.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent event)
                {
                    // The same visibility switch is repeated in cfgToControl, so any row added
                    // here must be added there as well.
                    boolean b = enabledCheck.isSelected();

                    blockRangeLabel.setVisible(b);
                    firstBlockLabel.setVisible(b);
                    firstBlockField.setVisible(b);
                    lastBlockLabel.setVisible(b);
                    lastBlockField.setVisible(b);
                    blockRangeHelp.setVisible(b);
                    keyLabel.setVisible(b);
                    keyField.setVisible(b);
                    keyGenButton.setVisible(b);
                    keyHelp.setVisible(b);
                    siteIdLabel.setVisible(b);
                    siteIdField.setVisible(b);
                    siteIdHelp.setVisible(b);
                    
                    fireModification();
                }
            });
        this.enabledHelp = new HelpButton(Common.getStr("MifareEditTab.Classic.SoaaEnabledHelp"));
        this.enabledHelp.setPreferredSize(new Dimension(20, 20));

        this.blockRangeLabel = new JLabel(Common.getStr("MifareEditTab.Classic.SoaaBlockRange"));

        this.firstBlockLabel = new JLabel(Common.getStr("MifareEditTab.Classic.SoaaFirstBlock"));
        this.firstBlockField = new TextFieldWithContextMenu();
        this.firstBlockField.getDocument().addDocumentListener(docListener);

        this.lastBlockLabel = new JLabel(Common.getStr("MifareEditTab.Classic.SoaaLastBlock"));
        this.lastBlockField = new TextFieldWithContextMenu();
        this.lastBlockField.getDocument().addDocumentListener(docListener);

        this.blockRangeHelp = new HelpButton(Common.getStr("MifareEditTab.Classic.SoaaBlockRangeHelp"));
        this.blockRangeHelp.setPreferredSize(new Dimension(20, 20));

        this.keyLabel = new JLabel(Common.getStr("MifareEditTab.Classic.SoaaKey"));
        this.keyField = new TextFieldWithContextMenu();
        this.keyField.getDocument().addDocumentListener(docListener);

        this.keyGenButton = new JButton(Common.getStr("MifareEditTab.Classic.SoaaKeyGen"));
        this.keyGenButton.setFocusPainted(false);
        this.keyGenButton.setPreferredSize(new Dimension(200, 20));
        this.keyGenButton.addActionListener(new ActionListener()
            {
                @Override public void actionPerformed(ActionEvent event)
                {
                    generateKey();
                }
            });
        this.keyHelp = new HelpButton(Common.getStr("MifareEditTab.Classic.SoaaKeyHelp"));
        this.keyHelp.setPreferredSize(new Dimension(20, 20));

        this.siteIdLabel = new JLabel(Common.getStr("MifareEditTab.Classic.SoaaSiteId"));
        this.siteIdField = new TextFieldWithContextMenu();
        this.siteIdField.getDocument().addDocumentListener(docListener);

        this.siteIdHelp = new HelpButton(Common.getStr("MifareEditTab.Classic.SoaaSiteIdHelp"));
        this.siteIdHelp.setPreferredSize(new Dimension(20, 20));

        setLayout(new GridBagLayout());
        // Four-column grid: labels in column 0, inputs in columns 1 to 2, help buttons in column
        // 3. The key row splits columns 1 and 2 between the field and the generate button.
        // blockRangeHelp spans rows 2 and 3, so it sits beside both block fields.
        add(this.enabledCheck, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(this.enabledHelp, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(this.blockRangeLabel, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        add(this.firstBlockLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        add(this.firstBlockField, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(this.lastBlockLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        add(this.lastBlockField, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(this.blockRangeHelp, new GridBagConstraints(3, 2, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(this.keyLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        add(this.keyField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(this.keyGenButton, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(this.keyHelp, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(this.siteIdLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        add(this.siteIdField, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(this.siteIdHelp, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
    }

    public boolean isSoaaEnabled()
    {
        return this.enabledCheck.isSelected();
    }
    
    /**
     * Parses the field as hexadecimal, so "3E" gives 62. Text that does not parse, including an
     * empty field, gives -1.
     */
    public int getSoaaStartBlock()
    {
        try
        {
            return Integer.parseInt(this.firstBlockField.getText().trim(), 16);
        }
        catch(NumberFormatException ex)
        {
            return -1;
        }
    }
    
    public int getSoaaEndBlock()
    {
        try
        {
            return Integer.parseInt(this.lastBlockField.getText().trim(), 16);
        }
        catch(NumberFormatException ex)
        {
            return -1;
        }
    }
    
    @Override
    public boolean validateControl()
    {
        // A disabled SOAA always passes, whatever the hidden fields hold.
        if(!this.enabledCheck.isSelected())
            return true;
        int firstBlock = -1;
        int lastBlock = -1;
        try
        {
            firstBlock = Integer.parseInt(this.firstBlockField.getText().trim(), 16);
            lastBlock = Integer.parseInt(this.lastBlockField.getText().trim(), 16);
        }
        catch(NumberFormatException ex)
        {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongSoaaBlockRange"));
            return false;
        }
                    
        // Block 0 and anything above 0xff are rejected, and so is any sector trailer. Below 0x80,
        // sectors have 4 blocks and the trailer is the block with index % 4 == 3, for example
        // 0x07. From 0x80 on, sectors have 16 blocks and the trailer has index % 16 == 15, for
        // example 0x8F.
        if(firstBlock < 0x01 || firstBlock > 0xff ||
           (firstBlock < 0x80 && (firstBlock % 4) == 3) ||
           (firstBlock >= 0x80 && (firstBlock % 16) == 15) ||
           lastBlock < 0x01 || lastBlock > 0xff ||
           (lastBlock < 0x80 && (lastBlock % 4) == 3) ||
           (lastBlock >= 0x80 && (lastBlock % 16) == 15))
        {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongSoaaBlockRange"));
            return false;
        }
                    
        // There is no explicit check that the first block is not after the last. When it is, the
        // loop never runs, the count stays 0 and the range is rejected below.
        int blockCount = 0;
        for(int i = firstBlock; i <= lastBlock; i++)
        {
            // sector trailer blocks do not count as data blocks
            if((i >= 0x80 && (i % 16) == 15) ||
               (i < 0x80 && (i % 4) == 3))
                continue;
            
            blockCount++;
        }
                    
        // At least four data blocks are needed. For example, 0x04 to 0x08 covers 4, 5, 6 and 8
        // with trailer 7 skipped, which gives 4 and passes. 0x04 to 0x06 gives 3 and fails.
        if(blockCount < 4)
        {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongSoaaBlockRange"));
            return false;
        }
                    
        String key = this.keyField.getText().trim();
        // Twelve hex digits encode a 6-byte key, as generateKey produces. Either letter case is
        // accepted.
        if(key.length() != 12 || !key.matches("[0-9A-Fa-f]+"))
        {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongSoaaKey"));
            return false;
        }
            
        String siteId = this.siteIdField.getText().trim();
        // The site id must be four hex digits, which is two bytes, and must not be all zeros.
        if(siteId.length() != 4 || !siteId.matches("[0-9A-Fa-f]+") ||
            "0000".equals(siteId))
        {
            Common.info(this, Common.getStr("MifareEditTab.Classic.WrongSoaaSiteId"));
            return false;
        }

        return true;
    }
    
    @Override
    public void cfgToControl()
    {
        // These defaults are used when rows are missing or the query fails. With 0x04 to 0x3e, 59
        // blocks minus the 14 trailers 7, 11, … 59 leaves 45 data blocks.
        boolean enabled = false;
        int firstBlock = 0x04;
        int lastBlock = 0x3e;
        String key = "FFFFFFFFFFFF";
        String siteId = "0001";
        SqlConnection connection = SqlPool.alloc();
        try
        {
            String qualifier = "C";
            ResultSet r = null;
            // Values are matched to names only by position. ORDER BY NAME sorts ENABLED before
            // FIRST_BLOCK before LAST_BLOCK, and the three reads below depend on that order. Any
            // row that is absent makes that read and the later ones fall back to defaults.
            r = connection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='MF_" + qualifier + "_SOAA_ENABLED' OR NAME='MF_" + qualifier + "_SOAA_FIRST_BLOCK' OR NAME='MF_" + qualifier + "_SOAA_LAST_BLOCK' ORDER BY NAME");
            enabled = r.next() ? r.getInt("PARAMVALUE") == 1 : false;
            firstBlock = r.next() ? r.getInt("PARAMVALUE") : 0x04;
            lastBlock = r.next() ? r.getInt("PARAMVALUE") : 0x3e;
            
            // Here KEY sorts before SITE_ID, so the first row is the key and the second is the
            // site id.
            r = connection.query("SELECT PARAMVALUE FROM PARAMB WHERE NAME='MF_" + qualifier + "_SOAA_KEY' OR NAME='MF_" + qualifier + "_SOAA_SITE_ID' ORDER BY NAME");
            key = r.next() ? r.getString("PARAMVALUE") : "FFFFFFFFFFFF";
            siteId = r.next() ? r.getString("PARAMVALUE") : "0001";
        }
        catch(SQLException ex)
        {
            // After a database error the defaults, or any values read before the failure, are
            // still shown. The dialog stays usable.
            Common.logException(ex);
        }
        finally
        {
            SqlPool.release(connection);
            connection = null;
        }

        // Stored values get the same trailer and range checks as validateControl. An invalid value
        // is replaced with its default instead of being reported. The minimum four-block count is
        // not checked here.
        if(firstBlock < 0x01 || firstBlock > 0xff ||
           (firstBlock < 0x80 && (firstBlock % 4) == 3) ||
           (firstBlock >= 0x80 && (firstBlock % 16) == 15))
            firstBlock = 0x04;

        if(lastBlock < 0x01 || lastBlock > 0xff ||
           (lastBlock < 0x80 && (lastBlock % 4) == 3) ||
           (lastBlock >= 0x80 && (lastBlock % 16) == 15))
            lastBlock = 0x3e;

        if(key.length() != 12 || !key.matches("[0-9A-Fa-f]+"))
            key = "FFFFFFFFFFFF";

        if(siteId.length() != 4 || !siteId.matches("[0-9A-Fa-f]+") ||
            "0000".equals(siteId))
            siteId = "0001";

        // Each setText fires the shared document listener, so loading also reports modifications.
        this.enabledCheck.setSelected(enabled);
        this.firstBlockField.setText(String.format("%02X", firstBlock));
        this.lastBlockField.setText(String.format("%02X", lastBlock));
        this.keyField.setText(key);
        this.siteIdField.setText(siteId);
        
        // Visibility is set directly because setSelected fires no item event when the box is
        // already in that state, and then the listener would not run.
        this.blockRangeLabel.setVisible(enabled);
        this.firstBlockLabel.setVisible(enabled);
        this.firstBlockField.setVisible(enabled);
        this.lastBlockLabel.setVisible(enabled);
        this.lastBlockField.setVisible(enabled);
        this.blockRangeHelp.setVisible(enabled);
        this.keyLabel.setVisible(enabled);
        this.keyField.setVisible(enabled);
        this.keyGenButton.setVisible(enabled);
        this.keyHelp.setVisible(enabled);
        this.siteIdLabel.setVisible(enabled);
        this.siteIdField.setVisible(enabled);
        this.siteIdHelp.setVisible(enabled);
    }
    
    @Override
    public void controlToCfg()
    {
        boolean newEnabled = this.enabledCheck.isSelected();
        int newFirstBlock = -1;
        int newLastBlock = -1;
        String newKey = null;
        String newSiteId = null;

        // The fields are parsed without catching NumberFormatException. This relies on
        // validateControl having accepted the input first. When disabled, nothing is parsed.
        if(newEnabled)
        {
            newFirstBlock = Integer.parseInt(this.firstBlockField.getText().trim(), 16);
            newLastBlock = Integer.parseInt(this.lastBlockField.getText().trim(), 16);
            newKey =  this.keyField.getText().trim();
            newSiteId = this.siteIdField.getText().trim();
        }
        
        boolean oldEnabled = false;
        int oldFirstBlock = -1;
        int oldLastBlock = -1;
        String oldKey = null;
        String oldSiteId = null;
        String qualifier = "C";
        SqlConnection connection = SqlPool.alloc();
        try
        {
            ResultSet r = null;
            // The old values are read before anything is written, so the event below can describe
            // the state before the change. Rows are read by position in the same name order as in
            // cfgToControl.
            r = connection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='MF_" + qualifier + "_SOAA_ENABLED' OR NAME='MF_" + qualifier + "_SOAA_FIRST_BLOCK' OR NAME='MF_" + qualifier + "_SOAA_LAST_BLOCK' ORDER BY NAME");
            r.next();
            oldEnabled = r.getInt("PARAMVALUE") == 1;
            r.next();
            oldFirstBlock = r.getInt("PARAMVALUE");
            r.next();
            oldLastBlock = r.getInt("PARAMVALUE");
            
            r = connection.query("SELECT PARAMVALUE FROM PARAMB WHERE NAME='MF_" + qualifier + "_SOAA_KEY' OR NAME='MF_" + qualifier + "_SOAA_SITE_ID' ORDER BY NAME");
            r.next();
            oldKey = r.getString("PARAMVALUE");
            r.next();
            oldSiteId = r.getString("PARAMVALUE");
        }
        catch(SQLException ex)
        {
            Common.logException(ex);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            // On a read error the user is told and the method returns, so nothing is written and
            // no event is sent.
            return;
        }
        finally
        {
            SqlPool.release(connection);
            connection = null;
        }

        // Disabling writes only the enable flag. The stored block range, key and site id keep
        // their previous values.
        MifareDbParams.setInt(qualifier, "SOAA_ENABLED", newEnabled ? 1 : 0);
        if(newEnabled)
        {
            MifareDbParams.setInt(qualifier, "SOAA_FIRST_BLOCK", newFirstBlock);
            MifareDbParams.setInt(qualifier, "SOAA_LAST_BLOCK", newLastBlock);
            MifareDbParams.setString(qualifier, "SOAA_KEY", newKey);
            MifareDbParams.setString(qualifier, "SOAA_SITE_ID", newSiteId);
        }

        // The event always carries the old settings, even when nothing changed. LockKeyManager
        // receives it after the new values have been written.
        LockKeyEvent e = new LockKeyEvent("soaa_globals_change_event");
        e.setParameter("soaa_globals_change_event_old_enabled", oldEnabled ? 1 : 0);
        e.setParameter("soaa_globals_change_event_old_first_block", oldFirstBlock);
        e.setParameter("soaa_globals_change_event_old_last_block", oldLastBlock);
        e.setParameter("soaa_globals_change_event_old_key", oldKey);
        e.setParameter("soaa_globals_change_event_old_site_id", oldSiteId);
        LockKeyManager.get().onLockKeyEvent(e);
    }
    
    private void generateKey()
    {
        String currentKey = this.keyField.getText().trim();
        String transportKey = "FFFFFFFFFFFF";
        String key;
        // A fresh SecureRandom fills 6 bytes, and each byte is masked to 0..255 and written as two
        // uppercase hex digits, which gives 12 characters. The loop repeats until the key differs
        // both from the one in the field and from the all-F key.
        do {
            byte[] bytes = new byte[6];
            new SecureRandom().nextBytes(bytes);
            StringBuffer sb = new StringBuffer();
            for(byte b : bytes)
                sb.append(String.format("%02X", b & 0xff));
            key = sb.toString().toUpperCase();
        } while (key.equals(currentKey) || key.equals(transportKey));
        // setText fires the document listener, so a generated key counts as a modification.
        this.keyField.setText(key);
    }
}
