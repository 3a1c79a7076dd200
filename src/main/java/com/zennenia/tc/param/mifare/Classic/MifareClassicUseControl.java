/*
 * Panel with one checkbox that switches MIFARE Classic use on or off. A user click writes the
 * "ENABLED" parameter for qualifier "C" at once through MifareDbParams, without waiting for
 * controlToCfg, which does nothing here, as does cfgToControl.
 */
package com.zennenia.tc.param.mifare.Classic;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.mifare.MifareDbParams;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;

public class MifareClassicUseControl extends MifareEditorControl {
    private final JCheckBox useCheckbox = new JCheckBox(Common.getStr("MifareEditTab.Classic.Use"));

    public MifareClassicUseControl() {
        useCheckbox.addActionListener(event -> stateChanged());
        useCheckbox.setFocusPainted(false);

        setLayout(new GridBagLayout());
        add(useCheckbox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public boolean validateControl() {
        return true;
    }

    @Override
    public void cfgToControl() {
    }

    @Override
    public void controlToCfg() {
    }

    public boolean isUse() {
        return useCheckbox.isSelected();
    }

    /**
     * Swing's setSelected fires no action event, so setting the state from code only reports a
     * modification and does not write the database.
     */
    public void setState(boolean state) {
        useCheckbox.setSelected(state);
        fireModification();
    }

    private void stateChanged() {
        MifareDbParams.setInt("C", "ENABLED", this.isUse() ? 1 : 0);
        fireModification();
    }
}
