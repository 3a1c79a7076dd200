/*
 * Produces, for each employee and day, the text of the actual leave time, which is the end of the
 * last interval formatted as h:mm, optionally shown only when it deviates far enough from the
 * scheduled end of work. Results are cached in getEmpDayValue, so repeat calls return the stored
 * string. A per-employee overnight flag in empOvernightMap carries from one computed day to the
 * next, so the order in which days are first computed matters. hasDataByNumber calls
 * getDataByNumber and so fills the cache too.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.util.Vector;

public class LeaveDayParser extends DayParser
{
    public LeaveDayParser()
    {
        // Passes one code and one caption key, so the parser supplies a single value per employee
        // and day.
        super(new String[] {"LEAVE"}, new String[] {"report.universalWorkTime.Day.ComeOutWorkActual"});
    }

    @Override
    public String getDataByNumber(int iEmpId, int iDay, int iValue)
    {
        // Any cached value returns early, including an empty string stored for a day with no
        // result.
        if (getEmpDayValue().get(iEmpId, iDay) != null) {
            return getEmpDayValue().get(iEmpId, iDay);
        }

    		// The overnight flag left by the previous computed day for this employee decides how
    		// intervals are fetched; false when there is none yet.
    		Vector<WorkUniversalFactory.Interval> xIntervals =
					WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId, iDay, empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));

        //при учёте перехода через сутки запоминаем, ушёл ли сотрудник уже на следующий день
        if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0) {
            // finishM of -1 marks a last interval running past midnight.
            empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1); //если вышли на следующий день, значит это ночь
        }

        DayRule xDayRule = null;
        // The access rule is resolved by employee and day date; a missing rule leaves xDayRule
        // null and the result empty.
        AccessRule xRule = repo.getAccessRule(
            WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay))
        );
        if (xRule != null) {
            //уж очень редко бывает, когда для периода у работника в доступных его правилах нет значения,
            //а если нет то ниже обработается поступление пустого значения
            xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
        }

        String str = "";
        StringBuilder xValue = new StringBuilder();
        if (!xIntervals.isEmpty() && xDayRule != null) {
            // Single-time branch, used when the day rule has no working time or exactly one work
            // range; with no working time dtr stays null, the deviation check is skipped and the
            // time is always shown.
            if (!DayRule.isDayRuleContainsWorkingTime(xDayRule) || xDayRule.getWorkArray().size() == 1) {
                DayTimeRange dtr = null;
                if (DayRule.isDayRuleContainsWorkingTime(xDayRule)) dtr = xDayRule.getWorkArray().get(0);

                WorkUniversalFactory.Interval interval = xIntervals.get(xIntervals.size() - 1);
                // An interval ending past midnight counts as 1440 minutes and is printed as 0:00.
                int iOut = (interval.finishM != -1) ? interval.finishM : (24 * 60); //если 24 часа, значит день переполнен
                int iDelta = 0;
                if (dtr != null) iDelta = iOut - dtr.get2().get();
                // Example: scheduled end 1080 (18:00) and leave at 1050 give iDelta -30; the time
                // is shown if the negative-deviation option is on and the minimum span is at most
                // 30.
                if (dtr == null || !ParamsHolder.get().isInOutIfDeviationSelected() ||
                    ((ParamsHolder.get().isDev4RSelected() && iDelta < 0 || ParamsHolder.get().isDev4PSelected() && iDelta > 0) && Math.abs(iDelta) >= ParamsHolder.get().getDeviationMinSpanM()))
                {
                    iOut = (iOut != 24 * 60) ? iOut : 0;
                    // Example: 1050 minutes becomes "17:30".
                    String sAppend = String.format("%d:%02d", iOut / 60, iOut % 60);
                    xValue.append(sAppend);
                }
            } else {
                // Several work ranges: the same last leave time is checked against the end of each
                // range, so with ranges ending 13:00 and 18:00 and a leave at 17:30, deltas are
                // +270 and -30; the contains check keeps "17:30" from being added twice.
                for (DayTimeRange dtr : xDayRule.getWorkArray()) {
                    int i = xIntervals.size() - 1;
                    if (i < 0) {
                        continue;
                    }
                    WorkUniversalFactory.Interval interval = xIntervals.get(i);
                    int iOut = (interval.finishM != -1) ? interval.finishM : (24 * 60); //если 24 часа, значит день переполнен
                    int iDelta = iOut - dtr.get2().get();
                    if (!ParamsHolder.get().isInOutIfDeviationSelected() ||
                        ((ParamsHolder.get().isDev4RSelected() && iDelta < 0 || ParamsHolder.get().isDev4PSelected() && iDelta > 0) && Math.abs(iDelta) >= ParamsHolder.get().getDeviationMinSpanM()))
                    {
                        iOut = (iOut != 24 * 60) ? iOut : 0;
                        String sTemp = String.format("%d:%02d", iOut / 60, iOut % 60);
                        if (!xValue.toString().contains(sTemp)) {
                            if (!xValue.isEmpty()) xValue.append(", ");
                            xValue.append(sTemp);
                        }
                    }
                }
            }
        }

        str = xValue.toString();
        // An empty result is cached too, so days without intervals or a rule are not recomputed.
        getEmpDayValue().set(iEmpId, iDay, str);
        return str;
    }

    @Override
    public SettingsPanel [] getSettingsPanels()
    {
        // Panels whose settings affect this column: over-day handling, interval type and
        // deviation.
        return new SettingsPanel[] {OverDaySettingsPanel.get(), IntervalsSettingsPanel.get(), DeviationSettingsPanel.get()};
    }


    @Override
    protected boolean hasDataByNumber(int iEmpId, int iDay, int iValue) {
        // A day has data when the computed leave text is non-empty.
        return !getDataByNumber(iEmpId, iDay, iValue).equals("");
    }
}
