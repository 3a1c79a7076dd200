package com.zennenia.tc.param.mifare.Plus;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareEditorControl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;

/**
 * A single checkbox that switches reading of Plus cards on or off; the editor stores it as "P"
 * ENABLED.
 */
class MifarePlusUseControl extends MifareEditorControl {
    private final JCheckBox useCheckbox = new JCheckBox(Common.getStr("MifareEditTab.Plus.Use"));

    MifarePlusUseControl() {
        // The action listener runs only on user clicks, because setSelected does not fire it. That
        // is why setState reports the modification itself.
        useCheckbox.addActionListener(event -> fireModification());
        useCheckbox.setFocusPainted(false);

        setLayout(new GridBagLayout());
        add(useCheckbox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public boolean validateControl() {
        // A checkbox has no invalid state to reject.
        return true;
    }

    /**
     * The state is loaded through setState and saved by the editor from isUse.
     */
    @Override
    public void cfgToControl() {
    }

    @Override
    public void controlToCfg() {
    }

    boolean isUse() {
        return useCheckbox.isSelected();
    }

    void setState(boolean state) {
        useCheckbox.setSelected(state);
        fireModification();
    }
}
