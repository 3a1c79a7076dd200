/*
 * Checks that a pay account top-up made through the client leaves a PAYLOG row whose operation
 * time reaches the pay log report's dispatcher, and that rows removed only by the access-point
 * filter leave no unmatched day events. The all-tests setup logs in and creates an account type,
 * an employee and a zero-valued account, and keeps their IDs in static fields for both tests and
 * the cleanup. Each test builds a PayDbLogParser limited to that employee and a window around now,
 * then collects events through an anonymous PayLogEventDispatcher before asserting.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.paylogdb.PayDbLogParser;
import com.zennenia.tc.paylogdb.PayLogEventDispatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * A top-up of a pay account goes through the server and is logged with its operation time, which
 * the pay log report writes in every row (OPDATETIME). Needs MariaDB with the program's schema and
 * the stand-in server (scripts/ci-services.sh).
 */
class PayLogOperationTimeTest {

    /**
     * Set once in the all-tests setup and read by both tests and the cleanup, which deletes by
     * these IDs.
     */
    private static int typeId;
    private static int empId;

    @BeforeAll
    static void loginWithAnAccount() throws Exception {
        ClientLogin.asSeededOperator();
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("INSERT INTO PAYACCTYPES (NAME) VALUES (?)", "Pay log operation time test");
            // Each generated ID is read from the same connection straight after its insert, so the
            // employee insert cannot come between the type insert and this read.
            typeId = c.queryLastAutoId("PAYACCTYPES");
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,STATUS) VALUES (0,'EMP',?,'AVAILABLE')", "Pay log operation time test");
            empId = c.queryLastAutoId("PERSONAL");
            // The account starts at CURVALUE 0, so setting it to 100 is a change the log has to
            // record.
            c.update("INSERT INTO PAYACCS (TYPEID,OBJID,CURVALUE) VALUES (?,?,0)", typeId, empId);
        } finally {
            SqlPool.release(c);
        }
    }

    @AfterAll
    static void removeTheAccount() throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            // Child rows go first: log rows reference accounts through ACCID, and accounts
            // reference the employee and the type. The subquery catches every log row of the
            // employee's accounts, including ones left by the other test.
            c.update("DELETE FROM PAYLOG WHERE ACCID IN (SELECT ID FROM PAYACCS WHERE OBJID=?)", empId);
            c.update("DELETE FROM PAYACCS WHERE OBJID=?", empId);
            c.update("DELETE FROM PERSONAL WHERE ID=?", empId);
            c.update("DELETE FROM PAYACCTYPES WHERE ID=?", typeId);
        } finally {
            SqlPool.release(c);
        }
    }

    @Test
    void aTopUpIsLoggedWithItsOperationTime() throws Exception {
        AccountSet accounts = new AccountSet();
        accounts.loadForEmp(empId);
        Account account = accounts.findByType(typeId);
        account.setValue(100, PayOpType.MANUAL_SET);
        assertEquals(100.0, account.getValue());

        List<Date> opTimes = new ArrayList<>();
        PayDbLogParser parser = new PayDbLogParser();
        long now = System.currentTimeMillis();
        // 86_400_000 ms is 24 hours, so the window runs from a day before to a day after the
        // client's current time and takes in the row just written.
        parser.setDateRange(new Date(now - 86_400_000L), new Date(now + 86_400_000L));
        parser.setOwnerFilter(new IdFilter(true, Set.of(empId), false));
        parser.setEventDispatcher(new PayLogEventDispatcher() {
            public void onPayBegin(Date date) {
            }

            public void onPayLog(int id, Date date, Date opDate, int userId, int accountId, int apId, int depId, double oldValue, double newValue) {
                opTimes.add(opDate);
            }

            public void onPayEnd() {
            }
        });
        // The assertions below read what the callbacks collected, so they rely on every callback
        // having run by the time parse returns.
        parser.parse();

        // One row is expected because the account was created just before this test and only the
        // top-up changed it.
        assertEquals(1, opTimes.size());
        assertNotNull(opTimes.get(0));
    }

    @Test
    void rowsDroppedOnlyByTheAccessPointFilterCloseNoDay() throws Exception {
        SqlConnection c = SqlPool.alloc();
        int logId = 0;
        try {
            // The row is written straight into PAYLOG for the employee's account with access point
            // 7 and a value going from 0 to 5.
            c.update("INSERT INTO PAYLOG (LOGTIME,OPTIME,OPTYPE,ACCID,APID,OLDVALUE,NEWVALUE)"
                    + " SELECT NOW(),NOW(),'MANUAL_SET',ID,7,0,5 FROM PAYACCS WHERE OBJID=?", empId);
            logId = c.queryLastAutoId("PAYLOG");

            // 201 access points, one more than the filter lists in SQL, none of them the row's.
            Set<Integer> aps = new HashSet<>();
            // The IDs are -1 to -201, so none of them matches the row's access point 7.
            for (int i = 1; i <= 201; i++)
                aps.add(-i);
            // '(' marks a day begun, 'r' a row passed on and ')' a day ended.
            StringBuilder days = new StringBuilder();
            PayDbLogParser parser = new PayDbLogParser();
            long now = System.currentTimeMillis();
            parser.setDateRange(new Date(now - 86_400_000L), new Date(now + 86_400_000L));
            parser.setOwnerFilter(new IdFilter(true, Set.of(empId), false));
            parser.setApFilter(new IdFilter(true, aps, false));
            parser.setEventDispatcher(new PayLogEventDispatcher() {
                public void onPayBegin(Date date) {
                    days.append('(');
                }

                public void onPayLog(int id, Date date, Date opDate, int userId, int accountId, int apId, int depId, double oldValue, double newValue) {
                    days.append('r');
                }

                public void onPayEnd() {
                    days.append(')');
                }
            });
            // Removing every "()" pair turns "()" or "()()" into "", while "(r)" leaves "r" and a
            // lone "(" or ")" stays, so the assertion fails on an unmatched day or on any row that
            // gets through.
            parser.parse();

            // Every day that ends was begun, and no row passes the filter.
            assertEquals("", days.toString().replace("()", ""));
        } finally {
            // logId is still 0 if the insert or the ID read failed, and then this delete finds no
            // row.
            c.update("DELETE FROM PAYLOG WHERE ID=?", logId);
            SqlPool.release(c);
        }
    }
}
