/*
 * Builds a text description of an employee's deviations for one day: the day's absence intervals
 * taken from the access rule, then every non-empty value of four deviation sub-parsers and an
 * abnormal-passes parser. Each entry is written as "title: value;", and a new line starts before
 * each entry except the first. getDataByNumber loads the day's presence intervals into the shared
 * intervals field before it calls solveAbsenceIntervals, which reads that field, so the helper
 * relies on that order. Results are cached per employee and day, and reset replaces each
 * sub-parser with a fresh instance.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory.AbsenceInterval;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory.AbsenceIntervalOriginType;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory.Interval;
import com.zennenia.tc.rules.DayRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

public class DevsDescDayParser extends DayParser {
    /**
     * Presence intervals of the day most recently computed; overwritten on every uncached
     * getDataByNumber call and read by solveAbsenceIntervals.
     */
    private Vector<Interval> intervals = new Vector<>();

    private Dev1RPDayParser dev1RPDayParser = new Dev1RPDayParser();
    private Dev2RPDayParser dev2RPDayParser = new Dev2RPDayParser();
    private Dev3RPDayParser dev3RPDayParser = new Dev3RPDayParser();
    private Dev4RPDayParser dev4RPDayParser = new Dev4RPDayParser();
    private AbnormalPassesDayParser abnormalPassesDayParser = new AbnormalPassesDayParser();
    private RulesAbsenceAllDayDayParser rulesAbsenceAllDayDayParser = new RulesAbsenceAllDayDayParser();

    public DevsDescDayParser() {
        super(new String[] { "DEVSDESC" }, new String[] {
                "report.universalWorkTime.Day.DevsDesc" });
    }

    @Override
    public void reset() {
        super.reset();
        dev1RPDayParser = new Dev1RPDayParser();
        dev2RPDayParser = new Dev2RPDayParser();
        dev3RPDayParser = new Dev3RPDayParser();
        dev4RPDayParser = new Dev4RPDayParser();
        abnormalPassesDayParser = new AbnormalPassesDayParser();
        rulesAbsenceAllDayDayParser = new RulesAbsenceAllDayDayParser();
    }

    /**
     * Derives absences from the current intervals: in FLOATING mode the raw absences are passed
     * through justifyAbsenceIntervals against the day rule, otherwise they are kept as they are;
     * late-arrive and early-leave entries are then removed in both modes.
     */
    private List<WorkUniversalFactory.AbsenceInterval> solveAbsenceIntervals(int iEmpId, int iDay, AccessRule xRule, DayRule xDayRule) {
        List<AbsenceInterval> xAbsenceIntervals = new ArrayList<>();
        Vector<AbsenceInterval> xRawAbsenceIntervals = WorkUniversalFactory.get().getRawAbsenceIntervals(iEmpId, iDay, intervals);
        if (AccessRule.AbsenceMode.FLOATING.equals(xRule.getAbsenceMode())) {
            xAbsenceIntervals.addAll(WorkUniversalFactory.get().justifyAbsenceIntervals(xRawAbsenceIntervals, xDayRule));
        } else {
            xAbsenceIntervals.addAll(xRawAbsenceIntervals);
        }
        xAbsenceIntervals = xAbsenceIntervals.stream().filter(AI -> !AbsenceIntervalOriginType.LATE_ARRIVE.equals(AI.originType) && !AbsenceIntervalOriginType.EARLY_LEAVE.equals(AI.originType)).collect(Collectors.toList());
        return xAbsenceIntervals;
    }

    @Override
    public String getDataByNumber(int iEmpId, int iDay, int iValue) {
        // Only a null entry triggers recomputation, so a cached empty string is returned as is.
        if (getEmpDayValue().get(iEmpId, iDay) != null) {
            return getEmpDayValue().get(iEmpId, iDay);
        }

        // The stored overnight flag comes from the last day computed for this employee; with
        // over-day mode on it becomes true when that day's last interval is still open (finishM ==
        // -1).
        intervals = WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId, iDay, empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));
        if (ParamsHolder.get().isOverDayUsed() && intervals.size() > 0)
            empOvernightMap.put(iEmpId, intervals.get(intervals.size() - 1).finishM == -1);

        StringBuilder xValue = new StringBuilder();
        // Runs exactly once so that break can skip the rule-dependent sections while the
        // abnormal-passes section after the loop still runs.
        for (int i=0; i<1; i++) {
            AccessRule xRule = repo.getAccessRule(
                    WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay))
            );
            if (xRule == null)
                break;

            DayRule xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
            if (xDayRule == null || !DayRule.isDayRuleContainsWorkingTime(xDayRule))
                break;

            // True only when the all-day absence sub-parser returns exactly 1 for this day.
            boolean fixedAllDayAbsence = rulesAbsenceAllDayDayParser.getIntegerData(iEmpId, iDay) == 1;
            List<AbsenceInterval> xAbsenceIntervals = solveAbsenceIntervals(iEmpId, iDay, xRule, xDayRule);
            if (!xAbsenceIntervals.isEmpty()) {
                StringBuilder xTemp = new StringBuilder();
                // In FIXED mode the times are joined with ", ", e.g. startM 540 and finishM 600
                // give "9:00-10:00", and the all-day marker is added once after the list; in the
                // other mode each time is followed by its origin type.
                if (AccessRule.AbsenceMode.FIXED.equals(xRule.getAbsenceMode())) {
                    xValue.append(Common.getStr("report.universalWorkTime.AbsenceIntervalFixed")).append(" ");
                    for (AbsenceInterval absenceInterval : xAbsenceIntervals) {
                        if (xTemp.length() > 0)
                            xTemp.append(", ");
                        xTemp.append(String.format("%d:%02d-%d:%02d", absenceInterval.startM / 60, absenceInterval.startM % 60, absenceInterval.finishM / 60, absenceInterval.finishM % 60));
                    }
                    if (fixedAllDayAbsence) {
                        xTemp.append(" ").append(AbsenceIntervalOriginType.ALL_DAY_ABSENCE.toString());
                    }
                }
                else {
                    xValue.append(Common.getStr("report.universalWorkTime.AbsenceIntervalFloating")).append(" ");
                    for (AbsenceInterval absenceInterval : xAbsenceIntervals) {
                        if (xTemp.length() > 0)
                            xTemp.append(", ");
                        xTemp.append(String.format("%d:%02d-%d:%02d ", absenceInterval.startM / 60, absenceInterval.startM % 60, absenceInterval.finishM / 60, absenceInterval.finishM % 60));
                        xTemp.append(absenceInterval.originType.toString());
                    }
                }
                // The whole absence section ends with a single ";".
                xValue.append(xTemp.toString()).append(";");
            }

            for (int iValNum = 0; iValNum < dev1RPDayParser.getValuesNumber(); iValNum++) {
                String sTemp = dev1RPDayParser.getDataByNumber(iEmpId, iDay, iValNum);
                if (!sTemp.isEmpty()) {
                    // A newline is added only if text already exists, so the first entry never
                    // starts with a line break.
                    if (!xValue.toString().isEmpty())
                        xValue.append("\n");
                    xValue.append(dev1RPDayParser.getTitleByNumber(iValNum).toLowerCase()).append(": ").append(sTemp).append(";");
                }
            }

            for (int iValNum = 0; iValNum < dev2RPDayParser.getValuesNumber(); iValNum++) {
                String sTemp = dev2RPDayParser.getDataByNumber(iEmpId, iDay, iValNum);
                // Values from this sub-parser appear only in FIXED absence mode.
                if (AccessRule.AbsenceMode.FIXED.equals(xRule.getAbsenceMode()) && !sTemp.isEmpty()) {
                    if (!xValue.toString().isEmpty())
                        xValue.append("\n");
                    xValue.append(dev2RPDayParser.getTitleByNumber(iValNum).toLowerCase()).append(": ").append(sTemp).append(";");
                }
            }

            for (int iValNum = 0; iValNum < dev3RPDayParser.getValuesNumber(); iValNum++) {
                String sTemp = dev3RPDayParser.getDataByNumber(iEmpId, iDay, iValNum);
                // In FIXED mode every non-empty value is shown; in FLOATING mode only the value at
                // index 1 is shown.
                if ((AccessRule.AbsenceMode.FIXED.equals(xRule.getAbsenceMode()) || (AccessRule.AbsenceMode.FLOATING.equals(xRule.getAbsenceMode())) && (iValNum == 1)) && !sTemp.isEmpty()) {
                    if (!xValue.toString().isEmpty())
                        xValue.append("\n");
                    xValue.append(dev3RPDayParser.getTitleByNumber(iValNum).toLowerCase()).append(": ").append(sTemp).append(";");
                }
            }

            for (int iValNum = 0; iValNum < dev4RPDayParser.getValuesNumber(); iValNum++) {
                String sTemp = dev4RPDayParser.getDataByNumber(iEmpId, iDay, iValNum);
                if (!sTemp.isEmpty()) {
                    if (!xValue.toString().isEmpty())
                        xValue.append("\n");
                    xValue.append(dev4RPDayParser.getTitleByNumber(iValNum).toLowerCase()).append(": ").append(sTemp).append(";");
                }
            }
        }

        // Lies outside the single-pass loop, so abnormal passes are reported even when there is no
        // rule or the day has no working time.
        String sTemp = abnormalPassesDayParser.getDataByNumber(iEmpId, iDay, 0);
        if (!sTemp.isEmpty()) {
            if (!xValue.toString().isEmpty())
                xValue.append("\n");
            xValue.append(abnormalPassesDayParser.getTitleByNumber(0).toLowerCase()).append(": ").append(sTemp).append(";");
        }

        getEmpDayValue().set(iEmpId, iDay, xValue.toString());
        return xValue.toString();
    }
}
