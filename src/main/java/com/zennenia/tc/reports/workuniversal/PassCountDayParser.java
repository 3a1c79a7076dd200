/*
 * Supplies a per-day pass count column: for an employee and day it counts the allowed log lines
 * that belong to that employee and carry pass information, and caches each count in a factory-held
 * hash so later calls skip the recount.
 */
package com.zennenia.tc.reports.workuniversal;

import java.util.HashMap;
import java.util.Vector;

public class PassCountDayParser extends DayParser {

    public PassCountDayParser() {
        super(new String[]{"PASSCOUNT"}, new String[]{"report.universalWorkTime.Day.PassCount"});
    }


    @Override
    public String getDataByNumber(int iEmpId, int iDay, int iValue) {
        return String.valueOf(getIntegerData(iEmpId, iDay));
    }

    @Override
    public int getIntegerData(int iEmpId, int iDay) {
        // The cache maps employee id to a map from day index to count.
        HashMap<Integer, Integer> passCounts = 
                (HashMap) WorkUniversalFactory.get().getHash(getUniqueHashId("0")).get(iEmpId);
        // An employee with no cached days gets a fresh map.
        if (passCounts == null) passCounts = new HashMap();
        Integer iPassCount = passCounts.get(iDay);
        if (iPassCount == null) {
            Vector<LogLine> xLogLinesForDay =
                    WorkUniversalFactory.get().getAllowedLogLinesForEmpDay(iEmpId, iDay);
            iPassCount = 0;
            if (xLogLinesForDay != null)
                for (LogLine xLL : xLogLinesForDay)
                    if (xLL.empId == iEmpId && xLL.passInfo != null)
                        iPassCount++;
            passCounts.put(iDay, iPassCount);
            // Storing the map again registers it when it was newly created above.
            WorkUniversalFactory.get().getHash(getUniqueHashId("0")).put(iEmpId, passCounts);
        }
        return iPassCount;
    }

    @Override
    public boolean isEnableForTabel() {
        return true;
    }

}
