/*
 * Produces the actual arrival time text ("H:MM") for an employee's day by comparing interval start
 * times with the start of the rule's work ranges. When the day rule has more than one work range,
 * each range is checked against only the first interval, and duplicate times are dropped.
 * Otherwise, the first interval's start is compared with the first work range, or shown
 * unconditionally when the rule has no working time. When the deviation filter is on, a time is
 * kept only if its offset from the rule start is in a selected direction and at least the minimum
 * span. Results, including empty ones, are cached per employee and day.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory.Interval;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.util.Vector;

public class ArriveDayParser extends DayParser {

    public ArriveDayParser(){
        super(new String[]{"ARRIVE"},
                new String[]{"report.universalWorkTime.Day.ComeToWorkActual"});
    }

    @Override
    public String getDataByNumber(int iEmpId, int iDay, int iValue){
        if (getEmpDayValue().get(iEmpId, iDay) != null)
            return getEmpDayValue().get(iEmpId, iDay);

        // An employee with no stored overnight flag is treated as false; the flag is then updated
        // from the last interval for the next lookup.
        Vector<Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId, iDay,
                empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));

        //Если смены ночные, и границы ночных смен задействованы, тогда проверяем, последняя смена ночная или нет
        //В зависимости от этого устанавливаем соответствующий флаг, чтоб не пропустить часть скана
        if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0)
            empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1);

        DayRule xDayRule = null;
        AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
        if (xRule != null) xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));

        String sValue = "";
        StringBuilder xValue = new StringBuilder();
        // With no intervals or no day rule, the empty string is cached and returned.
        if (!xIntervals.isEmpty() && xDayRule != null){
            if (DayRule.isDayRuleContainsWorkingTime(xDayRule) && xDayRule.getWorkArray().size() != 1){
                for (DayTimeRange dtr : xDayRule.getWorkArray()) {
                    //Сравнивается только первый интервал
                    for (Interval interval : xIntervals) {
                        // A negative delta means the interval started before the rule's range
                        // start; for example, a start of 525 against 540 gives -15.
                        int iDelta = interval.startM - dtr.get1().get();
                        // The time is skipped when the filter is on and the delta is neither
                        // negative with Dev1R nor positive with Dev1P, or is smaller than the
                        // minimum span. For example, -15 with Dev1R and a minimum of 10 is kept.
                        if (ParamsHolder.get().isInOutIfDeviationSelected() && ((!ParamsHolder.get().isDev1RSelected() || iDelta >= 0) && (!ParamsHolder.get().isDev1PSelected() || iDelta <= 0) || Math.abs(iDelta) < ParamsHolder.get().getDeviationMinSpanM()))
                            break;
                        String sTemp = String.format("%d:%02d", interval.startM / 60, interval.startM % 60);
                        // Every range sees the same first interval, so this check stops one start
                        // time from being listed once per range.
                        if (!xValue.toString().contains(sTemp)){
                            if (!xValue.isEmpty()) xValue.append(", ");
                            xValue.append(sTemp);
                        }
                        break;
                    }
                }
            }else {
                DayTimeRange dtr = null;
                // dtr stays null when the rule has no working time, and then the first start is
                // shown without any deviation check.
                if (DayRule.isDayRuleContainsWorkingTime(xDayRule)) dtr = xDayRule.getWorkArray().get(0);
                Interval interval = xIntervals.get(0);

                int iDelta = 0;
                if (dtr != null) iDelta = interval.startM - dtr.get1().get();
                // This is the inverse of the skip test above: it shows the time when the filter is
                // off, or when the delta matches a selected direction and reaches the minimum
                // span.
                if (dtr == null || !ParamsHolder.get().isInOutIfDeviationSelected() || ((ParamsHolder.get().isDev1RSelected() && iDelta < 0 || ParamsHolder.get().isDev1PSelected() && iDelta > 0) && Math.abs(iDelta) >= ParamsHolder.get().getDeviationMinSpanM())){
                    String sAppend = String.format("%d:%02d", interval.startM / 60, interval.startM % 60);
                    xValue.append(sAppend);
                }
            }
        }
        sValue = xValue.toString();
        // The result is cached even when empty, and hasDataByNumber relies on that.
        getEmpDayValue().set(iEmpId, iDay, sValue);
        return sValue;
    }

    @Override
    public SettingsPanel[] getSettingsPanels() {
        // These are the settings panels for overnight handling, intervals and deviation.
        return new SettingsPanel[]{OverDaySettingsPanel.get(), IntervalsSettingsPanel.get(), DeviationSettingsPanel.get()};
    }

    @Override
    protected boolean hasDataByNumber(int iEmpId, int iDay, int iValue) {
        return !getDataByNumber(iEmpId, iDay, iValue).equals("");
    }
}
