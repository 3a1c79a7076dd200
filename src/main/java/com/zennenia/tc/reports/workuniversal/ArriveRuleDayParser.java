/*
 * Produces arrival time text ("H:MM") from the intervals returned by getIntervalsRulesByEmpDay,
 * matched against the rule's work ranges for the employee's day. The list is cut at the first
 * interval with a finish of -1, so only closed intervals before it are used. When there are
 * several work ranges, each range takes the first interval that overlaps it and tests that
 * interval's start against the range start under the deviation filter. Otherwise, the first
 * interval is compared with the first range. Matching times are joined with ", " without
 * duplicates, and the result is cached per employee and day, including the empty string.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory.Interval;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.util.Vector;

public class ArriveRuleDayParser extends DayParser {

    public ArriveRuleDayParser(){
        super(new String[]{"ARRIVERULE"},
                new String[]{"report.universalWorkTime.Day.ComeToWorkRule"});
    }

    @Override
    public String getDataByNumber(int iEmpId, int iDay, int iValue){
        if (getEmpDayValue().get(iEmpId, iDay) != null)
            return getEmpDayValue().get(iEmpId, iDay);

        // An employee with no stored overnight flag is treated as false. The flag is updated from
        // the last interval before the list is trimmed.
        Vector<Interval> xIntervals = WorkUniversalFactory.get().getIntervalsRulesByEmpDay(iEmpId, iDay,
                empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));

        //Если смены ночные, и границы ночных смен задействованы, тогда проверяем, последняя смена ночная или нет
        //В зависимости от этого устанавливаем соответствующий флаг, чтоб не пропустить часть скана
        if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0)
            empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1);

        //Берем интервалы до первого незавершенного (ночного)
        Vector<Interval> xIntervalsTemp = new Vector<>();
        // Everything from the first open interval onward is dropped. If the first interval is
        // open, the list ends up empty and the result is "".
        for (Interval interval : xIntervals)
            if (interval.finishM == -1)
                break;
            else
                xIntervalsTemp.add(new Interval(interval.startM, interval.finishM));
        xIntervals = xIntervalsTemp;

        DayRule xDayRule = null;
        // Both the rule id and the day rule are resolved for this day's date.
        AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
        if (xRule != null) xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));

        String sValue = "";
        StringBuilder xValue = new StringBuilder();
        // With no closed intervals or no day rule, nothing is appended and "" is cached.
        if (!xIntervals.isEmpty() && xDayRule != null){
            if (DayRule.isDayRuleContainsWorkingTime(xDayRule) && xDayRule.getWorkArray().size() != 1){
                for (DayTimeRange dtr : xDayRule.getWorkArray()) {
                    for (int i = 0; i < xIntervals.size(); i++) {
                        Interval interval = xIntervals.get(i);

                        // The overlap test includes both ends. For example, an interval 530..600
                        // overlaps a range 540..720, and its delta is -10.
                        if (interval.startM <= dtr.get2().get() && interval.finishM >= dtr.get1().get()){
                            int iDelta = interval.startM - dtr.get1().get();
                            // The skip condition is the same as in the single-range branch,
                            // inverted. Because of the break, a filtered-out overlapping interval
                            // ends the search for that range, and no later interval is tried.
                            if (ParamsHolder.get().isInOutIfDeviationSelected() && ((!ParamsHolder.get().isDev1RSelected() || iDelta >= 0) && (!ParamsHolder.get().isDev1PSelected() || iDelta <= 0) || Math.abs(iDelta) < ParamsHolder.get().getDeviationMinSpanM()))
                                break;
                            String sTemp = String.format("%d:%02d", interval.startM / 60, interval.startM % 60);
                            // This stops a start time from being listed twice when one interval
                            // overlaps two ranges.
                            if (!xValue.toString().contains(sTemp)){
                                if (xValue.length() > 0) xValue.append(", ");
                                xValue.append(sTemp);
                            }
                            break;
                        }
                    }
                }
            }else {
                DayTimeRange dtr = null;
                // With no working time in the rule, dtr stays null and the first start is shown
                // unconditionally.
                if (DayRule.isDayRuleContainsWorkingTime(xDayRule)) dtr = xDayRule.getWorkArray().get(0);
                Interval interval = xIntervals.get(0);

                int iDelta = 0;
                if (dtr != null) iDelta = interval.startM - dtr.get1().get();
                // The time is shown when the filter is off, or when the delta is negative with
                // Dev1R or positive with Dev1P and reaches the minimum span.
                if (dtr == null || !ParamsHolder.get().isInOutIfDeviationSelected() || ((ParamsHolder.get().isDev1RSelected() && iDelta < 0 || ParamsHolder.get().isDev1PSelected() && iDelta > 0) && Math.abs(iDelta) >= ParamsHolder.get().getDeviationMinSpanM())){
                    String sAppend = String.format("%d:%02d", interval.startM / 60, interval.startM % 60);
                    xValue.append(sAppend);
                }
            }
        }
        sValue = xValue.toString();
        // The cached value lets hasDataByNumber and repeated calls skip recomputing and the
        // overnight flag update.
        getEmpDayValue().set(iEmpId, iDay, sValue);
        return sValue;
    }

    @Override
    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[]{OverDaySettingsPanel.get(), IntervalsSettingsPanel.get(), DeviationSettingsPanel.get()};
    }

    @Override
    protected boolean hasDataByNumber(int iEmpId, int iDay, int iValue) {
        // This calls getDataByNumber, so asking whether data exists also fills the cache.
        return !getDataByNumber(iEmpId, iDay, iValue).equals("");
    }
}
