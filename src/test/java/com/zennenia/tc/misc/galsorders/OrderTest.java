/*
 * Checks Order against MISC_GALS_ORDERS and MISC_GALS_ORDER_LOGS over one pooled connection per
 * test. The first test inserts order 90433, loads it through Order(ResultSet), changes its invoice
 * number and comment, and expects updateToSql to return true and store both. The second logs an
 * action for order 90434, gives a new order the auto id of that log row as its ID, logs an action
 * for it, deletes it with removeFromDb and expects only the row of 90434 to remain. Each test
 * deletes its rows in finally.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An order read from the database is saved back under its number, as the department tab's editor
 * saves it, and deleted with its logged actions. Needs MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class OrderTest {

    @BeforeAll
    static void loginLikeTheClient() {
        ClientLogin.asSeededOperator();
    }

    @Test
    void aLoadedOrderWithItsNumberUnchangedIsUpdated() throws Exception {
        SqlConnection connection = SqlPool.alloc();
        try {
            connection.update("INSERT INTO MISC_GALS_ORDERS (ID,INV_ID,STATUS,COMMENT,EMP_ID) VALUES (?,?,?,?,?)",
                    90433, "INV-1", "CREATED", "", 0);
            // row.next() below positions the cursor on the inserted row before the Order
            // constructor reads it.
            ResultSet row = connection.query("SELECT ID,INV_ID,COMMENT,STATUS,EMP_ID FROM MISC_GALS_ORDERS WHERE ID=?", 90433);
            assertTrue(row.next());
            Order order = new Order(row);

            order.setInvNumber("INV-2");
            order.setComment("second shift");
            assertTrue(order.updateToSql(connection));

            row = connection.query("SELECT INV_ID,COMMENT FROM MISC_GALS_ORDERS WHERE ID=?", 90433);
            assertTrue(row.next());
            assertEquals("INV-2", row.getString("INV_ID"));
            assertEquals("second shift", row.getString("COMMENT"));
        } finally {
            connection.update("DELETE FROM MISC_GALS_ORDERS WHERE ID=?", 90433);
            SqlPool.release(connection);
        }
    }

    @Test
    void aDeletedOrderTakesItsOwnLogWithItAndLeavesTheOthers() throws Exception {
        SqlConnection connection = SqlPool.alloc();
        try {
            // another order's action is logged first; the deleted order has the number of its log row
            connection.update("INSERT INTO MISC_GALS_ORDER_LOGS (ORDER_ID,INV_ID,STATUS,EMP_ID,LOG_TIME) VALUES (?,?,?,?,?)",
                    90434, "INV-OTHER", "CREATED", 0, "2001-02-03 10:00:00");
            // queryLastAutoId gives the id of the log row just inserted; using it as the order's
            // ID makes the order number equal to the other order's log row id, so a delete
            // matching log rows by their own ID instead of ORDER_ID would remove the 90434 row and
            // fail the check below.
            int number = connection.queryLastAutoId("MISC_GALS_ORDER_LOGS");
            connection.update("INSERT INTO MISC_GALS_ORDERS (ID,INV_ID,STATUS,COMMENT,EMP_ID) VALUES (?,?,?,?,?)",
                    number, "INV-1", "PERFORMED", "", 0);
            connection.update("INSERT INTO MISC_GALS_ORDER_LOGS (ORDER_ID,INV_ID,STATUS,EMP_ID,LOG_TIME) VALUES (?,?,?,?,?)",
                    number, "INV-1", "PERFORMED", 0, "2001-02-03 11:00:00");
            ResultSet row = connection.query("SELECT ID,INV_ID,COMMENT,STATUS,EMP_ID FROM MISC_GALS_ORDERS WHERE ID=?", number);
            assertTrue(row.next());

            new Order(row).removeFromDb(connection);

            // Both order numbers are queried; exactly one row, with ORDER_ID 90434, must come
            // back.
            row = connection.query("SELECT ORDER_ID FROM MISC_GALS_ORDER_LOGS WHERE ORDER_ID IN (?,?)", 90434, number);
            assertTrue(row.next());
            assertEquals(90434, row.getInt("ORDER_ID"));
            assertFalse(row.next());
        } finally {
            // Cleanup matches by INV_ID because the order number comes from the auto id and the
            // rows stay findable even if an assertion failed midway.
            connection.update("DELETE FROM MISC_GALS_ORDER_LOGS WHERE INV_ID IN (?,?)", "INV-OTHER", "INV-1");
            connection.update("DELETE FROM MISC_GALS_ORDERS WHERE INV_ID=?", "INV-1");
            SqlPool.release(connection);
        }
    }
}
