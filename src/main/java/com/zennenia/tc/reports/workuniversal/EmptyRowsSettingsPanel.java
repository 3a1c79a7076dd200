/*
 * Singleton Swing panel with one checkbox that turns empty report rows on or off. The setting is
 * stored per profile as 1 or 0 under "workuniversal.emptyrowsenabled". Every change, whether from
 * the user, a load or a mode switch, calls DeviationSettingsPanel.updateSettings.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.Dimension;

import javax.swing.JCheckBox;

public class EmptyRowsSettingsPanel extends SettingsPanel {
    private static EmptyRowsSettingsPanel instance = null;

    /**
     * Created on the first call, after which all callers share the same panel.
     */
    public static EmptyRowsSettingsPanel get() {
        if (instance == null)
            instance = new EmptyRowsSettingsPanel();
        return instance;
    }

    private JCheckBox emptyRowsCheck;
    private EmptyRowsSettingsPanel() {
        // A null layout lets the checkbox be placed with absolute bounds inside the fixed 360x30
        // preferred size.
        this.setLayout(null);

        emptyRowsCheck = new JCheckBox(Common.getStr("report.universalWorkTime.EmptyRowsEnabled"));
        emptyRowsCheck.setBounds(5, 5, 350, 20);
        this.add(emptyRowsCheck);
        emptyRowsCheck.addActionListener(e -> DeviationSettingsPanel.get().updateSettings());

        this.setPreferredSize(new Dimension(360, 30));
    }

    @Override
    public void storeSettingsToDb(final int iProfileId) {
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.emptyrowsenabled", emptyRowsCheck.isSelected() ? 1 : 0);
    }

    @Override
    public void loadParamsFromDb(final int iProfileId) {
        // Any stored value other than 1 leaves the box unchecked.
        emptyRowsCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.emptyrowsenabled") == 1);
        DeviationSettingsPanel.get().updateSettings();
    }

    /**
     * Outside free mode the checkbox is disabled and forced on, so empty rows are always enabled
     * there.
     */
    public void setIsFreeMode(boolean isFreeMode) {
        emptyRowsCheck.setEnabled(isFreeMode);
        if (!isFreeMode)
            emptyRowsCheck.setSelected(true);
        DeviationSettingsPanel.get().updateSettings();
    }

    public boolean isEmptyRows() {
        return emptyRowsCheck.isSelected();
    }
}
