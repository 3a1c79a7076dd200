/*
 * A singleton Swing panel with one checkbox that saves the profile parameter
 * "workuniversal.odenabled" as 1 or 0 and loads it back. The box is checked only when the stored
 * value is exactly 1.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.Dimension;

import javax.swing.JCheckBox;

public class ODSettingsPanel extends SettingsPanel {
    private static ODSettingsPanel instance = new ODSettingsPanel();
    
    public static ODSettingsPanel get() {
        return instance;
    }
    
    private ODSettingsPanel() {
        // With a null layout, the setBounds calls place the checkbox at absolute coordinates.
        setLayout(null);
        
        oDCheck = new JCheckBox(Common.getStr("report.universalWorkTime.ODEnabled"));
        oDCheck.setBounds(5,5, 350,20);
        add(oDCheck);
        
        setPreferredSize(new Dimension(360,30));
    }
    
    private JCheckBox oDCheck;

    @Override
    public void storeSettingsToDb(int iProfileId) {
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.odenabled", oDCheck.isSelected() ? 1 : 0);
    }

    @Override
    public void loadParamsFromDb(int iProfileId) {
        oDCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.odenabled") == 1);
    }
}
