/*
 * Builds the total overtime column of the period report by summing per-day overtime minutes from
 * an OvertimeDayParser over all report days and showing the sum as hours and minutes.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.util.Arrays;

public class OvertimePeriodParser extends PeriodParser {

    public OvertimePeriodParser() {
        super(Common.getStr("report.universalWorkTime.Period.TotalOvertime"));
    }

    @Override
    public String getDataByNumber(int iEmpId, int iValueNumber) {
        int iOvertimeM = 0;
        OvertimeDayParser xParser = new OvertimeDayParser();
        xParser.getIntegerData(iEmpId, 0);
        Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
        WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
        // Days are summed in ascending index order.
        Arrays.sort(xDaysIndexSet);
        for (int iDay : xDaysIndexSet) {
            iOvertimeM += xParser.getIntegerData(iEmpId, iDay);
        }
        String sValue = "";
        // A total of zero or less leaves the cell empty; otherwise 125 minutes becomes "2:05".
        if (iOvertimeM > 0) {
            sValue = String.format("%d:%02d", iOvertimeM / 60, iOvertimeM % 60);
        }
        return sValue;
    }

    @Override
    public String getColumnNameByNumber(int iValueNumber) {
        // The column name is the same for every iValueNumber.
        return "TOTALOVERTIME";
    }

    @Override
    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[] {OverDaySettingsPanel.get(),
            IntervalsSettingsPanel.get(), ODSettingsPanel.get()};
    }

}
