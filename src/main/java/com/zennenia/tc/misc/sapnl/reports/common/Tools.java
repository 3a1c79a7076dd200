/*
 * Static helpers for the sapnl reports: debug tracing prefixed with the calling class and method,
 * formatting of second and minute counts as clock strings, and conversion of a calendar's time of
 * day to seconds.
 */
package com.zennenia.tc.misc.sapnl.reports.common;

import com.zennenia.tc.Configuration;

import java.util.Calendar;

public class Tools {

    public static void trace(String s) {
        // Tracing does nothing unless the DebugSapnlReports configuration flag is true.
        if (!Configuration.get().getValueBoolean("DebugSapnlReports"))
            return;
        StringBuffer sb = new StringBuffer();
        StackTraceElement t[] = Thread.currentThread().getStackTrace();
        // The first frame belonging to Tools is trace itself, so the frame right after it is
        // trace's caller, which is used as the prefix.
        for (int i = 0; i < t.length; i++) {
            if (!t[i].getClassName().equals(Tools.class.getName()))
                continue;
            sb.append(t[i + 1].getClassName());
            sb.append(" -- ");
            sb.append(t[i + 1].getMethodName() + "()");
            sb.append(" -- ");
            break;
        }
        sb.append(s);
        System.out.println(sb.toString());
    }

    public static String secondsToString(int seconds) {
        // For example, 3725 gives h=1, m=2, s=5, which formats as "01:02:05". Hours do not wrap at
        // 24.
        int s = seconds % 60;
        int m = (seconds / 60) % 60;
        int h = (seconds / 60) / 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * For example, 125 formats as "02:05".
     */
    public static String minutesToString(int minutes) {
        int m = minutes % 60;
        int h = minutes / 60;
        return String.format("%02d:%02d", h, m);
    }

    /**
     * Milliseconds are ignored; for example, 13:30:15 gives 46800+1800+15 = 48615.
     */
    public static int calendarToSecondsFromDayStart(Calendar c) {
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60
                + c.get(Calendar.SECOND);
    }
}
