package com.zennenia.tc.param.mifare.Other;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.mifare.MifareDbParams;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;

/**
 * Whether the UID of other ISO 14443-A cards is read as their key ("OTHER" READ_UID; any value
 * other than 1 reads as off).
 */
class MifareOtherIdControl extends MifareEditorControl {
    private final JCheckBox readUidCheck = new JCheckBox(Common.getStr("MifareEditTab.Other.ReadUidCheck"));

    MifareOtherIdControl() {
        readUidCheck.setFocusPainted(false);
        // Only user clicks fire an ActionEvent, so loading in cfgToControl does not mark the
        // editor modified.
        readUidCheck.addActionListener(event -> fireModification());

        setLayout(new GridBagLayout());
        add(readUidCheck, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public boolean validateControl() {
        return true;
    }

    @Override
    public void cfgToControl() {
        readUidCheck.setSelected(MifareDbParams.getInt(MifareDbParams.OTHER_DB_QUALIFIER, "READ_UID") == 1);
    }

    @Override
    public void controlToCfg() {
        // Uses the same qualifier and key as MifareOtherCardParamEditor, so both edit one stored
        // value. Only 1 or 0 is written.
        MifareDbParams.setInt(MifareDbParams.OTHER_DB_QUALIFIER, "READ_UID", readUidCheck.isSelected() ? 1 : 0);
    }
}
