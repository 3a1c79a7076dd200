/*
 * Builds per-day deviation text for employees from their recorded intervals and their access
 * rule's day rule, with two values: 0 lists negative deviations and 1 lists positive ones.
 * getIntegerDataArr produces a flat list of pairs (signed deviation in minutes, finish minute).
 * getDataByNumber caches that list per employee and day in getEmpDayValue, then filters and
 * formats it. A listener registered in init ties the checkbox to the Dev3R/Dev3P flags in
 * ParamsHolder. The overnight flag in empOvernightMap carries state from one day's call to the
 * next for the same employee.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class Dev3RPDayParser extends DayParser {
    public Dev3RPDayParser() {
        // Two entries per array, one for each of the two values reported by getValuesNumber.
        super(
                new String[] {
                        "FROMDINNERRDEV3",
                        "FROMDINNERPDEV3"
                },
                new String[] {
                        "report.universalWorkTime.Day.Dev3r",
                        "report.universalWorkTime.Day.Dev3p"
                }
        );
    }

    public void init() {
        ParamsHolder.get().addDeviationListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The checkbox may not exist yet when a deviation change fires, so the listener
                // does nothing until it does.
                if (checkBox == null) {
                    return;
                }

                // Only while day data is shown: enabled if either flag is on, and deselected when
                // both are off.
                if (DayDataOnOffSettingsPanel.get().isDaysDataShow()) {
                    checkBox.setEnabled(ParamsHolder.get().isDev3RSelected() || ParamsHolder.get().isDev3PSelected());
                    if (!ParamsHolder.get().isDev3RSelected() && !ParamsHolder.get().isDev3PSelected()) {
                        checkBox.setSelected(false);
                    }
                }
            }
        });
    }

    /**
     * Unlike isSelectedByNumber, any number other than 0 or 1 gives false here.
     */
    public boolean isSelectedByNumberOnPanel(int iValueNumber) {
        return (iValueNumber == 0 && ParamsHolder.get().isDev3RSelected())
                || (iValueNumber == 1 && ParamsHolder.get().isDev3PSelected());
    }

    /**
     * The list is computed once per employee and day and then reused from getEmpDayValue, so later
     * calls for the other value number skip the interval work.
     */
    public String getDataByNumber(int iEmpId, int iDay, int iValueNumber) {
        Vector<Integer> xDevValues = null;
        if (getEmpDayValue().getArr(iEmpId, iDay) != null) {
            xDevValues = getEmpDayValue().getArr(iEmpId, iDay);
        } else {
            xDevValues = getIntegerDataArr(iEmpId, iDay);
            getEmpDayValue().setArr(iEmpId, iDay, xDevValues);
        }
        AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId,
                WorkUniversalFactory.get().getDayDate(iDay)));
        // Without an access rule for that employee and date there is nothing to report, even if a
        // cached list exists.
        if (xRule == null) {
            return "";
        }
        // Under FIXED mode an empty list means no deviations, shown as a blank cell.
        if (xDevValues.isEmpty() && AccessRule.AbsenceMode.FIXED.equals(xRule.getAbsenceMode())) {
            return "";
        }
        // FLOATING mode stores only non-negative deltas, so value 0 could never match; it is
        // reported as not applicable instead.
        if (AccessRule.AbsenceMode.FLOATING.equals(xRule.getAbsenceMode())
                && iValueNumber == 0) {
            return Common.getStr("report.universalWorkTime.NotApplicable");
        }

        String sValue = "";
        int iDeltaM = 0;
        // Entries come in pairs, so the index steps by 2: the delta at iDev and its finish minute
        // at iDev + 1.
        for (int iDev = 0; iDev < xDevValues.size(); iDev += 2) {
            // The sign picks the value: below zero goes to value 0, above zero to value 1, and
            // exact zero to neither.
            if ((iValueNumber == 0 && xDevValues.get(iDev) < 0)
                    || (iValueNumber == 1 && xDevValues.get(iDev) > 0)) {
                if (!sValue.isEmpty()) {
                    sValue += ", ";
                }
                iDeltaM = Math.abs(xDevValues.get(iDev));
                // Deltas shorter than the configured minimum span are not printed. For example,
                // with a minimum of 10, the pair (-15, 545) for value 0 gives "00:15 (09:05)",
                // since 545 / 60 = 9 and 545 % 60 = 5.
                if (iDeltaM >= ParamsHolder.get().getDeviationMinSpanM()) {
                    sValue += String.format("%02d:%02d", (iDeltaM / 60), (iDeltaM % 60));
                    sValue += " (" + String.format("%02d:%02d", (xDevValues.get(iDev + 1) / 60), (xDevValues.get(iDev + 1) % 60)) + ")";
                }
            }
        }
        return sValue;
    }

    public Vector<Integer> getIntegerDataArr(int iEmpId, int iDay) {
        Vector<Integer> xDevs = new Vector<Integer>();
        // The previous day's overnight flag for this employee is passed in, or false if none is
        // stored, so results depend on which day was processed before for that employee.
        Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(
                iEmpId,
                iDay,
                empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));
        // Only with over-day handling on and at least one interval: the flag is true when the last
        // interval has no finish (-1).
        if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0) {
            empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1);
        }
        Vector<WorkUniversalFactory.Interval> xMinutesIntervals = new Vector<WorkUniversalFactory.Interval>();
        // Copies each interval with an open finish (-1) closed at 23:59 (1439), so gap arithmetic
        // works on real minutes.
        for (WorkUniversalFactory.Interval interval: xIntervals) {
            xMinutesIntervals.add(new WorkUniversalFactory.Interval(
                            interval.startM,
                            interval.finishM != -1 ? interval.finishM : (23 * 60 + 59))
            );
        }

        AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId,
                WorkUniversalFactory.get().getDayDate(iDay)));
        // A missing rule, a missing day rule or a day rule without working time all give an empty
        // list.
        if (xRule == null) {
            return xDevs;
        }
        DayRule xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
        if (xDayRule == null) {
            return xDevs;
        }
        if (!DayRule.isDayRuleContainsWorkingTime(xDayRule)) {
            return xDevs;
        }
        // FIXED mode compares the gaps between consecutive intervals against the day rule's
        // breaks. With fewer than two intervals there are no gaps and nothing is added.
        if (AccessRule.AbsenceMode.FIXED.equals(xRule.getAbsenceMode())) {
            Vector<WorkUniversalFactory.Interval> xMinutesIntervalsNew = new Vector<WorkUniversalFactory.Interval>();
            if (xMinutesIntervals.size() > 1) {
                for (int i = 0; i < xMinutesIntervals.size() - 1; i++) {
                    xMinutesIntervalsNew.add(new WorkUniversalFactory.Interval(xMinutesIntervals.get(i).finishM, xMinutesIntervals.get(i + 1).startM));
                }
            }
            for (DayTimeRange dtr: xDayRule.getBreakArray()) {
                // Scans gaps from the latest backwards and stops at the first one touching the
                // break, so each break yields at most one pair.
                for (int i = xMinutesIntervalsNew.size() - 1; i >= 0; i--) {
                    // The break end is extended by one minute unless it is already 23:59. For
                    // example, a break from 720 to 779 gives 780.
                    int iDtr2 = dtr.get2().get() != (23 * 60 + 59) ? dtr.get2().get() + 1 : dtr.get2().get();
                    WorkUniversalFactory.Interval interval = xMinutesIntervalsNew.get(i);
                    // Matches when the gap ends inside the break window or overlaps it. A gap from
                    // 700 to 770 against 720..780 adds (-10, 770); a gap from 725 to 790 adds (10,
                    // 790).
                    if (((interval.finishM >= dtr.get1().get() && interval.finishM <= iDtr2)
                            || (interval.startM <= iDtr2 && interval.finishM >= dtr.get1().get()))
                    ) {
                        xDevs.add(interval.finishM - iDtr2);
                        xDevs.add(interval.finishM);
                        break;
                    }
                }
            }
        } else {
            // The other modes use absence intervals built from the raw intervals, which still
            // carry -1 finishes, and then aligned to the day rule.
            Vector<WorkUniversalFactory.AbsenceInterval> xRawAbsenceIntervals =
                    WorkUniversalFactory.get().getRawAbsenceIntervals(iEmpId, iDay, xIntervals);
            Vector<WorkUniversalFactory.AbsenceInterval> xAbsenceIntervals =
                    WorkUniversalFactory.get().justifyAbsenceIntervals(xRawAbsenceIntervals, xDayRule);
            for (WorkUniversalFactory.AbsenceInterval absenceInterval : xAbsenceIntervals) {
                // Whole-day absences are skipped, so only partial absences add pairs.
                if (WorkUniversalFactory.AbsenceIntervalOriginType.ALL_DAY_ABSENCE.equals(absenceInterval.originType)) {
                    continue;
                }
                int iBreakStartM = absenceInterval.startM;
                int iBreakFinishM = absenceInterval.finishM;
                // Negative spans are clamped to 0, so every delta in this branch is non-negative.
                int iDelta = iBreakFinishM - iBreakStartM >= 0 ? iBreakFinishM - iBreakStartM : 0;
                xDevs.add(iDelta);
                xDevs.add(absenceInterval.finishM);
            }
        }
        return xDevs;
    }

    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[]{
                ODSettingsPanel.get(),
                DeviationSettingsPanel.get(),
                IntervalsSettingsPanel.get(),
                OverDaySettingsPanel.get()
        };
    }

    public boolean isSelectedByNumber(int iValueNumber) {
        // Reads the inherited field directly; the flag checks below are the same as in
        // isSelectedByNumberOnPanel, but here numbers other than 0 and 1 pass.
        if (!isSelected) {
            return false;
        }
        if (iValueNumber == 0 && !ParamsHolder.get().isDev3RSelected()) {
            return false;
        }
        if (iValueNumber == 1 && !ParamsHolder.get().isDev3PSelected()) {
            return false;
        }
        return true;
    }

    public int getValuesNumber() {
        return 2;
    }

    /**
     * Always true for this parser.
     */
    public boolean isDeviation() {
        return true;
    }
}
