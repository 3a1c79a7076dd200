/*
 * Computes a day's presence minutes with break time removed, following the employee's access rule
 * for that date. It marks each present minute in 1440-slot per-minute arrays, so overlapping
 * intervals count once. In FIXED mode the rule's break ranges are cleared from the presence
 * minutes. In FLOATING mode, presence is split into minutes inside and outside the rule's work
 * ranges. The inside part is reduced by whatever share of the floating break allowance was not
 * already taken as unjustified absence, and the outside part is then added back unchanged. The
 * result is shown as "H:MM" text cached per employee and day, or returned as raw minutes.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory.AbsenceInterval;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory.Interval;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class ActualWorkTimeWithoutDinnerDayParser extends DayParser {
    /**
     * Result in minutes. It is reset by each public entry point, and both modes overwrite it
     * before the FLOATING branch adds to it.
     */
    private int actualWorkTimeSpanWithoutDinnerM;
    /**
     * False only when the day has no intervals; any later early return leaves it true.
     */
    private boolean show;

    public ActualWorkTimeWithoutDinnerDayParser(){
        super(new String[]{"ACTUALWORKTIMEWITHOUTDINNER"},
                new String[]{"report.universalWorkTime.Day.WorkTimeActualWithoutBreaks"});
    }

    private void solve(int iEmpId, int iDay){
        show = false;
        Vector<Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId, iDay,
                empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));

        //Если смены ночные, и границы ночных смен задействованы, тогда проверяем, последняя смена ночная или нет
        //В зависимости от этого устанавливаем соответствующий флаг, чтоб не пропустить часть скана
        if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0)
            empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1);
        show = xIntervals.size() > 0;
        if (!show) return;

        DayRule xDayRule = null;
        // The rule id is looked up for the employee and this day's date, and the day rule comes
        // from that same date.
        AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
        if (xRule != null) xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));

        // When there are intervals but no rule or day rule, show stays true and the total stays 0,
        // so the text is "0:00". The same result comes from absence modes other than FIXED and
        // FLOATING.
        if (xRule == null || xDayRule == null) return;

        if (AccessRule.AbsenceMode.FIXED.equals(xRule.getAbsenceMode())){
            // One slot per minute of the day; 1 marks presence.
            Byte[] xDayMinutesArr = new Byte[1440];
            Arrays.fill(xDayMinutesArr, 0, 1440, (byte) 0);

            //Формируем массив минут день, без учета продуктивности
            for (Interval interval : xIntervals) {
                int iOutM = interval.finishM;
                if (iOutM == -1 || iOutM == 1439)
                    iOutM = 1440;
                // The finish is exclusive, so 480..540 marks 60 minutes.
                for (int i = interval.startM; i < iOutM; i++) {
                    xDayMinutesArr[i] = 1;
                }
            }

            //Вычитаем перерывы, если они есть
            if (xDayRule != null)
                for (DayTimeRange dtr : xDayRule.getBreakArray())
                    for (int i = dtr.get1().get(); i <= dtr.get2().get(); i++)
                        xDayMinutesArr[i] = 0;

            ArrayList<Byte> xTempDayMinutesArr = new ArrayList<>();
            xTempDayMinutesArr.addAll(Arrays.asList(xDayMinutesArr));

            // Counts the marked minutes. Break ranges are cleared inclusive of both ends, so a
            // 720..779 break removes up to 60 minutes.
            actualWorkTimeSpanWithoutDinnerM = (int) xTempDayMinutesArr.stream().filter(B -> B == 1).count();
        }else if (AccessRule.AbsenceMode.FLOATING.equals(xRule.getAbsenceMode())){
            // Three per-minute maps: presence outside the rule, presence inside the rule, and the
            // rule's own work minutes.
            Byte[] xDayMinutesArrWorkNotRule = new Byte[1440];
            Arrays.fill(xDayMinutesArrWorkNotRule, 0, 1440, (byte) 0);

            Byte[] xDayMinutesArrWorkRule = new Byte[1440];
            Arrays.fill(xDayMinutesArrWorkRule, 0, 1440, (byte) 0);

            Byte[] xDayMinutesArrRule = new Byte[1440];
            Arrays.fill(xDayMinutesArrRule, 0, 1440, (byte) 0);

            //Формируем массив минут рабочего времени по правилу
            for (DayTimeRange dtr : xDayRule.getWorkArray()) {
                // Rule work ranges are inclusive of their end minute, unlike presence intervals.
                int iRuleEnd = dtr.get2().get();
                for (int i = dtr.get1().get(); i <= iRuleEnd; i++) {
                    xDayMinutesArrRule[i] = (byte) 1;
                }
            }

            //Формируем только место присутствия сотрудника (часть которая в правиле и где-то вне правила)
            for (Interval interval : xIntervals) {
                int iOutM = interval.finishM;
                if (iOutM == -1 || iOutM == 1439)
                    iOutM = 1440;
                for (int i = interval.startM; i < iOutM; i++) {
                    // Each present minute lands in exactly one of the two presence arrays,
                    // depending on whether the rule covers it.
                    if (xDayMinutesArrRule[i] == 1){
                        xDayMinutesArrWorkRule[i] = (byte) 1;
                    }else {
                        xDayMinutesArrWorkNotRule[i] = (byte) 1;
                    }
                }
            }

            ArrayList<Byte> xTempDayMinutesArr = new ArrayList<>();

            xTempDayMinutesArr.addAll(Arrays.asList(xDayMinutesArrWorkRule));
            // This starts as the count of present minutes that lie inside the rule.
            actualWorkTimeSpanWithoutDinnerM = (int) xTempDayMinutesArr.stream().filter(B -> B == 1).count();

            //Получаем пропуски\отсутствия для детекта выходов за границы смен
            Vector<AbsenceInterval> xRawAbsenceIntervals, xAbsenceIntervals;
            xRawAbsenceIntervals = WorkUniversalFactory.get().getRawAbsenceIntervals(iEmpId, iDay, xIntervals);
            xAbsenceIntervals = WorkUniversalFactory.get().justifyAbsenceIntervals(xRawAbsenceIntervals, xDayRule);
            // Absence lengths are summed as finish minus start, before and after
            // justifyAbsenceIntervals.
            int iRawAbsenceIntervalsValue = xRawAbsenceIntervals.stream().mapToInt(I -> I.finishM - I.startM).sum();
            int iAbsenceIntervalsValue = xAbsenceIntervals.stream().mapToInt(I -> I.finishM - I.startM).sum();
            // This is the absence time that justification removed, clamped to at least 0.
            int iFloatingAbsenceDelta = iRawAbsenceIntervalsValue - iAbsenceIntervalsValue < 0 ? 0 : iRawAbsenceIntervalsValue - iAbsenceIntervalsValue;

            //Если фактическая пауза превышает заданную продолжительность перерыва, дельта равна 0 минут
            iFloatingAbsenceDelta
                    = xDayRule.getBreakDayTimeFloating().getDurationsTotal() - iFloatingAbsenceDelta < 0
                    ? 0
                    : xDayRule.getBreakDayTimeFloating().getDurationsTotal() - iFloatingAbsenceDelta;

            //Процесс вычитания дельты из актуального общего времени отработки
            actualWorkTimeSpanWithoutDinnerM
                    = actualWorkTimeSpanWithoutDinnerM - iFloatingAbsenceDelta < 0
                    ? 0
                    : actualWorkTimeSpanWithoutDinnerM - iFloatingAbsenceDelta;

            //Продолжим отработку, для тех частей входных данных, которые отличаются от рулов смены
            xTempDayMinutesArr.clear();
            xTempDayMinutesArr.addAll(Arrays.asList(xDayMinutesArrWorkNotRule));

            // Minutes outside the rule are added after the deduction, so the break allowance only
            // ever reduces in-rule time. In the example above, 20 outside minutes give 470.
            actualWorkTimeSpanWithoutDinnerM += (int) xTempDayMinutesArr.stream().filter(B -> B == 1).count();
        }
    }

    @Override
    public String getDataByNumber(int iEmpId, int iDay, int iValue){
        actualWorkTimeSpanWithoutDinnerM = 0;

        // A cached string skips solve and the overnight flag update.
        if (getEmpDayValue().get(iEmpId, iDay) != null)
            return getEmpDayValue().get(iEmpId, iDay);

        solve(iEmpId, iDay);
        String sValue;
        if (show)
            sValue = String.format("%d:%02d", actualWorkTimeSpanWithoutDinnerM / 60, actualWorkTimeSpanWithoutDinnerM % 60);
        else
            sValue = "";
        // The empty string for a day without intervals is cached as well.
        getEmpDayValue().set(iEmpId, iDay, sValue);
        return sValue;
    }

    @Override
    public int getIntegerData(int iEmpId, int iDay){
        // This skips the cache and recomputes each call, updating the overnight flag again.
        actualWorkTimeSpanWithoutDinnerM = 0;
        solve(iEmpId, iDay);
        return actualWorkTimeSpanWithoutDinnerM;
    }

    @Override
    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[]{OverDaySettingsPanel.get(), IntervalsSettingsPanel.get(), ODSettingsPanel.get()};
    }

    @Override
    public boolean isEnableForTabel() {
        return true;
    }
}
