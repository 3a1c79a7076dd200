package com.zennenia.tc.parking.tariff;

import com.zennenia.tc.parking.tariff.TariffPartDaytimeHolder.Daytime;
import com.zennenia.tc.parking.tariff.TariffPartDaytimeHolder.DaytimeList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The daytime rules a parking tariff is saved with (TariffEditor): the parts' intervals of each
 * weekday, in minutes of the day, are merged and must cover the whole day 0:00-23:59, which the
 * pricing relies on when it walks a stay across midnight into the next day's intervals.
 */
class TariffDaytimeTest {

    private static DaytimeList dayOf(int[]... intervals) {
        // Each interval is {begin, end} in minutes of the day.
        DaytimeList list = new DaytimeList();
        for (int[] i : intervals)
            list.add(new Daytime(i[0], i[1]));
        return list;
    }

    @Test
    void partsThatTouchMergeIntoOneIntervalCoveringTheDay() {
        // night part 0:00-8:00, day part 8:00-20:00 and evening part 20:00-23:59
        DaytimeList list = dayOf(new int[] {480, 1200}, new int[] {0, 480}, new int[] {1200, 1439});
        // The intervals are given out of order; the result must not depend on it.
        list.merge();
        assertEquals(1, list.size());
        assertEquals(0, list.get(0).getBegin());
        // 1439 is 23:59, the last minute of the day.
        assertEquals(1439, list.get(0).getEnd());
    }

    @Test
    void aGapInTheDayStaysAsTwoIntervals() {
        // 9:00-10:00 belongs to no part: the tariff is refused for that day
        DaytimeList list = dayOf(new int[] {0, 540}, new int[] {600, 1439});
        list.merge();
        assertEquals(2, list.size());
    }

    @Test
    void overlapCountsTouchingEndsButAnEmptyIntervalIsNotCorrect() {
        // Sharing the end minute 600 counts as an overlap; 599 and 600 do not.
        assertTrue(new Daytime(0, 600).intersects(new Daytime(600, 1439)));
        assertTrue(new Daytime(100, 200).intersects(new Daytime(0, 1439)));
        assertFalse(new Daytime(0, 599).intersects(new Daytime(600, 1439)));
        // An interval is correct only when its begin is below its end.
        assertFalse(new Daytime(600, 600).isCorrect());
        assertFalse(new Daytime(700, 600).isCorrect());
    }

    @Test
    void weekdaysRunFromMondayOneToSundaySeven() {
        TariffPart part = new TariffPart(1, "night");
        TariffPartDaytimeHolder holder = part.getDayTimeIntervalHolder();
        for (int day = 1; day <= 7; day++)
            assertNotNull(holder.getDaytimelList(day));
        // Weekdays outside 1 to 7 give null rather than throwing.
        assertNull(holder.getDaytimelList(0));
        assertNull(holder.getDaytimelList(8));
        // each day has its own list: a Sunday interval does not appear on Monday
        holder.getDaytimelList(7).add(new Daytime(0, 1439));
        assertTrue(holder.getDaytimelList(1).isEmpty());
    }
}
