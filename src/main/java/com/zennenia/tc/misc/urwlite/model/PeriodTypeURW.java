package com.zennenia.tc.misc.urwlite.model;

import com.zennenia.tc.Common;

import java.util.Calendar;
import java.util.Date;

/**
 * Report period of the work-time lite report. Each type gives its first and last day relative to
 * a base date, both as midnight of that day; ARBITRARY_PERIOD takes its dates from the user and
 * gives the base day here.
 */
public enum PeriodTypeURW {
    TODAY,
    YESTERDAY,
    CURRENT_WEEK,
    LAST_WEEK,
    CURRENT_MONTH,
    LAST_MONTH,
    ARBITRARY_PERIOD;

    /** First day of the period (00:00) for the given base date. */
    public Date getFromDate(Date base) {
        Calendar cal = Common.createCalendar();
        cal.setTime(Common.truncDate(base));
        switch (this) {
            case YESTERDAY:
                cal.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case CURRENT_WEEK:
                toMonday(cal);
                break;
            case LAST_WEEK:
                toMonday(cal);
                cal.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case CURRENT_MONTH:
                cal.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case LAST_MONTH:
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, -1);
                break;
            default:
                break;
        }
        return cal.getTime();
    }

    /** Last day of the period (00:00 of that day) for the given base date. */
    public Date getUntilDate(Date base) {
        Calendar cal = Common.createCalendar();
        cal.setTime(Common.truncDate(base));
        switch (this) {
            case YESTERDAY:
                cal.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case LAST_WEEK:
                toMonday(cal);
                // The day before this week's Monday is the Sunday that closes last week.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case LAST_MONTH:
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // The first of this month minus one day is the last day of the previous month; for
                // example, 15 March 2024 gives 29 February 2024.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                break;
            default:
                // the current week and month end today
                break;
        }
        return cal.getTime();
    }

    /** Moves a calendar at midnight back to the Monday of its week (weeks start on Monday). */
    private static void toMonday(Calendar cal) {
        // The +7 keeps the value non-negative. Sunday (1) gives (1-2+7)%7 = 6 days back, Wednesday
        // (4) gives 2, and Monday gives 0.
        int shift = (cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -shift);
    }

    @Override
    public String toString() {
        // The label comes from the resource key "PeriodTypeURW." plus the constant name, so
        // renaming a constant needs a matching key.
        return Common.getStr("PeriodTypeURW." + name());
    }
}
