/*
 * Shows one checkbox that turns DesfireEv1 use on or off. A click writes DF/ENABLED to
 * MifareDbParams at once, as 1 or 0, and reports a modification, which is why validateControl,
 * cfgToControl and controlToCfg do nothing.
 */
package com.zennenia.tc.param.mifare.DesfireEv1;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.mifare.MifareDbParams;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;

public class MifareDesfireEv1UseControl extends MifareEditorControl {
    private final JCheckBox useCheckbox;

    public MifareDesfireEv1UseControl() {
        useCheckbox = new JCheckBox(Common.getStr("MifareEditTab.DesfireEv1.Use"));
        useCheckbox.addActionListener(event -> stateChanged());
        useCheckbox.setFocusPainted(false);

        setLayout(new GridBagLayout());
        add(useCheckbox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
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
     * JCheckBox.setSelected does not fire action listeners, so this reports a modification without
     * writing ENABLED.
     */
    public void setState(boolean state) {
        useCheckbox.setSelected(state);
        fireModification();
    }

    private void stateChanged() {
        MifareDbParams.setInt("DF", "ENABLED", isUse() ? 1 : 0);
        fireModification();
    }
}
