package com.zennenia.tc.misc.fitnessentrytab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The fitness entry tab takes a ticket for the current time slot when a member's card is read: the
 * menu, its three tickets and the account types it looks up by name are seeded here. Needs MariaDB
 * and the stand-in server (scripts/ci-services.sh).
 */
class FitnessEntryTabTest {

    private static final String KEY = "18F1770133000000";
    private static final String NAME = "Fitness entry tab test";

    private static int menuId;
    private static final int[] typeIds = new int[4]; // main, then the three time slots
    private static int empId;

    @BeforeAll
    static void seedTheMenuAndAMember() throws Exception {
        ClientLogin.asSeededOperator();
        SqlConnection c = SqlPool.alloc();
        try {
            String[] typeNames = {"MainAccType", "AccType1", "AccType2", "AccType3"};
            for (int i = 0; i < 4; i++) {
                c.update("INSERT INTO PAYACCTYPES (NAME) VALUES (?)",
                        Common.strToBytes(Common.getStr("FitnessEntryTab.MagicName." + typeNames[i])));
                typeIds[i] = c.queryLastAutoId("PAYACCTYPES");
            }
            c.update("INSERT INTO PAYMENUS (NAME,STARTDATE,ENDDATE) VALUES (?,'2000-01-01','2099-12-31')",
                    Common.getStr("FitnessEntryTab.MagicName.Menu"));
            menuId = c.queryLastAutoId("PAYMENUS");
            c.update("INSERT INTO PAYMENUUSERS (MENUID,USERID) VALUES (?,?)", menuId, ActiveUser.getId());
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,STATUS,CODEKEY) VALUES (0,'EMP',?,'AVAILABLE',?)",
                    NAME, Common.strToKey(KEY));
            empId = c.queryLastAutoId("PERSONAL");
        } finally {
            SqlPool.release(c);
        }
    }

    @AfterAll
    static void removeThem() throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("DELETE FROM PAYLOGDETAILS WHERE LOGID IN (SELECT ID FROM PAYLOG WHERE ACCID IN (SELECT ID FROM PAYACCS WHERE OBJID=?))", empId);
            c.update("DELETE FROM PAYLOG WHERE ACCID IN (SELECT ID FROM PAYACCS WHERE OBJID=?)", empId);
            c.update("DELETE FROM PAYACCS WHERE OBJID=?", empId);
            c.update("DELETE FROM PERSONAL WHERE ID=?", empId);
            c.update("DELETE FROM PAYMENUITEMS WHERE MENUID=?", menuId);
            c.update("DELETE FROM PAYMENUUSERS WHERE MENUID=?", menuId);
            c.update("DELETE FROM PAYMENUS WHERE ID=?", menuId);
            for (int typeId : typeIds)
                c.update("DELETE FROM PAYACCTYPES WHERE ID=?", typeId);
        } finally {
            SqlPool.release(c);
        }
    }

    /** The ticket index of the current hour, as the tab maps it: 6-10 -> 0, 11-16 -> 1, otherwise 2. */
    private static int currentSlot() {
        int h = Common.createCalendar().get(Calendar.HOUR_OF_DAY);
        return h < 6 ? 2 : h < 11 ? 0 : h < 17 ? 1 : 2;
    }

    private static double value(SqlConnection c, int typeId) throws Exception {
        ResultSet row = c.query("SELECT CURVALUE FROM PAYACCS WHERE OBJID=? AND TYPEID=?", empId, typeId);
        row.next();
        return row.getDouble("CURVALUE");
    }

    @Test
    void theMainAccountPaysTheDifferenceForACheaperSlotsTicket() throws Exception {
        int now = currentSlot();
        int other = (now + 1) % 3;
        SqlConnection c = SqlPool.alloc();
        try {
            // the current slot's ticket costs 300, the others 200
            for (int i = 0; i < 3; i++)
                c.update("INSERT INTO PAYMENUITEMS (NAME,COST_TYPE,COST_PARAM1,RESTR_COUNT_TYPE,MENUID) VALUES (?,'FIXED',?,'NONE',?)",
                        Common.strToBytes(Common.getStr("FitnessEntryTab.MagicName.MenuItem" + (i + 1))),
                        Common.strToBytes(i == now ? "300" : "200"), menuId);
            // the member has no ticket for now, 5 tickets of another slot, and 1000 on the main account
            c.update("INSERT INTO PAYACCS (TYPEID,OBJID,CURVALUE) VALUES (?,?,1000)", typeIds[0], empId);
            for (int i = 0; i < 3; i++)
                c.update("INSERT INTO PAYACCS (TYPEID,OBJID,CURVALUE) VALUES (?,?,?)", typeIds[i + 1], empId, i == other ? 5 : 0);

            FitnessEntryTab[] created = new FitnessEntryTab[1];
            SwingUtilities.invokeAndWait(() -> created[0] = new FitnessEntryTab());
            SwingUtilities.invokeAndWait(() -> {
                created[0].onFocusGet();
                created[0].onTabCardRead(KEY, null);
            });

            // one ticket of the other slot is taken and the 100 difference is paid from the main account
            assertEquals(4.0, value(c, typeIds[other + 1]));
            assertEquals(900.0, value(c, typeIds[0]));
            assertEquals(0.0, value(c, typeIds[now + 1]));
        } finally {
            SqlPool.release(c);
        }
    }

    @Test
    void theResultCountdownRunsOnTheEventThread() throws Exception {
        FitnessEntryTab[] created = new FitnessEntryTab[1];
        SwingUtilities.invokeAndWait(() -> created[0] = new FitnessEntryTab());
        JButton ok = created[0].okButton;

        // an unknown card shows its result with the 30 seconds countdown on the OK button
        SwingUtilities.invokeAndWait(() -> created[0].onTabCardRead("18F1770100000000", null));
        List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
        ok.addPropertyChangeListener("text", e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
        for (int i = 0; i < 60 && onEventThread.isEmpty(); i++)
            Thread.sleep(50);

        // the next second is counted down on the event thread, where the button is painted
        assertEquals(List.of(true), onEventThread);
        assertEquals(Common.getStr("Common.ok") + " (29)", ok.getText());
    }
}
