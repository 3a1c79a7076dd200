/*
 * Sums an employee's daily pass counts over every day index the work-universal factory reports,
 * and caches the total as a string keyed by employee and value number.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

public class PassCountPeriodParser extends PeriodParser
{
    public PassCountPeriodParser()
    {
        super(Common.getStr("report.universalWorkTime.Period.PassCount"));
    }

    public String getDataByNumber(int iEmpId, int iValueNumber)
    {
        String result = getEmpNumberValues().get(iEmpId, iValueNumber);

        // Only a missing (null) entry triggers the sum; a cached value, even "0", is returned
        // unchanged.
        if (result == null)
        {
            int totalPassCount = 0;
            PassCountDayParser dayParser = new PassCountDayParser();

            for (int iDay : WorkUniversalFactory.get().getDaysIndexes())
                totalPassCount += dayParser.getIntegerData(iEmpId, iDay);

            result = String.valueOf(totalPassCount);
            getEmpNumberValues().set(iEmpId, iValueNumber, result);
        }

        return result;
    }

    public String getColumnNameByNumber(int iValueNumber)
    {
        return "PASSCOUNT";
    }
}
