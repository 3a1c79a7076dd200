package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.alarm.Alarm;

import java.util.Comparator;

/**
 * Orderings of alarm lines by their number. Callers split the lines first: numbers that parse as
 * int are sorted by value ("2" before "10"), the others as text (a missing number first).
 */
public final class AlarmNumberComparators {

    private AlarmNumberComparators() {
    }

    public static class AlarmNumberIntComparator implements Comparator<Alarm> {
        @Override
        public int compare(Alarm a, Alarm b) {
            // Throws NumberFormatException for a number that is not an int, so only pre-filtered
            // alarms may be sorted with it.
            return Integer.compare(Integer.parseInt(a.getNumber()), Integer.parseInt(b.getNumber()));
        }
    }

    public static class AlarmNumberStringComparator implements Comparator<Alarm> {
        @Override
        public int compare(Alarm a, Alarm b) {
            // String order is case-sensitive, so "B" sorts before "a".
            return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(a.getNumber(), b.getNumber());
        }
    }
}
