/*
 * Checks alarm line states through the alarm data holder and the alarm command path against the
 * server. Setup inserts two lines that share a test name and records their ids, and teardown
 * deletes every row with that name, including the group and lines the third test adds. The first
 * two tests announce the changed lines, poll the holder until the lines report disarmed, then arm
 * lines and poll again. The second test disarms its line again because the first expects both
 * lines disarmed and JUnit sets no order between them. The third test hands a state message
 * straight to the holder on the event thread.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Alarm line states as the alarm tab shows and changes them: after the lines are saved the
 * holder learns the state of each controller line from the server (disarmed), the tab offers
 * arming for it, and arming one line through the tab's action changes that line's state only.
 * The stand-in server stands in for the controller: needs MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class AlarmLineStatesTest {

    /**
     * Every row the tests create carries this name, so a single delete removes them all.
     */
    private static final String NAME = "Alarm state test line";
    private static int lineA, lineB;

    @BeforeAll
    static void loginAndAddTwoLines() throws Exception {
        ClientLogin.asSeededOperator();
        SqlConnection c = SqlPool.alloc();
        try {
            for (String number : new String[] {"901", "902"})
                c.update("INSERT INTO ALARMLINES (PARENT_ID, TYPE, NAME, LINETYPE, AP, ZONE, NUMBER, SPNXTYPE, RUBEZHTYPE, ORDER_IDX)"
                        + " VALUES (0, 'LINE', ?, 'ER300', 1, 0, ?, 'ALARM', 'ALARM', 0)", Common.strToBytes(NAME), number);
            // Ordering by id gives the two rows in a fixed order: lineA takes the lower id and
            // lineB the higher one.
            try (ResultSet rs = c.query("SELECT ID FROM ALARMLINES WHERE NAME=? ORDER BY ID", Common.strToBytes(NAME))) {
                rs.next();
                lineA = rs.getInt(1);
                rs.next();
                lineB = rs.getInt(1);
            }
        } finally {
            SqlPool.release(c);
        }
    }

    @AfterAll
    static void removeTheLines() throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("DELETE FROM ALARMLINES WHERE NAME=?", Common.strToBytes(NAME));
        } finally {
            SqlPool.release(c);
        }
    }

    /**
     * Polls every 100 ms for about five seconds and returns the last value read, so a timeout
     * shows up as an assertion with the actual state rather than as an exception.
     */
    private static int await(int expected, IntSupplier state) throws InterruptedException {
        for (int i = 0; i < 50 && state.getAsInt() != expected; i++)
            Thread.sleep(100);
        return state.getAsInt();
    }

    @Test
    void aDisarmedLineIsArmedAndTheOtherStaysDisarmed() throws Exception {
        AlarmHolder holder = Database.getAlarmDataHolder();
        // The holder reloads from the database first, so the newly inserted lines are known by id
        // when the server reports their states.
        holder.updateFromDb();
        Message saved = new Message();
        saved.putAsyncHeader(184);      // the lines changed, as the alarm tab tells the server
        Server.get().sendAsync(saved);
        assertEquals(AlarmLineState.SPNX_INACTIVE, await(AlarmLineState.SPNX_INACTIVE, () -> holder.getById(lineA).getState().getCode()));
        assertEquals(AlarmLineState.SPNX_INACTIVE, await(AlarmLineState.SPNX_INACTIVE, () -> holder.getById(lineB).getState().getCode()));

        Vector<Integer> selected = new Vector<>();
        selected.add(lineA);
        // Only lineA is selected, so exactly one action group is expected, and its main state is
        // armed.
        AlarmLineState.AlarmActionGroup[] actions = AlarmLineState.createActions(selected);
        assertEquals(1, actions.length);
        assertEquals(AlarmLineState.SPNX_ACTIVE, actions[0].mainState.getCode());
        // Each key of the action map is a target state code and its value the line ids, passed to
        // alarmsSetState as the button would pass them.
        for (int code : actions[0].actionMap.keySet())     // the tab's action button
            Alarm.alarmsSetState(code, actions[0].actionMap.get(code), -1);

        assertEquals(AlarmLineState.SPNX_ACTIVE, await(AlarmLineState.SPNX_ACTIVE, () -> holder.getById(lineA).getState().getCode()));
        // Read once, without waiting, right after lineA's change arrived.
        assertEquals(AlarmLineState.SPNX_INACTIVE, holder.getById(lineB).getState().getCode());
    }

    @Test
    void aLineNoLongerKnownDoesNotStopTheCommandForTheOthers() throws Exception {
        AlarmHolder holder = Database.getAlarmDataHolder();
        holder.updateFromDb();
        Message saved = new Message();
        saved.putAsyncHeader(184);
        Server.get().sendAsync(saved);
        assertEquals(AlarmLineState.SPNX_INACTIVE, await(AlarmLineState.SPNX_INACTIVE, () -> holder.getById(lineB).getState().getCode()));

        Vector<Integer> ids = new Vector<>();
        // An id that matches no line, placed before lineB, so the command has to go past it.
        ids.add(Integer.MAX_VALUE);     // a line deleted since the list was made
        ids.add(lineB);
        Alarm.alarmsSetState(AlarmLineState.SPNX_ACTIVE, ids, -1);
        try {
            assertEquals(AlarmLineState.SPNX_ACTIVE, await(AlarmLineState.SPNX_ACTIVE, () -> holder.getById(lineB).getState().getCode()));
        } finally {     // disarmed again, as the other case expects it
            // This runs even when the check fails, so the other test still finds lineB disarmed.
            Alarm.alarmsSetState(AlarmLineState.SPNX_INACTIVE, new Vector<>(java.util.List.of(lineB)), -1);
            await(AlarmLineState.SPNX_INACTIVE, () -> holder.getById(lineB).getState().getCode());
        }
    }

    @Test
    void aGroupShowsItsLineInTechnologicalBreakOverAnArmedLine() throws Exception {
        int group, armed, broken;
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("INSERT INTO ALARMLINES (PARENT_ID, TYPE, NAME, LINETYPE, ZONE, NUMBER, SPNXTYPE, RUBEZHTYPE, ORDER_IDX)"
                    + " VALUES (0, 'GROUP', ?, 'NOT_SET', 0, 0, 'ALARM', 'ALARM', 0)", Common.strToBytes(NAME));
            // The group's id becomes the parent of the two lines inserted next.
            group = c.queryLastAutoId("ALARMLINES");
            for (String number : new String[] {"903", "904"})
                c.update("INSERT INTO ALARMLINES (PARENT_ID, TYPE, NAME, LINETYPE, AP, ZONE, NUMBER, SPNXTYPE, RUBEZHTYPE, ORDER_IDX)"
                        + " VALUES (?, 'LINE', ?, 'BOLID', 1, 0, ?, 'ALARM', 'ALARM', 0)", group, Common.strToBytes(NAME), number);
            // Ordering by id makes the lower id the line reported armed and the higher id the line
            // reported in break.
            try (ResultSet rs = c.query("SELECT ID FROM ALARMLINES WHERE PARENT_ID=? ORDER BY ID", group)) {
                rs.next();
                armed = rs.getInt(1);
                rs.next();
                broken = rs.getInt(1);
            }
        } finally {
            SqlPool.release(c);
        }
        AlarmHolder holder = Database.getAlarmDataHolder();
        holder.updateFromDb();

        // the server's report of the two lines' states (185), as the holder takes it
        Message states = new Message();
        // Pairs of line id and state code, ended by -1.
        states.putInt(armed);
        states.putInt(AlarmLineState.BOLID_ACTIVE);
        states.putInt(broken);
        states.putInt(AlarmLineState.BOLID_TECH_BREAK_1);
        states.putInt(-1);
        states.setPosition(Message.HEADER_SIZE);
        AtomicInteger groupState = new AtomicInteger();
        // Handling the message and reading the group's state in one event-thread task means the
        // state is read right after the message is applied.
        SwingUtilities.invokeAndWait(() -> {
            holder.onAsyncReceivedImpl(states);
            groupState.set(holder.getById(group).getState().getCode());
        });
        // The group takes the technological break state of one child instead of the armed state of
        // the other.
        assertEquals(AlarmLineState.BOLID_TECH_BREAK_1, groupState.get());
    }
}
