/*
 * Counts, for one employee, the all-day actual absences reported by a day-level parser over every
 * day index from the shared factory, and caches the result as a string per employee and value
 * number. The settings panels returned cover interval bounds, overnight handling and out-duty.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.util.Arrays;

public class ActualAbsenceAllDayPeriodParser extends PeriodParser {

    public ActualAbsenceAllDayPeriodParser() {
        super(Common.getStr("report.universalWorkTime.Period.TotalActualAbsenceAllDay"));
    }

    public String getDataByNumber(int iEmpId, int iValueNumber) {
        // A cached string is returned as is, so the day parser runs once per employee and value
        // number.
        if (getEmpNumberValues().get(iEmpId, iValueNumber) != null) {
            return getEmpNumberValues().get(iEmpId, iValueNumber);
        }

        int iAbsenceAllDayNumber = 0;

        ActualAbsenceAllDayDayParser xParser = new ActualAbsenceAllDayDayParser();

        //result is discarded; the call only primes the parser state
        xParser.getIntegerData(iEmpId, 0);

        Integer [] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
        WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
        Arrays.sort(xDaysIndexSet); //indexes should be sorted for right calculating of overnights

        // An empty day index set leaves the count at zero, giving "0".
        for (int iDay : xDaysIndexSet) {
            iAbsenceAllDayNumber += xParser.getIntegerData(iEmpId, iDay);
        }

        // For example, days contributing 1, 0 and 1 give "2".
        String sValue = String.format("%d", iAbsenceAllDayNumber);

        getEmpNumberValues().set(iEmpId, iValueNumber, sValue);
        return sValue;
    }

    //return internal name of column by tab order column number
    public String getColumnNameByNumber(int iValueNumber) {
        return "TOTALABSENCEALLDAY";
    }

    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[] {
                IntervalsSettingsPanel.get(), //bounds
                OverDaySettingsPanel.get(), //overnight

                ODSettingsPanel.get()
        };
    }

}
