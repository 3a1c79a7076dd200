package com.zennenia.tc.monitoringV3;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.devevent.DevEventListener;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.logdb.LogFormatterInPlace;
import com.zennenia.tc.logdb.LogItem;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.EventTypeFilterPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Events arriving at a monitoring block: a block that takes its events from access points
 * subscribes to the device events of those points, and each event the server sends is parsed,
 * filtered by the block's event types and formatted into the line the block shows (as
 * MonItemBlock does). An event of an access point outside the subscription does not arrive. The
 * stand-in server sends the rows written to the event log as the device events. Logs in as the
 * client does: needs MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class EventsArrivingTest {

    /**
     * Every log row with these DEVHINT values is deleted after the tests, so these ids must not
     * belong to points whose rows should stay.
     */
    private static final int AP = 64100, OTHER_AP = 64101;

    @BeforeAll
    static void loginLikeTheClient() {
        ClientLogin.asSeededOperator();
    }

    @AfterAll
    static void removeTheLog() throws Exception {
        SqlConnection c = SqlConnectionFactory.createSqlConnectionForLogs();
        try {
            c.update("DELETE FROM LOGS WHERE DEVHINT IN (?, ?)", AP, OTHER_AP);
        } finally {
            c.close();
        }
    }

    /**
     * The server forwards each row written here as a device event of point ap, with AREA and
     * EMPHINT set to 0.
     */
    private static void log(int ap, String hex) throws Exception {
        SqlConnection c = SqlConnectionFactory.createSqlConnectionForLogs();
        try {
            c.update("INSERT INTO LOGS (LOGTIME, AREA, LOGDATA, EMPHINT, DEVHINT) VALUES (NOW(), 0, ?, 0, ?)",
                    Common.hexStringToBytes(hex), ap);
        } finally {
            c.close();
        }
    }

    @Test
    void aPassAtASubscribedAccessPointArrivesAsAFormattedLine() throws Exception {
        BlockingQueue<LogItem> shown = new LinkedBlockingQueue<>();
        LogFormatterInPlace formatter = new LogFormatterInPlace();
        // The filter accepts every known event type, so only the access point mask decides which
        // event arrives.
        LogFilter filter = EventTypeFilterPanel.createLogFilter(
                new HashSet<>(RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class).getAllEventsTypes()));
        // The chain runs parser, then filter, then formatter. After a record has been parsed, the
        // formatter holds the line for that record, if any.
        filter.setLogEventDispatcher(formatter);
        DbLogParser parser = new DbLogParser();
        parser.setEventDispatcher2(filter);

        DevEventListener block = new DevEventListener() {
            @Override
            public void onLog(Date time, int ap, int emp, byte[] data, String devUid) {
                // The formatter is cleared for each event, so isDataAvail reflects this record
                // only. A filtered-out event adds nothing to the queue.
                formatter.clear();
                try {
                    parser.parseRecord(time, ap, emp, 0, data, devUid);
                } catch (Exception e) {
                    // onLog declares no checked exceptions, so a parse failure is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
                if (formatter.isDataAvail())
                    shown.add(formatter.getLogItem());
            }
            @Override
            public void onOprBegin(Date time, int ap, int emp, LogEventDispatcher.Direction2 dir, boolean granted) {}
            @Override
            public void onOprEnd(Date time, int ap, int emp, LogEventDispatcher.Direction2 dir) {}
            @Override
            public void onAlarmLog(Date time, int ap, int emp, int line, int oldState, int newState) {}
        };
        ApMask mask = new ApMask();
        mask.set(AP);
        DevEventManager.get().subscribe(block, mask);
        try {
            Thread.sleep(1500); // the subscription reaches the server
            // The other point's row is written first. If it arrived despite the mask, it would be
            // polled first and fail the access point check.
            log(OTHER_AP, "FE06189C0203000018BD0000000000A1B2C3");
            log(AP, "FE07189C0201000018BE0000000000A1B2C4");

            // This waits up to 15 s, and only the first line to arrive is checked.
            LogItem line = shown.poll(15, TimeUnit.SECONDS);
            assertNotNull(line, "no event arrived");
            assertEquals(AP, line.getAp());
            assertEquals(LogEventDispatcher.Direction2.IN, line.getDir());
            assertTrue(line.getAtt(), "a denied pass draws attention");
        } finally {
            // Unsubscribing in finally stops this block from receiving events after the test, even
            // when an assertion fails.
            DevEventManager.get().unsubscribe(block);
        }
    }
}
