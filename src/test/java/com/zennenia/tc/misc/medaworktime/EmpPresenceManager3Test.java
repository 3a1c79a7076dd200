package com.zennenia.tc.misc.medaworktime;

import com.zennenia.tc.logdb.LogEventDispatcher.Direction2;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.reports.fw.EmpPresenceManagerMode;
import com.zennenia.tc.reports.fw.EmpPresenceRecord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Presence intervals of the perimeter mode. Needs MariaDB with the program's schema and the
 * stand-in server (scripts/ci-services.sh).
 */
class EmpPresenceManager3Test {

    @BeforeAll
    static void login() {
        ClientLogin.asSeededOperator();
    }

    /**
     * GregorianCalendar months are 0-based, so 2 is March: every pass falls on 4 March 2024, local
     * time.
     */
    private static Date at(int h, int min) {
        return new GregorianCalendar(2024, 2, 4, h, min).getTime();
    }

    @Test
    void twoVisitsThroughDevicesWithoutZoneKeepBothIntervals() {
        EmpPresenceManager3 m = new EmpPresenceManager3(EmpPresenceManagerMode.NORMAL, EmpPresenceManager3.Mode.PERIM);
        // The passes are fed between onDayBegin and onDayEnd, and the record is read only after
        // the day is closed.
        m.onDayBegin(at(0, 0));
        // devices 990001 and 990002 have no DEVICES row, so no zone is known for them
        m.onPassDetected(at(8, 0), 990077, Direction2.IN, 990001);
        m.onPassDetected(at(12, 0), 990077, Direction2.OUT, 990001);
        m.onPassDetected(at(13, 0), 990077, Direction2.IN, 990002);
        m.onPassDetected(at(17, 0), 990077, Direction2.OUT, 990002);
        m.onDayEnd();

        EmpPresenceRecord r = m.getRecord(990077);
        assertEquals(2, r.intervals.size());
        // 8:00-12:00 plus 13:00-17:00 gives 4 h + 4 h = 8 h = 28,800,000 ms. The lunch gap is not
        // counted, and a missing zone must not drop either interval.
        assertEquals(8 * 60 * 60_000L, r.intervals.stream().mapToLong(t -> t.end - t.beg).sum());
    }
}
