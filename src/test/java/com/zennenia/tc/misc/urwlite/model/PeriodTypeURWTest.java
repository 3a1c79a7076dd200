package com.zennenia.tc.misc.urwlite.model;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The report period of the work-time lite report: the days each period type covers for the date
 * the report (or the e-mail action) runs, and the checks on an arbitrary period and on the chosen
 * side parameters.
 */
class PeriodTypeURWTest {

    /**
     * These helpers take 1-based months and convert them to the 0-based months of
     * GregorianCalendar.
     */
    private static Date day(int y, int m, int d) {
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    private static Date at(int y, int m, int d, int h, int min) {
        return new GregorianCalendar(y, m - 1, d, h, min).getTime();
    }

    @Test
    void eachPeriodTypeGivesItsFirstAndLastDay() {
        // 13 March 2024 is a Wednesday. The 15:42 time must not leak into the results, which are
        // all midnight.
        Date wednesday = at(2024, 3, 13, 15, 42);
        assertEquals(day(2024, 3, 13), PeriodTypeURW.TODAY.getFromDate(wednesday));
        assertEquals(day(2024, 3, 13), PeriodTypeURW.TODAY.getUntilDate(wednesday));
        assertEquals(day(2024, 3, 12), PeriodTypeURW.YESTERDAY.getFromDate(wednesday));
        assertEquals(day(2024, 3, 12), PeriodTypeURW.YESTERDAY.getUntilDate(wednesday));
        // The current week runs from Monday up to the given day, not to the coming Sunday.
        assertEquals(day(2024, 3, 11), PeriodTypeURW.CURRENT_WEEK.getFromDate(wednesday));
        assertEquals(day(2024, 3, 13), PeriodTypeURW.CURRENT_WEEK.getUntilDate(wednesday));
        assertEquals(day(2024, 3, 4), PeriodTypeURW.LAST_WEEK.getFromDate(wednesday));
        assertEquals(day(2024, 3, 10), PeriodTypeURW.LAST_WEEK.getUntilDate(wednesday));
        assertEquals(day(2024, 3, 1), PeriodTypeURW.CURRENT_MONTH.getFromDate(wednesday));
        // February of a leap year
        assertEquals(day(2024, 2, 1), PeriodTypeURW.LAST_MONTH.getFromDate(wednesday));
        assertEquals(day(2024, 2, 29), PeriodTypeURW.LAST_MONTH.getUntilDate(wednesday));
    }

    @Test
    void weeksStartOnMondaySoASundayBelongsToTheWeekBefore() {
        Date sunday = at(2024, 3, 17, 9, 0);
        assertEquals(day(2024, 3, 11), PeriodTypeURW.CURRENT_WEEK.getFromDate(sunday));
        assertEquals(day(2024, 3, 4), PeriodTypeURW.LAST_WEEK.getFromDate(sunday));
        // Midnight on Monday already starts a new week, so the previous week ends on Sunday 17
        // March.
        Date monday = at(2024, 3, 18, 0, 0);
        assertEquals(day(2024, 3, 18), PeriodTypeURW.CURRENT_WEEK.getFromDate(monday));
        assertEquals(day(2024, 3, 17), PeriodTypeURW.LAST_WEEK.getUntilDate(monday));
    }

    @Test
    void lastMonthCrossesTheYear() {
        Date january = at(2025, 1, 2, 8, 0);
        assertEquals(day(2024, 12, 1), PeriodTypeURW.LAST_MONTH.getFromDate(january));
        assertEquals(day(2024, 12, 31), PeriodTypeURW.LAST_MONTH.getUntilDate(january));
    }

    @Test
    void onlyAnArbitraryPeriodNeedsOrderedDates() {
        // Other period types ignore their dates. An arbitrary period needs both dates, with the
        // start not after the end; equal dates make one day.
        assertTrue(new URWLiteReportDTO.PeriodDTO(PeriodTypeURW.LAST_WEEK, null, null).isValidPeriod());
        assertFalse(new URWLiteReportDTO.PeriodDTO(PeriodTypeURW.ARBITRARY_PERIOD, day(2024, 3, 1), null).isValidPeriod());
        assertFalse(new URWLiteReportDTO.PeriodDTO(PeriodTypeURW.ARBITRARY_PERIOD, day(2024, 3, 2), day(2024, 3, 1)).isValidPeriod());
        assertTrue(new URWLiteReportDTO.PeriodDTO(PeriodTypeURW.ARBITRARY_PERIOD, day(2024, 3, 1), day(2024, 3, 1)).isValidPeriod());
    }

    @Test
    void atMostTheFiveLowestSideParametersAreKept() {
        // Six ids are given in insertion order. The DTO keeps the five lowest in ascending order,
        // so 9 is dropped.
        LinkedHashSet<Integer> chosen = new LinkedHashSet<>(Arrays.asList(9, 3, 7, 1, 8, 2));
        URWLiteReportDTO dto = new URWLiteReportDTO(Set.of(1), new URWLiteReportDTO.PeriodDTO(PeriodTypeURW.TODAY, null, null),
                false, false, false, false, false, false, false, chosen);
        assertEquals(List.of(1, 2, 3, 7, 8), List.copyOf(dto.selectedSideParams()));
    }
}
