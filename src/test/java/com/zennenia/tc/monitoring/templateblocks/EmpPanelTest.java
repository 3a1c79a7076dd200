package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The monitoring's employee panel shows the employee of the selected row. Needs MariaDB and the
 * stand-in server (scripts/ci-services.sh).
 */
class EmpPanelTest {

    @Test
    void aRowWithNoEmployeeLeavesThePanelEmptyWhileTheLastLookupRuns() throws Exception {
        ClientLogin.asSeededOperator();
        SqlConnection connection = SqlPool.alloc();
        try {
            connection.update("INSERT INTO PERSONAL (PARENT_ID,EMP_TYPE,NAME) VALUES (0,'EMP','EmpPanelTest employee')");
            int empId = connection.queryLastAutoId("PERSONAL");

            EmpPanel[] panel = new EmpPanel[1];
            Object[] lookup = new Object[1];
            // the lock holds the first employee's lookup until the row with no employee is shown
            connection.update("LOCK TABLES PERSONAL WRITE");
            try {
                SwingUtilities.invokeAndWait(() -> {
                    panel[0] = new EmpPanel();
                    panel[0].setEmp(empId, null);
                    lookup[0] = get(panel[0], "loadInfoFuture");
                    panel[0].setEmp(0, null);
                });
            } finally {
                connection.update("UNLOCK TABLES");
            }
            // the first employee's lookup ends, then its results would reach the panel on the event thread
            ((CompletableFuture<?>) lookup[0]).handle((r, t) -> null).join();
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> { });

            assertFalse(((JPanel) get(panel[0], "dataPanel")).isVisible());
        } finally {
            connection.update("DELETE FROM PERSONAL WHERE NAME=?", "EmpPanelTest employee");
            SqlPool.release(connection);
        }
    }

    private static Object get(Object owner, String name) {
        try {
            Field f = EmpPanel.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
