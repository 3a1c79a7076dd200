/*
 * Totals an employee's all-day rule absences over the period by asking a day parser for each day
 * index in ascending order, caches the total as a decimal string per employee and value number,
 * and offers three settings panels.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.util.Arrays;

public class RulesAbsenceAllDayPeriodParser extends PeriodParser
{
    public RulesAbsenceAllDayPeriodParser()
    {
        super(Common.getStr("report.universalWorkTime.Period.TotalRulesAbsenceAllDay"));
    }

    @Override
    public String getDataByNumber(int iEmpId, int iValueNumber)
    {
        if (getEmpNumberValues().get(iEmpId, iValueNumber) != null)
            return getEmpNumberValues().get(iEmpId, iValueNumber);

        int iAbsenceAllDayNumber = 0;
        RulesAbsenceAllDayDayParser xParser = new RulesAbsenceAllDayDayParser();
        xParser.getIntegerData(iEmpId, 0);

        // Day indexes are copied into an array and sorted, so days are summed in ascending order;
        // for example, indexes {3, 1, 2} are read as 1, 2, 3.
        Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
        WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
        Arrays.sort(xDaysIndexSet);
        for (int iDay : xDaysIndexSet)
        {
            iAbsenceAllDayNumber += xParser.getIntegerData(iEmpId, iDay);
        }

        String sValue = String.format("%d", iAbsenceAllDayNumber);
        getEmpNumberValues().set(iEmpId, iValueNumber, sValue);

        return sValue;
    }


    public String getColumnNameByNumber(int iValueNumber)
    {
        return "TOTALABSENCERULEALLDAY";
    }

    @Override
    public SettingsPanel[] getSettingsPanels()
    {
        // The panels are intervals, over-day and OD, in that order.
        return new SettingsPanel[]{IntervalsSettingsPanel.get(), OverDaySettingsPanel.get(), ODSettingsPanel.get()};
    }
}
