package com.zennenia.tc;

import org.junit.jupiter.api.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The shared rules of Common that card keys, report periods and editors rest on. Common
 * initialises itself from the install folder (target/app/gui/gui.jar), as the tests run there.
 */
class CommonTest {

    private static Date date(int y, int m, int d, int h, int min, int s) {
        // Calendar months count from 0, so the helper takes 1-12 and subtracts one.
        return new GregorianCalendar(y, m - 1, d, h, min, s).getTime();
    }

    @Test
    void hexStringAndBytesConvertBothWays() {
        // Lower-case digits are accepted; output is always upper case.
        byte[] b = Common.hexStringToBytes("FFCA01000a");
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xCA, 0x01, 0x00, 0x0A}, b);
        assertEquals("FFCA01000A", Common.binToHexRaw(b));
        // a key field with a bad value must fail, not give a shorter key
        assertThrows(IllegalArgumentException.class, () -> Common.hexStringToBytes("ABC"));
        assertThrows(NumberFormatException.class, () -> Common.hexStringToBytes("ZZ"));
    }

    @Test
    void reportPeriodMustStayInOneCalendarMonth() {
        // 2024 is a leap year, so 29 February is the month's last day.
        assertTrue(Common.checkDatesInMonth(date(2024, 2, 1, 0, 0, 0), date(2024, 2, 29, 23, 59, 59)));
        assertFalse(Common.checkDatesInMonth(date(2024, 1, 31, 0, 0, 0), date(2024, 2, 1, 0, 0, 0)));
        // same month number in another year is another month
        assertFalse(Common.checkDatesInMonth(date(2023, 3, 1, 0, 0, 0), date(2024, 3, 2, 0, 0, 0)));
    }

    @Test
    void reportPeriodMayNotExceedTheMonthLimit() {
        Date from = date(2024, 1, 31, 10, 0, 0);
        // 31 January + 3 months is 30 April (the calendar keeps the end of the month)
        assertTrue(Common.checkDatesMonthRestriction(from, date(2024, 4, 30, 10, 0, 0), 3));
        // The limit is inclusive: one second past 30 April 10:00:00 fails.
        assertFalse(Common.checkDatesMonthRestriction(from, date(2024, 4, 30, 10, 0, 1), 3));
    }

    @Test
    void dateAndFullTimeAreJoinedOrRejected() {
        // The date comes from the first argument; the time string replaces its time.
        Date d = Common.createDateFull(date(2024, 3, 5, 18, 7, 9), "14:30:15");
        Calendar c = Common.createCalendar();
        c.setTime(d);
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(5, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(14, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        assertEquals(15, c.get(Calendar.SECOND));
        // Milliseconds are cleared, not carried from the date.
        assertEquals(0, c.get(Calendar.MILLISECOND));
        // An out-of-range hour or a missing seconds field gives null, not an exception.
        assertNull(Common.createDateFull(new Date(), "25:00:00"));
        assertNull(Common.createDateFull(new Date(), "12:00"));
    }

    @Test
    void getOrDefaultSafeTurnsAnyFailureIntoTheDefault() {
        int parsed = Common.getOrDefaultSafe(() -> Integer.parseInt("42"), 0);
        int failed = Common.getOrDefaultSafe(() -> Integer.parseInt("x"), 7);
        // checked exceptions too (the clone() callers)
        String thrown = Common.getOrDefaultSafe(() -> { throw new CloneNotSupportedException(); }, "d");
        assertEquals(42, parsed);
        assertEquals(7, failed);
        assertEquals("d", thrown);
    }
}
