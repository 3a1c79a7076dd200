package com.zennenia.tc.od;

import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.reports.fw.EmpPresenceTime;

import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How a day's presence is put together for the work time reports (EmpPresenceManager2): the
 * presence intervals and the work-time records counted as presence are merged into separate
 * spans, while intervals that ended before the day stay as they are.
 */
class ODPresenceMergeTest {

    private static final long MIN = 60_000L;
    /**
     * This fixed instant serves as the start of the day. Interval times are minute offsets from
     * it.
     */
    private static final long DAY = 1_700_000_000_000L;

    private static EmpPresenceTime interval(long begMin, long endMin) {
        EmpPresenceTime pt = new EmpPresenceTime();
        pt.beg = DAY + begMin * MIN;
        pt.end = DAY + endMin * MIN;
        return pt;
    }

    @Test
    void overlappingAndTouchingIntervalsBecomeOneSpan() {
        LinkedList<EmpPresenceTime> day = new LinkedList<>();
        day.add(interval(480, 720));   // at work 8:00-12:00
        day.add(interval(600, 780));   // business trip record 10:00-13:00
        day.add(interval(780, 1020));  // back at work 13:00-17:00
        day.add(interval(1100, 1150)); // a separate visit in the evening

        LinkedList<EmpPresenceTime> merged = ODItemsManager.get().mergeIntervals(day, new Date(DAY));

        // 480-720 overlaps 600-780, which touches 780-1020, so they become 8:00-17:00. 1100-1150
        // stays separate after an 80-minute gap.
        assertEquals(2, merged.size());
        assertEquals(DAY + 480 * MIN, merged.get(0).beg);
        assertEquals(DAY + 1020 * MIN, merged.get(0).end);
        assertEquals(DAY + 1100 * MIN, merged.get(1).beg);
        assertEquals(DAY + 1150 * MIN, merged.get(1).end);
    }

    @Test
    void intervalsEndedBeforeTheDayAreKeptUnmergedAndTakenFromTheInput() {
        LinkedList<EmpPresenceTime> day = new LinkedList<>();
        // Both intervals end before DAY and overlap each other, yet they stay two intervals.
        // Merging applies only within the day.
        EmpPresenceTime yesterday = interval(-300, -120);
        EmpPresenceTime alsoYesterday = interval(-200, -60);
        day.add(yesterday);
        day.add(alsoYesterday);
        day.add(interval(60, 120));

        LinkedList<EmpPresenceTime> merged = ODItemsManager.get().mergeIntervals(day, new Date(DAY));

        assertEquals(3, merged.size());
        assertTrue(merged.contains(yesterday));
        assertTrue(merged.contains(alsoYesterday));
        // The earlier intervals are moved out of the input list, leaving only the 60-120 interval
        // in it.
        assertEquals(1, day.size());
    }

    @Test
    void anODItemLyingOnTheDayBeforeIsLeftOutOfTheDay() {
        ClientLogin.asSeededOperator();
        ODType type = ODTypesManager.get().addODType("OD presence merge test");
        try {
            ODItem item = new ODItem();
            item.setTypeId(type.getId());
            // 3000 to 2900 minutes before DAY is about two days earlier, wholly before the day
            // passed below.
            item.setBeginTime(new Date(DAY - 3000 * MIN));
            item.setEndTime(new Date(DAY - 2900 * MIN));
            Vector<ODItem> items = new Vector<>();
            items.add(item);

            Vector<ODItem> prepared = ODItemsManager.get().prepareODItems(items, new Date(DAY));

            assertEquals(0, prepared.size());
        } finally {
            ODTypesManager.get().getODTypes().remove(type);
        }
    }
}
