/*
 * Builds the "H:MM" text, or the raw count, of a day's presence minutes for one employee by adding
 * up the lengths of that day's intervals. solve fetches the intervals and passes in the overnight
 * flag stored for the employee. It then stores a new flag taken from the last interval, so each
 * call affects how the next lookup for that employee is made. The two fields are scratch state
 * that solve adds to and sets, so every public entry point zeroes the total before calling it.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory.Interval;

import java.util.Vector;

public class ActualWorkTimeDayParser extends DayParser {
    /**
     * Running total in minutes; solve only adds to it, so it must be reset to 0 before each solve.
     */
    private int actualWorkTimeSpanM;
    /**
     * Set by solve; false when the day has no intervals, which produces an empty string instead of
     * "0:00".
     */
    private boolean show;

    public ActualWorkTimeDayParser(){
        super(new String[]{"ACTUALWORKTIME"},
                new String[]{"report.universalWorkTime.Day.WorkTimeActual"});
    }

    private void solve(int iEmpId, int iDay){
        show = false;
        // An employee with no stored overnight flag is treated as false.
        Vector<Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId, iDay, empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));
        //Если смены ночные, и границы ночных смен задействованы, тогда проверяем, последняя смена ночная или нет
        //В зависимости от этого устанавливаем соответствующий флаг, чтоб не пропустить часть скана
        if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0)
            empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1);
        show = xIntervals.size() > 0;
        if (!show) return;
        for (Interval interval : xIntervals) {
            int iOutM = interval.finishM;
            // A finish of -1 (interval still open) or 1439 counts up to midnight. For example,
            // start 1320 with finish -1 gives 1440 - 1320 = 120 minutes.
            if (iOutM == -1 || iOutM == 1439)
                iOutM = 1440;
            actualWorkTimeSpanM += iOutM - interval.startM;
        }
    }

    @Override
    public String getDataByNumber(int iEmpId, int iDay, int iValue){
        actualWorkTimeSpanM = 0;
        
        // A cached value is returned as is, so solve and the overnight flag update are skipped on
        // repeated calls.
        if (getEmpDayValue().get(iEmpId, iDay) != null)
            return getEmpDayValue().get(iEmpId, iDay);
        
        solve(iEmpId, iDay);
        String sValue;
        // For example, 545 minutes becomes "9:05".
        if (show)
            sValue = String.format("%d:%02d", actualWorkTimeSpanM / 60, actualWorkTimeSpanM % 60);
        else
            sValue = "";
        // The empty string is cached too, so later calls and hasDataByNumber see "no data" without
        // recomputing.
        getEmpDayValue().set(iEmpId, iDay, sValue);
        return sValue;
    }

    @Override
    public int getIntegerData(int iEmpId, int iDay){
        // Unlike getDataByNumber, this skips the cache and recomputes every time, which also
        // rewrites the employee's overnight flag.
        actualWorkTimeSpanM = 0;
        solve(iEmpId, iDay);
        return actualWorkTimeSpanM;
    }

    @Override
    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[]{OverDaySettingsPanel.get(), IntervalsSettingsPanel.get(), ODSettingsPanel.get()};
    }

    @Override
    protected boolean hasDataByNumber(int iEmpId, int iDay, int iValue) {
        // This calls getDataByNumber, so it fills the cache as a side effect; it is true only when
        // the day has intervals.
        return !getDataByNumber(iEmpId, iDay, iValue).equals("");
    }

    @Override
    public boolean isEnableForTabel() {
        return true;
    }
}
