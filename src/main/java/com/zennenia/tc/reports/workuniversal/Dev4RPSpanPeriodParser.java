/*
 * Gives, for each employee over the report period, the total Dev4 deviation time in minutes, shown
 * as hours and minutes: value 0 for Dev4R and value 1 for Dev4P. The total comes from
 * WorkUniversalFactory.getDeviationData with a fresh Dev4RPDayParser and is cached per value
 * number and employee. The listener added in init enables or clears the column as the deviation
 * settings change.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Dev4RPSpanPeriodParser extends PeriodParser {

    public Dev4RPSpanPeriodParser() {
        super(Common.getStr("report.universalWorkTime.Period.Dev4rpSpan"));
    }

    /**
     * Acts only while period data is shown: the column is enabled if either Dev4 side is chosen
     * and deselected when neither is.
     */
    private ActionListener actionListener = new ActionListener () {
        public void actionPerformed(ActionEvent e) {
            if (PeriodDataOnOffSettingsPanel.get().isPeriodDataShow()) {
                setEnabled(ParamsHolder.get().isDev4RSelected() || ParamsHolder.get().isDev4PSelected());
                if (!ParamsHolder.get().isDev4RSelected() && !ParamsHolder.get().isDev4PSelected()) {
                    setSelected(false);
                }
            }
        }
    };


    @Override
    public void init() {
        ParamsHolder.get().addDeviationListener(actionListener);
    }

    public String getDataByNumber(int iEmpId, int iValueNumber) {
        if (iValueNumber != 0 && iValueNumber != 1) {
            // Unknown value numbers print as "0:00".
            return String.format("%d:%02d", 0, 0);
        }
        int iDevTotalSpanM = getIntegerDataByNumber(iEmpId, iValueNumber);
        // Hours are not padded, so 135 minutes print as "2:15" and 600 as "10:00".
        return String.format("%d:%02d", iDevTotalSpanM / 60, iDevTotalSpanM % 60);
    }

    @Override
    public int getIntegerDataByNumber(int iEmpId, int iValueNumber) {
        // A null entry means the value has not been computed yet, and the stored result is reused
        // by later calls for the same employee and side.
        Integer iDevTotalSpanM = (Integer) WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).get(iEmpId);
        if (iDevTotalSpanM == null) {
            // Passing false here is the only difference from the number parser's call, which
            // passes true and shows the result as a count.
            iDevTotalSpanM = WorkUniversalFactory.get().getDeviationData(iEmpId, iValueNumber == 0, false, new Dev4RPDayParser());
            WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).put(iEmpId, iDevTotalSpanM);
        }
        return iDevTotalSpanM;
    }

    public String getNameByNumber(int iValueNumber) {
        if (iValueNumber == 0) {
            return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev4rTime");
        } else if (iValueNumber == 1) {
            return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev4pTime");
        }
        return "";
    }


    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[]{ODSettingsPanel.get(), DeviationSettingsPanel.get(),
                IntervalsSettingsPanel.get(), OverDaySettingsPanel.get()};
    }

    /**
     * Unknown value numbers give an empty column id.
     */
    public String getColumnNameByNumber(int iValueNumber) {
        if (iValueNumber == 0) {
            return "DEVTIME4R";
        } else if (iValueNumber == 1) {
            return "DEVTIME4P";
        }
        return "";
    }

    public boolean isSelectedByNumber(int iValueNumber) {
        if (!isSelected() || (iValueNumber == 0 && !ParamsHolder.get().isDev4RSelected()) || (iValueNumber == 1 && !ParamsHolder.get().isDev4PSelected())) {
            return false;
        }
        return true;
    }

    /**
     * Ignores this column's own selection and checks only the Dev4 settings, which lets the total
     * deviation parser use this value.
     */
    public boolean isSelectedOnSettingsPanelByNumber(int iValueNumber) {
        if ((iValueNumber == 0 && !ParamsHolder.get().isDev4RSelected()) || (iValueNumber == 1 && !ParamsHolder.get().isDev4PSelected())) {
            return false;
        }
        return true;
    }

    public int getShift() {
        return 10;
    }


    public int getValuesNumber() {
        return 2;
    }

}
