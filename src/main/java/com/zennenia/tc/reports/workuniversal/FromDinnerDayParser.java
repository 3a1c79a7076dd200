/*
 * Reports the times an employee actually came back from a dinner break on one day, as
 * comma-separated "H:MM" values. In FLOATING absence mode it builds a per-minute map of raw
 * absences, clears the minutes covered by justified absences, and lists the end of each run that
 * remains. In other modes, for each break in the day rule it finds the first interval after the
 * break whose previous interval ended by the break's end, and reports its start unless the
 * deviation settings exclude it. The result is cached per employee and day, and the overnight flag
 * is updated as in the sibling parsers.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory.AbsenceInterval;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory.Interval;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.util.Arrays;
import java.util.Vector;

public class FromDinnerDayParser extends DayParser {
    public FromDinnerDayParser() {
        super(new String[] { "FROMDINNER" }, new String[] {
                "report.universalWorkTime.Day.EndDinnerActual" });
    }


    @Override
    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[] { OverDaySettingsPanel.get(), IntervalsSettingsPanel.get(), DeviationSettingsPanel.get() };
    }

    @Override
    public String getDataByNumber(int iEmpId, int iDay, int iValue) {
        if (getEmpDayValue().get(iEmpId, iDay) != null)
            return getEmpDayValue().get(iEmpId, iDay);

        Vector<Interval> xIntervals = WorkUniversalFactory.get().
                getIntervalsByEmpDay(iEmpId, iDay, empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));
        if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0)
            empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1);

        Vector<Interval> xMinutesIntervals = new Vector<>();
        for (WorkUniversalFactory.Interval interval : xIntervals) {
            // Open intervals (finishM -1) are closed at minute 1439 for the break comparisons
            // below.
            xMinutesIntervals.add(new WorkUniversalFactory.Interval(interval.startM, interval.finishM != -1 ? interval.finishM : 1439));
        }

        DayRule xDayRule = null;
        AccessRule xRule = repo.getAccessRule(
                WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay))
        );
        String sValue = "";
        StringBuilder xValue = new StringBuilder();
        if (xRule != null) {
            xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
            if (xDayRule != null && DayRule.isDayRuleContainsWorkingTime(xDayRule)) {
                if (AccessRule.AbsenceMode.FLOATING.equals(xRule.getAbsenceMode())) {
                    if (!xIntervals.isEmpty()) {
                        Vector<AbsenceInterval> xRawAbsenceIntervals = WorkUniversalFactory.get().getRawAbsenceIntervals(iEmpId, iDay, xIntervals);
                        Vector<Interval> xAbsenceIntervals = new Vector<>();
                        xAbsenceIntervals.addAll(WorkUniversalFactory.get().justifyAbsenceIntervals(xRawAbsenceIntervals, xDayRule));

                        // One cell per minute of the day; 1 marks an absence that is not
                        // justified.
                        byte[] xDayMinutesArr = new byte[1440];
                        Arrays.fill(xDayMinutesArr, 0, 1440, (byte) 0);
                        for (Interval interval : xRawAbsenceIntervals) {
                            int iEntryM = interval.startM;
                            // An open absence runs to 1440 so the last minute is covered; the loop
                            // condition clips indexes to 0..1439.
                            int iOutM = interval.finishM != -1 ? interval.finishM : 1440;
                            for (int i = iEntryM; i < iOutM && i <= 1439 && i >= 0; i++)
                                xDayMinutesArr[i] = 1;
                        }
                        for (Interval interval : xAbsenceIntervals) {
                            int iEntryM = interval.startM;
                            int iOutM = interval.finishM != -1 ? interval.finishM : 1440;
                            for (int i = iEntryM; i < iOutM && i <= 1439 && i >= 0; i++)
                                xDayMinutesArr[i] = 0;
                        }
                        xAbsenceIntervals.clear();
                        int iBeginM = -1, iEndM = -1;
                        // Collects each run of 1s as [start, first 0); e.g. marked minutes
                        // 780..809 give Interval(780, 810), which is shown as "13:30".
                        for (int i = 0; i < 1440; i++) {
                            if (xDayMinutesArr[i] == 1 && iBeginM == -1)
                                iBeginM = i;
                            else if (xDayMinutesArr[i] == 0 && iBeginM != -1) {
                                iEndM = i;
                                xAbsenceIntervals.add(new Interval(iBeginM, iEndM));
                                iBeginM = -1;
                                iEndM = -1;
                            }
                        }
                        // A run that reaches the end of the day is closed at 1439.
                        if (iBeginM != -1)
                            xAbsenceIntervals.add(new Interval(iBeginM, 1439));

                        for (Interval interval : xAbsenceIntervals) {
                            String sTemp = String.format("%d:%02d", interval.finishM / 60, interval.finishM % 60);
                            if (!xValue.toString().contains(sTemp)) {
                                if (xValue.length() > 0)
                                    xValue.append(", ");
                                xValue.append(sTemp);
                            }
                        }
                    }
                } else {
                    if (!xMinutesIntervals.isEmpty()) {
                        for (DayTimeRange dtr : xDayRule.getBreakArray()) {
                            for (int i = 0; i < xMinutesIntervals.size(); i++) {
                                Interval interval = xMinutesIntervals.get(i);
                                // i > 0 requires a previous interval, so the day's first interval
                                // is never reported as a return from a break.
                                if (interval.startM >= dtr.get1().get() && i > 0) {
                                    if (xMinutesIntervals.get(i - 1).finishM <= dtr.get2().get()) {
                                        // Return time minus break end: positive when the return is
                                        // late, negative when it is early; e.g. break end 780 and
                                        // return 790 give 10.
                                        int iDelta = interval.startM - dtr.get2().get();
                                        boolean isException = false;
                                        // A delta below the minimum span is always skipped; with
                                        // the in/out-if-deviation option on, a time is reported
                                        // only for a negative delta with Dev3R selected or a
                                        // positive delta with Dev3P selected. E.g. delta 10, Dev3P
                                        // selected, min span 5 is reported, but min span 15 skips
                                        // it.
                                        if (ParamsHolder.get().isInOutIfDeviationSelected() && (((!ParamsHolder.get().isDev3RSelected() || iDelta >= 0) && (!ParamsHolder.get().isDev3PSelected() || iDelta <= 0))
                                                || Math.abs(iDelta) < ParamsHolder.get().getDeviationMinSpanM())) {
                                            isException = true;
                                        }

                                        // An excluded match ends the search for this break; later
                                        // intervals are not tried.
                                        if (isException)
                                            break;

                                        String sTemp = String.format("%d:%02d", interval.startM / 60, interval.startM % 60);
                                        if (!xValue.toString().contains(sTemp)) {
                                            if (xValue.length() > 0)
                                                xValue.append(", ");
                                            xValue.append(sTemp);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                sValue = xValue.toString();
            }
        }
        // An empty string is cached too, so days without a rule or without working time are not
        // computed again.
        getEmpDayValue().set(iEmpId, iDay, sValue);
        return sValue;
    }

    @Override
    protected boolean hasDataByNumber(int iEmpId, int iDay, int iValue) {
        // Goes through getDataByNumber, so this check also fills the cache.
        return !getDataByNumber(iEmpId, iDay, iValue).equals("");
    }
}
