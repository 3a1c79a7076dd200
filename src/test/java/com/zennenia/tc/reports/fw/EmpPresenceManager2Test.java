package com.zennenia.tc.reports.fw;

import com.zennenia.tc.logdb.LogEventDispatcher.Direction2;

import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Presence intervals that the working-time reports count, built from a day of passes in the
 * first-pass-to-last-pass mode (no justification documents, so no database is needed).
 */
class EmpPresenceManager2Test {

    /**
     * Month 2 is the third month, since GregorianCalendar counts months from 0. Times are in the
     * local time zone.
     */
    private static Date at(int day, int h, int min) {
        return new GregorianCalendar(2024, 2, day, h, min).getTime();
    }

    private static EmpPresenceManager2 manager(EmpPresenceManagerMode mode) {
        EmpPresenceManager2 m = new EmpPresenceManager2(mode, EmpPresenceManager2.Mode.FIRST_TO_LAST);
        m.setUseOD(false);
        // onParseBegin comes once before the days, and each day is framed by onDayBegin and
        // onDayEnd.
        m.onParseBegin();
        return m;
    }

    @Test
    void dayOfPassesGivesOneIntervalFromFirstToLastPass() {
        EmpPresenceManager2 m = manager(EmpPresenceManagerMode.NORMAL);
        m.onDayBegin(at(4, 0, 0));
        // The arguments are time, person id, direction and device. devBeg and devEnd come from the
        // first and last pass.
        m.onPassDetected(at(4, 8, 55), 7, Direction2.IN, 1);
        m.onPassDetected(at(4, 12, 30), 7, Direction2.OUT, 1);
        m.onPassDetected(at(4, 13, 10), 7, Direction2.IN, 2);
        m.onPassDetected(at(4, 18, 5), 7, Direction2.OUT, 2);
        m.onDayEnd();

        EmpPresenceRecord r = m.getRecord(7);
        // In this mode the 12:30 out and 13:10 in do not split the day, so the break counts as
        // presence.
        assertEquals(1, r.intervals.size());
        EmpPresenceTime t = r.intervals.getFirst();
        assertEquals(at(4, 8, 55).getTime(), t.beg);
        assertEquals(at(4, 18, 5).getTime(), t.end);
        assertEquals(1, t.devBeg);
        assertEquals(2, t.devEnd);
        // 9 h 10 min counted for the day
        assertEquals((9 * 60 + 10) * 60_000L, t.end - t.beg);
        // The location follows the last pass, which is OUT.
        assertEquals(EmpPresenceRecord.EmpLocation.OUTSIDE, r.location);
    }

    @Test
    void singlePassGivesNoIntervalButSetsTheLocation() {
        EmpPresenceManager2 m = manager(EmpPresenceManagerMode.NORMAL);
        m.onDayBegin(at(4, 0, 0));
        // One pass gives no interval but still sets the location.
        m.onPassDetected(at(4, 9, 0), 7, Direction2.IN, 1);
        m.onDayEnd();

        EmpPresenceRecord r = m.getRecord(7);
        assertTrue(r.intervals.isEmpty());
        assertEquals(EmpPresenceRecord.EmpLocation.INSIDE, r.location);
    }

    @Test
    void passesOfUnselectedPersonsAndWithoutDirectionAreDropped() {
        EmpPresenceManager2 m = manager(EmpPresenceManagerMode.NORMAL);
        m.setPersonalSelection(new HashSet<>(Set.of(7)));
        m.onDayBegin(at(4, 0, 0));
        // Person 8 is not selected; getRecord(8) still gives a record, but with no intervals.
        m.onPassDetected(at(4, 9, 0), 8, Direction2.IN, 1);
        m.onPassDetected(at(4, 17, 0), 8, Direction2.OUT, 1);
        m.onPassDetected(at(4, 9, 0), 7, Direction2.IN, 1);
        // This pass has no direction and comes after the OUT. Were it kept, the day would end at
        // 20:00, not 17:00.
        m.onPassDetected(at(4, 20, 0), 7, Direction2.N, 1);
        m.onPassDetected(at(4, 17, 0), 7, Direction2.OUT, 1);
        m.onDayEnd();

        assertEquals(at(4, 17, 0).getTime(), m.getRecord(7).intervals.getFirst().end);
        assertTrue(m.getRecord(8).intervals.isEmpty());
    }

    @Test
    void dayBasedModeKeepsOnlyTheCurrentDay() {
        EmpPresenceManager2 normal = manager(EmpPresenceManagerMode.NORMAL);
        EmpPresenceManager2 dayBased = manager(EmpPresenceManagerMode.DAY_BASED);
        for (EmpPresenceManager2 m : new EmpPresenceManager2[] {normal, dayBased}) {
            for (int day = 4; day <= 5; day++) {
                m.onDayBegin(at(day, 0, 0));
                m.onPassDetected(at(day, 9, 0), 7, Direction2.IN, 1);
                m.onPassDetected(at(day, 17, 0), 7, Direction2.OUT, 1);
                m.onDayEnd();
            }
        }
        // NORMAL keeps both days; DAY_BASED keeps only the last one, day 5.
        assertEquals(2, normal.getRecord(7).intervals.size());
        assertEquals(1, dayBased.getRecord(7).intervals.size());
        assertEquals(at(5, 9, 0).getTime(), dayBased.getRecord(7).intervals.getFirst().beg);
    }
}
