package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.util.Arrays;

public class AbsenceTimePeriodParser extends PeriodParser {

    public AbsenceTimePeriodParser() {
        super(Common.getStr("report.universalWorkTime.Period.TotalAbsence"));
    }

    public String getDataByNumber(int iEmpId, int iValueNumber) {
        if (getEmpNumberValues().get(iEmpId, iValueNumber) != null) {
            return getEmpNumberValues().get(iEmpId, iValueNumber);
        }

        int iTotalOutTimeSpanM = 0;

        // A fresh parser per employee, so the overnight map starts empty and no state leaks
        // between employees.
        AbsenceTimeDayParser xParser = new AbsenceTimeDayParser();

        //result is discarded; the call only primes the parser state
        xParser.getIntegerData(iEmpId, 0);

        Integer [] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
        WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
        // Sorted ascending so the overnight flag from one day is passed to the next.
        Arrays.sort(xDaysIndexSet); //indexes should be sorted for right calculating of overnights

        for (int iDay : xDaysIndexSet) {
            // Days that show nothing add 0.
            iTotalOutTimeSpanM += xParser.getIntegerData(iEmpId, iDay);
        }

        // Hours are not wrapped at 24, e.g. 1505 minutes gives "25:05".
        String sValue = String.format("%d:%02d", iTotalOutTimeSpanM/60, iTotalOutTimeSpanM%60);

        getEmpNumberValues().set(iEmpId, iValueNumber, sValue);
        return sValue;
    }

    //return internal name of column by tab order column number
    public String getColumnNameByNumber(int iValueNumber) {
        return "TOTALABSENCETIME";
    }

    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[] {
                IntervalsSettingsPanel.get(), //bounds
                OverDaySettingsPanel.get(), //overnight

                ODSettingsPanel.get() //out-duty
        };
    }

}
