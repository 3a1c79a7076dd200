/*
 * Editor control pairing a combo box of localized data modes with a reverse checkbox. A change to
 * either fires a modification event. The checkbox stays hidden until setReverse is called. The
 * config hooks are empty, so values move only through the getters and setters.
 */
package com.zennenia.tc.param.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.BLE.LocalizedEnum;
import com.zennenia.tc.tools.FilterableComboBox;
import com.dralevel.reader.pcsc.PcscDataMode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class MifareEditorDataModeControl extends MifareEditorControl {

    private final FilterableComboBox modeCombo;
    private final JCheckBox reverseCheck;

    public MifareEditorDataModeControl() {
        super();

        JLabel modeLabel = new JLabel(Common.getStr("MifareEditTab.DataMode"));
        this.modeCombo = new FilterableComboBox(LocalizedEnum.of(PcscDataMode.class, "MifareDataMode."));
        // Starts with no selection, so getDataMode returns null until a mode is set or chosen.
        this.modeCombo.setSelectedItem(null);
        this.modeCombo.addItemListener(e -> this.fireModification());
        this.reverseCheck = new JCheckBox(Common.getStr("MifareEditTab.Reverse"));
        this.reverseCheck.addActionListener(e -> this.fireModification());
        this.reverseCheck.setVisible(false);

        setLayout(new GridBagLayout());
        add(modeLabel,       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(modeCombo,       new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        add(this.reverseCheck, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
    }

    /**
     * Returns null when nothing is selected or when the selected item does not wrap a data mode.
     */
    public PcscDataMode getDataMode() {
        if (modeCombo.getSelectedItem() instanceof LocalizedEnum localizedEnum) {
            if (localizedEnum.getValue() instanceof PcscDataMode mode) {
                return mode;
            }
            return null;
        }
        return null;
    }

    public boolean isReverse() {
        return reverseCheck.isSelected();
    }

    public void setDataMode(PcscDataMode mode) {
        // Wraps the mode with the same key prefix used to build the combo items and selects that
        // wrapper.
        modeCombo.setSelectedItem(new LocalizedEnum<PcscDataMode>("MifareDataMode.", mode));
    }

    /**
     * Also makes the checkbox visible, so it appears only after a caller sets a reverse value.
     */
    public void setReverse(boolean reverse) {
        reverseCheck.setVisible(true);
        reverseCheck.setSelected(reverse);
    }

    /**
     * Every state is accepted, including no mode selected.
     */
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
}
