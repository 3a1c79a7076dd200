/*
 * Reports, for each employee and day, how far worked intervals end before the end of each working
 * range in the day rule (value 0, tied to the Dev4R setting) or after it (value 1, tied to Dev4P).
 * getIntegerDataArr builds a flat list of deviation and finish-minute pairs from the day's
 * intervals and the rule. getDataByNumber caches that list per employee and day, then formats the
 * pairs for the requested side. getIntegerDataArr both reads and writes the overnight flag in
 * empOvernightMap, so a day's result depends on which day of that employee was built before it.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

public class Dev4RPDayParser extends DayParser {

    /**
     * Holds the day rule from the latest getIntegerDataArr call that found an access rule; each
     * such call overwrites it.
     */
    private DayRule dayRule;

    public Dev4RPDayParser() {
        // The column ids and label keys are listed in the order of value numbers 0 and 1.
        super(new String[]{"FROMWORKRDEV4", "FROMWORKPDEV4"}, new String[]{"report.universalWorkTime.Day.Dev4r", "report.universalWorkTime.Day.Dev4p"});
    }

    @Override
    public void init() {
        // Keeps the day checkbox in step with the deviation settings: enabled while either Dev4
        // side is chosen, cleared when both are off.
        ParamsHolder.get().addDeviationListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A deviation event can arrive before the checkbox exists, and it is ignored then.
                if (checkBox == null) {
                    return;
                }
                if (DayDataOnOffSettingsPanel.get().isDaysDataShow()) {
                    checkBox.setEnabled(ParamsHolder.get().isDev4RSelected() || ParamsHolder.get().isDev4PSelected());
                    if (!ParamsHolder.get().isDev4RSelected() && !ParamsHolder.get().isDev4PSelected()) {
                        checkBox.setSelected(false);
                    }
                }
            }
        });
    }

    @Override
    public boolean isSelectedByNumberOnPanel(int iValueNumber) {
        // Any value number other than 0 or 1 gives false.
        return (iValueNumber == 0 && ParamsHolder.get().isDev4RSelected()) || (iValueNumber == 1 && ParamsHolder.get().isDev4PSelected());
    }

    @Override
    public String getDataByNumber(int iEmpId, int iDay, int iValueNumber) {
        Vector<Integer> xDevValues = null;
        // A cached list is reused even when it is empty, so each employee and day is computed only
        // once.
        if (getEmpDayValue().getArr(iEmpId, iDay) != null) {
            xDevValues = getEmpDayValue().getArr(iEmpId, iDay);
        } else {
            xDevValues = getIntegerDataArr(iEmpId, iDay);
            getEmpDayValue().setArr(iEmpId, iDay, xDevValues);
        }
        if (xDevValues.isEmpty()) {
            return "";
        }
        String sValue = "";
        int iDev = 0, iDeltaM = 0;
        // values come in pairs: deviation in minutes, then the minute it happened at
        while (iDev < xDevValues.size()) {
            // Negative deviations (the interval ended before the range end) go to value 0 and
            // positive ones to value 1, so a zero deviation matches neither.
            if ((iValueNumber == 0 && xDevValues.get(iDev) < 0) || (iValueNumber == 1 && xDevValues.get(iDev) > 0)) {
                iDeltaM = Math.abs(xDevValues.get(iDev));
                // Deviations shorter than the configured minimum span are left out.
                if (iDeltaM >= ParamsHolder.get().getDeviationMinSpanM()) {
                    if (!sValue.isEmpty()) {
                        sValue += ", ";
                    }
                    // For example, deviation -30 with finish minute 1050 gives "00:30 (17:30)" for
                    // value 0.
                    sValue += String.format("%02d:%02d", iDeltaM / 60, iDeltaM % 60) +
                            " (" + String.format("%02d:%02d", xDevValues.get(iDev + 1) / 60, xDevValues.get(iDev + 1) % 60) + ")";
                }
            }
            iDev += 2;
        }
        return sValue;
    }

    public Vector<Integer> getIntegerDataArr(int iEmpId, int iDay) {
        Vector<Integer> xDevs = new Vector<Integer>();
        Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId, iDay, empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));
        // When over-day handling is on, this records whether the day's last interval is still open
        // (finish -1), and that flag is passed in when the employee's next day is built.
        if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0) {
            empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1);
        }
        Vector<WorkUniversalFactory.Interval> xMinutesIntervals = new Vector<WorkUniversalFactory.Interval>();
        Iterator<WorkUniversalFactory.Interval> iiIntervals = xIntervals.iterator();
        while (iiIntervals.hasNext()) {
            WorkUniversalFactory.Interval interval = iiIntervals.next();
            // Open intervals are closed at midnight, minute 1440.
            xMinutesIntervals.add(new WorkUniversalFactory.Interval(interval.startM, interval.finishM != -1 ? interval.finishM : 24 * 60));
        }
        AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
        if (xRule == null) {
        	return xDevs;
        }
        dayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
        if (dayRule == null) {
            return xDevs;
        }
        if (!DayRule.isDayRuleContainsWorkingTime(dayRule)) {
            return xDevs;
        }
        int iDtr2 = 0;
        for (DayTimeRange dtr : dayRule.getWorkArray()) {
            // Scans from the last interval backwards, so the latest overlapping interval is used
            // and the break skips earlier ones.
            for (int i = xMinutesIntervals.size() - 1; i >= 0; --i) {
            	// Adds one minute to the inclusive range end, except for a range ending at 1439,
            	// which keeps 1439.
            	iDtr2 = (dtr.get2().get() != 24 * 60 - 1) ? dtr.get2().get() + 1 : dtr.get2().get();
                WorkUniversalFactory.Interval interval = xMinutesIntervals.get(i);
                // The midnight finish becomes 1439 only for this comparison, and the stored
                // deviation below still uses 1440.
                int iIntervalFinishM = interval.finishM == 24 * 60 ? 24 * 60 - 1 : interval.finishM;
                if (((iIntervalFinishM >= dtr.get1().get()) && (iIntervalFinishM <= iDtr2)) ||
                        ((interval.startM <= iDtr2) && (iIntervalFinishM >= dtr.get1().get()))) {
                    // For example, range 540..1079 gives an end of 1080, so an interval 480..1050
                    // yields deviation -30 and finish minute 1050.
                    xDevs.add(interval.finishM - iDtr2);
                    // A midnight finish is stored as minute 0.
                    xDevs.add(interval.finishM == 24 * 60 ? 0 : interval.finishM);
                    break;
                }
            }
        }
        return xDevs;
    }

    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[]{ODSettingsPanel.get(), DeviationSettingsPanel.get(), IntervalsSettingsPanel.get(), OverDaySettingsPanel.get()};
    }

    public boolean isSelectedByNumber(int iValueNumber) {
        // For value numbers other than 0 and 1, only the parser's own selection counts.
        if (!isSelected || (iValueNumber == 0 && !ParamsHolder.get().isDev4RSelected()) || (iValueNumber == 1 && !ParamsHolder.get().isDev4PSelected())) {
            return false;
        }
        return true;
    }

    public int getValuesNumber() {
        return 2;
    }

    public boolean isDeviation() {
        return true;
    }

}
