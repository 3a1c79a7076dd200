/*
 * Gives, for each employee over the report period, the number of Dev4 deviations: value 0 for the
 * Dev4R side and value 1 for Dev4P. getIntegerDataByNumber fills a per-employee cache in
 * WorkUniversalFactory using a fresh Dev4RPDayParser, and getDataByNumber turns that count into
 * text. The listener registered in init enables or clears this column as the deviation settings
 * change.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Dev4RPNumberPeriodParser extends PeriodParser {

    public Dev4RPNumberPeriodParser() {
        super(Common.getStr("report.universalWorkTime.Period.Dev4rpNumber"));
    }

    /**
     * Acts only while period data is shown: the column is enabled if either Dev4 side is chosen
     * and deselected when neither is.
     */
    private ActionListener actionListener = new ActionListener() {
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
        // Numbers other than 0 and 1 give "0" without touching the cache.
        if (iValueNumber != 0 && iValueNumber != 1) {
            return "0";
        }
        int iDevNumber = getIntegerDataByNumber(iEmpId, iValueNumber);
        return Integer.toString(iDevNumber);
    }

    @Override
    public int getIntegerDataByNumber(int iEmpId, int iValueNumber) {
        // Each value number has its own hash, so the R and P counts are cached separately, and a
        // missing entry is computed once and stored.
        Integer iDevNumber = (Integer) WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).get(iEmpId);
        if (iDevNumber == null) {
            // The first boolean picks the side (true for value 0), while the second is true here
            // and false in the span parser, which formats its result as hours and minutes.
            iDevNumber = WorkUniversalFactory.get().getDeviationData(iEmpId, iValueNumber == 0, true, new Dev4RPDayParser());
            WorkUniversalFactory.get().getHash(getUniqueHashId(String.valueOf(iValueNumber))).put(iEmpId, iDevNumber);
        }
        return iDevNumber;
    }


    public String getNameByNumber(int iValueNumber) {
        if (iValueNumber == 0) {
            return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev4rNum");
        } else if (iValueNumber == 1) {
            return Common.getStr("ReportTemplate.UniversalWorkTimeByEmp.Dev4pNum");
        }
        return "";
    }


    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[]{ODSettingsPanel.get(), DeviationSettingsPanel.get(),
                IntervalsSettingsPanel.get(), OverDaySettingsPanel.get()};
    }

    /**
     * Column ids follow the value numbers, and unknown numbers give an empty id.
     */
    public String getColumnNameByNumber(int iValueNumber) {
        if (iValueNumber == 0) {
            return "DEVNUM4R";
        } else if (iValueNumber == 1) {
            return "DEVNUM4P";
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
     * Unlike isSelectedByNumber, this checks only the Dev4 settings and not whether this column is
     * selected, so other parsers can use its count even when the column is off.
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
