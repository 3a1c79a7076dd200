/*
 * Turns a non-negative number of seconds into text of count and suffix pairs for hours, minutes
 * and seconds, and parses such text back. The suffixes are localized strings read once when the
 * class loads. format writes the preferred suffixes and leaves out zero parts, while parse accepts
 * any word that starts with a required suffix.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

/**
 * formats and parses seconds according to user-friendly time format.
 * <p>
 * parsing requires at least one hour, minute or second part
 */
public class TimeFormat {
    /**
     * Negative input gives null. For example, 3725 yields 1 hour leaving 125, then 2 minutes
     * leaving 5, then 5 seconds.
     */
    static public String format(int secs) {
        if (secs < 0) {
            return null;
        }

        final StringBuffer sb = new StringBuffer();
        if (secs >= 3600) {
            final int hCount = secs / 3600;
            secs -= hCount * 60 * 60;
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(hCount).append(" ").append(hOptimalSuffix);
        }
        if (secs >= 60) {
            final int mCount = secs / 60;
            secs -= mCount * 60;
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(mCount).append(" ").append(mOptimalSuffix);
        }
        // Seconds appear when non-zero or when nothing else was written, so 0 gives "0" plus the
        // seconds suffix, and 3600 gives only the hours part.
        if (secs > 0 || sb.length() == 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(secs).append(" ").append(sOptimalSuffix);
        }

        return sb.toString();
    }

    /**
     * -1 if wrong format
     */
    static public int parse(String s) {
        s = s.trim();
        // Tokens alternate number and suffix, split on runs of spaces.
        final String sa[] = s.split(" +");
        int value = 0;
        boolean seenH = false, seenM = false, seenS = false;
        for (int idx = 0; idx < sa.length; idx += 2) {
            int x;
            try {
                x = Integer.parseInt(sa[idx]);
            } catch (final Exception x2) {
                return -1;
            }
            String t;
            // A lone number counts as seconds, so "90" parses to 90.
            if (sa.length == 1 && idx == 0) {
                t = sRequiredSuffix;
            } else {
                // A number with no suffix after it fails.
                if (idx + 1 >= sa.length) {
                    return -1;
                }
                t = sa[idx + 1];
            }

            if (t.startsWith(hRequiredSuffix)) {
                // Units must come in the order hours, minutes, seconds, each at most once, so "5 m
                // 1 h" gives -1.
                if (seenH || seenM || seenS) {
                    return -1;
                }
                value += 3600 * x;
                seenH = true;
            } else if (t.startsWith(mRequiredSuffix)) {
                if (seenM || seenS) {
                    return -1;
                }
                value += 60 * x;
                seenM = true;
            } else if (t.startsWith(sRequiredSuffix)) {
                if (seenS) {
                    return -1;
                }
                value += x;
                seenS = true;
            } else {
                return -1;
            }
        }

        if (!seenH && !seenM && !seenS) {
            return -1;
        }

        return value;
    }

    public static String hRequiredSuffix = Common.getStr("Common.time.required.h");
    public static String mRequiredSuffix = Common.getStr("Common.time.required.m");
    public static String sRequiredSuffix = Common.getStr("Common.time.required.s");

    public static String hOptimalSuffix = Common.getStr("Common.time.preferred.h");
    public static String mOptimalSuffix = Common.getStr("Common.time.preferred.m");
    public static String sOptimalSuffix = Common.getStr("Common.time.preferred.s");
}
