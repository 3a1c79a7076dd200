package com.zennenia.tc.archivetab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.logdb.LogFormatter;
import com.zennenia.tc.logdb.LogItem;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.EventTypeFilterPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The archive's search: the events of a period and of the chosen access points, read from the
 * event log through the chain the archive tab builds (log parser, event type filter, formatter),
 * keep only the event types ticked in the event type chooser. Logs in as the client does: needs
 * MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class ArchiveSearchTest {

    /**
     * Used as DEVHINT on every row, so the cleanup and the fetch can both match on it.
     */
    private static final int AP = 64102;
    /**
     * GregorianCalendar months count from 0. DAY_END is the last second of the same day, so the
     * range covers the whole day.
     */
    private static final Date DAY_START = new GregorianCalendar(2001, 1, 3, 0, 0, 0).getTime();
    private static final Date DAY_END = new GregorianCalendar(2001, 1, 3, 23, 59, 59).getTime();

    @BeforeAll
    static void loginAndLogAPassAndADeniedPass() throws Exception {
        ClientLogin.asSeededOperator();
        // Log rows use their own connection, which is closed rather than returned to the pool.
        SqlConnection c = SqlConnectionFactory.createSqlConnectionForLogs();
        try {
            // Rows left by an earlier run are removed first, so the counts below are exact.
            c.update("DELETE FROM LOGS WHERE DEVHINT=?", AP);
            // pass detected (in, reason 3) and pass denied (in, reason 1), 16-bit form, no employee
            c.update("INSERT INTO LOGS (LOGTIME, AREA, LOGDATA, EMPHINT, DEVHINT) VALUES ('2001-02-03 09:00:00', 0, ?, 0, ?)",
                    Common.hexStringToBytes("FE06189C0203000018BD0000000000A1B2C3"), AP);
            // Five minutes after the first row on the same day, so both rows fall inside the
            // range.
            c.update("INSERT INTO LOGS (LOGTIME, AREA, LOGDATA, EMPHINT, DEVHINT) VALUES ('2001-02-03 09:05:00', 0, ?, 0, ?)",
                    Common.hexStringToBytes("FE07189C0201000018BE0000000000A1B2C4"), AP);
            // another day
            c.update("INSERT INTO LOGS (LOGTIME, AREA, LOGDATA, EMPHINT, DEVHINT) VALUES ('2001-02-04 09:00:00', 0, ?, 0, ?)",
                    Common.hexStringToBytes("FE06189C0203000018BD0000000000A1B2C3"), AP);
        } finally {
            c.close();
        }
    }

    @AfterAll
    static void removeTheLog() throws Exception {
        SqlConnection c = SqlConnectionFactory.createSqlConnectionForLogs();
        try {
            c.update("DELETE FROM LOGS WHERE DEVHINT=?", AP);
        } finally {
            c.close();
        }
    }

    /**
     * Chain: parser, then the type filter, then the formatter, which adds to the list. Parser and
     * filter get the same range and access point mask: the parser narrows what is fetched and the
     * filter checks again.
     */
    private static List<LogItem> search(Set<EventType> types) throws Exception {
        List<LogItem> found = new ArrayList<>();
        LogFormatter formatter = new LogFormatter();
        formatter.setDispatcher(found::add);
        ApMask aps = new ApMask();
        aps.set(AP);
        LogFilter filter = EventTypeFilterPanel.createLogFilter(types);
        filter.setLogEventDispatcher(formatter);
        filter.setApIdSet(aps);
        filter.setDateBegin(DAY_START);
        filter.setDateEnd(DAY_END);
        DbLogParser parser = new DbLogParser();
        parser.setEventDispatcher2(filter);
        parser.setDateRange(DAY_START, DAY_END);
        // The rows carry EMPHINT 0, so fetching employee id 0 is switched on.
        parser.setFetchEmpId0(true);
        parser.setFetchApIdSet(aps);
        parser.parse();
        return found;
    }

    @Test
    void allTypesFindTheDaysPassesAndUntickedDeniesAreLeftOut() throws Exception {
        // Copied into a HashSet so that removeIf below can change it.
        Set<EventType> all = new HashSet<>(RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class).getAllEventsTypes());
        List<LogItem> found = search(all);
        // Two of the three rows: the row of the next day lies outside the range.
        assertEquals(2, found.size());
        assertEquals(List.of(AP, AP), found.stream().map(LogItem::getAp).toList());

        // Removing the deny types leaves only the pass at nine.
        all.removeIf(t -> t.name.startsWith("PASS_DENY_REASON_"));
        found = search(all);
        assertEquals(1, found.size());
        // Month index 1 again, matching the first row's time.
        assertEquals(new GregorianCalendar(2001, 1, 3, 9, 0, 0).getTime(), found.get(0).getDate());
    }
}
