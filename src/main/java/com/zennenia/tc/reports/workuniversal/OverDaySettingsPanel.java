/*
 * A singleton Swing panel with one checkbox that stores the profile parameter
 * "workuniversal.overdayenabled" as 1 or 0 and loads it back, checked only when the value is 1. A
 * change of intervals type can lock the checkbox to a value that follows from that type.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.workuniversal.ParamsHolder.IntervalsType;

import java.awt.Dimension;

import javax.swing.JCheckBox;

public class OverDaySettingsPanel extends SettingsPanel {
    private static OverDaySettingsPanel instance = new OverDaySettingsPanel();
    
    public static OverDaySettingsPanel get() {
        return instance;
    }
    
    private OverDaySettingsPanel() {
        setLayout(null);
        
        overDayCheck = new JCheckBox(Common.getStr("report.universalWorkTime.OverDayEnabled"));
        overDayCheck.setBounds(5,5, 390,20);
        add(overDayCheck);
        
        setPreferredSize(new Dimension(400,30));
    }
    
    private JCheckBox overDayCheck;

    @Override
    public void storeSettingsToDb(int iProfileId) {
        ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.overdayenabled", overDayCheck.isSelected() ? 1 : 0);
    }

    @Override
    public void loadParamsFromDb(int iProfileId) {
        overDayCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.overdayenabled") == 1);
    }

    /**
     * The box can be edited only for ALL. For any other type it is disabled and forced on: checked
     * for NEAREST and cleared otherwise. A later storeSettingsToDb saves that forced value.
     */
    public void onIntervalsTypeChanged(IntervalsType eIntervalsType) {
        overDayCheck.setEnabled(IntervalsType.ALL.equals(eIntervalsType));
        if(!IntervalsType.ALL.equals(eIntervalsType)){
            overDayCheck.setSelected(IntervalsType.NEAREST.equals(eIntervalsType));
        }
    }
    
    
}
