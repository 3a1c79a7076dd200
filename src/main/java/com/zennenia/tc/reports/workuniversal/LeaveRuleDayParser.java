/*
 * Builds, for each employee and day, a report cell listing the times the employee left, measured
 * against the working-time segments of the access rule in force that day. Results are cached per
 * employee and day through getEmpDayValue(), so each cell is computed once. Pass intervals come
 * from WorkUniversalFactory, and the open-interval flag written to empOvernightMap is passed back
 * in on the next computation for the same employee. A rule with several segments gives one time
 * per segment. Otherwise only the last interval's finish is used. Deviation settings in
 * ParamsHolder can hide a departure time.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory.Interval;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.util.Vector;

public class LeaveRuleDayParser extends DayParser {

    public LeaveRuleDayParser() {
        super(new String[] { "LEAVERULE" }, new String[] { "report.universalWorkTime.Day.ComeOutWorkRule" });
    }

    @Override
    public String getDataByNumber(int iEmpId, int iDay, int iValue) {
        // Any cached value, including an empty string, is returned without recomputing.
        if (getEmpDayValue().get(iEmpId, iDay) != null) {
            return getEmpDayValue().get(iEmpId, iDay);
        }

        // The overnight flag left by the previous computation for this employee is passed in, or
        // false if none is stored.
        Vector<Interval> xIntervals = WorkUniversalFactory.get().getIntervalsRulesByEmpDay(iEmpId, iDay,
                 empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));
        // With over-day in use, an open last interval (finishM == -1) is recorded so that the next
        // call for this employee passes true.
        if(ParamsHolder.get().isOverDayUsed() && xIntervals.size()>0) {
            empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size()-1).finishM == -1);
        }
                
        // Only intervals before the first open one are copied, because an open interval has no
        // finish time to show.
        Vector<Interval> xIntervalsTemp = new Vector<Interval>();
        for (Interval interval : xIntervals) {
            if (interval.finishM == -1) {
                break;   
            }
            xIntervalsTemp.add(new Interval(interval.startM, interval.finishM));
        }

        DayRule xDayRule = null;
        // A null rule leaves xDayRule null, and the cell is then empty.
        AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
        if (xRule != null) {
            xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
        }
        
        String sValue = "";
        
        StringBuilder xValue = new StringBuilder();
        if (!xIntervalsTemp.isEmpty() && xDayRule != null) {
            // This branch handles rules with working time and a segment count other than one;
            // anything else falls to the single-segment branch.
            if (DayRule.isDayRuleContainsWorkingTime(xDayRule) && xDayRule.getWorkArray().size() != 1) {
                for (DayTimeRange dtr : xDayRule.getWorkArray()) {
                    // The scan runs backward, so each segment takes the latest interval that
                    // overlaps it.
                    for (int i = xIntervalsTemp.size() - 1; i >= 0; i--) {
                        Interval interval = xIntervalsTemp.get(i);
                        int iOut = interval.finishM;
                        
                        // Two ranges overlap when the interval starts no later than the segment's
                        // end and ends no earlier than its start. For segment 540–780 and interval
                        // 500–800, iDelta is 800 − 780 = 20.
                        if (interval.startM <= dtr.get2().get() && iOut >= dtr.get1().get()) {
                            int iDelta = iOut - dtr.get2().get();
                            // In deviation mode the time is hidden when |iDelta| is below the
                            // minimum span, or when neither selected flag's sign test rejects it.
                            // With only Dev4R selected, any iDelta >= 0 is hidden. With a span of
                            // 10, an iDelta of −5 is also hidden. break then moves on to the next
                            // segment.
                            if (ParamsHolder.get().isInOutIfDeviationSelected() && 
                                    ((!ParamsHolder.get().isDev4RSelected() || iDelta >=0) &&
                                     (!ParamsHolder.get().isDev4PSelected() || iDelta <=0) ||
                                    Math.abs(iDelta) < ParamsHolder.get().getDeviationMinSpanM())) {
                                break;
                            }
                            
                            // A finish at 1440, the end of the day, is shown as 0:00.
                            if (iOut == 1440) {
                                iOut = 0;
                            }

                            // For example, 1005 minutes formats as "16:45".
                            String sTemp = String.format("%d:%02d", iOut / 60, iOut % 60);
                            // A time already listed for another segment is not added again.
                            if (!xValue.toString().contains(sTemp)) {
                                if (xValue.length() > 0) {
                                    xValue.append(", ");
                                }
                                xValue.append(sTemp);                                
                            }                 
                            // Only the latest overlapping interval is used for each segment.
                            break;
                        }
                    }
                }
            } else {
                // When the rule has no working time, dtr stays null, iDelta stays 0, the deviation
                // test is skipped and the time is always shown.
                DayTimeRange dtr = null;
                if (DayRule.isDayRuleContainsWorkingTime(xDayRule)) {
                    dtr = xDayRule.getWorkArray().get(0);                     
                }
                Interval interval = xIntervalsTemp.get(xIntervalsTemp.size()-1);
                int iOut = interval.finishM;
                
                int iDelta = 0;
                if(dtr != null) {
                    iDelta = iOut - dtr.get2().get();
                }
                // This is the same deviation test as the multi-segment branch, applied against the
                // rule's only segment.
                if(dtr != null &&
                        ParamsHolder.get().isInOutIfDeviationSelected() && 
                                ((!ParamsHolder.get().isDev4RSelected() || iDelta >=0) &&
                                 (!ParamsHolder.get().isDev4PSelected() || iDelta <=0) ||
                                Math.abs(iDelta) < ParamsHolder.get().getDeviationMinSpanM())) {
                    // skip
                } else {
                    if (iOut == 1440) {
                        iOut = 0;
                    }
                    String sAppend = String.format("%d:%02d", iOut / 60, iOut % 60);
                    xValue.append(sAppend);   
                }
            }
        }
        
        sValue = xValue.toString();
        // An empty result is cached too, so a day with no departures is not recomputed.
        getEmpDayValue().set(iEmpId, iDay, sValue);
        
        return sValue;
    }

    @Override
    protected boolean hasDataByNumber(int iEmpId, int iDay, int iValue) {
        // This goes through getDataByNumber(), so checking for data also fills the cache.
        return !getDataByNumber(iEmpId, iDay, iValue).equals("");
    }

    @Override
    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[] { OverDaySettingsPanel.get(), IntervalsSettingsPanel.get(), DeviationSettingsPanel.get() };
    }

}
