/*
 * Inserts an employee with a card key, builds a ManufactureTab on the event thread, reads the card
 * and types 12 on its keypad, then sets the tab's idle countdown to one second under its lock and
 * waits for the logout. A document listener on the number field records whether each change
 * happens on the event dispatch thread; exactly one change, made there, must leave the field empty
 * and currentEmp zero. Private fields are reached by name through reflection, so renaming them in
 * ManufactureTab breaks this test.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * The manufacture tab logs an idle employee out when its countdown runs out. Needs MariaDB and the
 * stand-in server (scripts/ci-services.sh).
 */
class ManufactureTabTest {

    /**
     * KEY goes through Common.strToKey for the CODEKEY column and unchanged to onTabCardRead.
     */
    private static final String KEY = "18A5F00133000000";
    private static final String NAME = "Manufacture tab test";

    @Test
    void theIdleLogoutClearsTheScreenOnTheEventThread() throws Exception {
        ClientLogin.asSeededOperator();
        // One pooled connection serves both the insert and the cleanup, and it is released last in
        // finally.
        SqlConnection connection = SqlPool.alloc();
        try {
            connection.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,NAME,STATUS,CODEKEY) VALUES (0,'EMP',?,'AVAILABLE',?)",
                    NAME, Common.strToKey(KEY));
            ManufactureTab[] created = new ManufactureTab[1];
            SwingUtilities.invokeAndWait(() -> created[0] = new ManufactureTab());
            ManufactureTab tab = created[0];
            JTextField number = (JTextField) get(tab, "numberField");
            JButton[] keypad = (JButton[]) get(tab, "numButtons");

            // the employee holds the card, types an order number on the keypad and then leaves
            SwingUtilities.invokeAndWait(() -> tab.onTabCardRead(KEY, null));
            // A nonzero currentEmp shows the read card was matched to the inserted employee.
            assertNotEquals(0, get(tab, "currentEmp"));
            SwingUtilities.invokeAndWait(() -> keypad[1].doClick());
            SwingUtilities.invokeAndWait(() -> keypad[2].doClick());
            // keypad[1] then keypad[2] give "12", so each button's index is its digit.
            assertEquals("12", number.getText());

            List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
            // The listener is added only after typing, so the keypad's inserts are not recorded,
            // only the changes made by the logout.
            number.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    onEventThread.add(SwingUtilities.isEventDispatchThread());
                }

                public void removeUpdate(DocumentEvent e) {
                    onEventThread.add(SwingUtilities.isEventDispatchThread());
                }

                public void changedUpdate(DocumentEvent e) {
                    onEventThread.add(SwingUtilities.isEventDispatchThread());
                }
            });
            // one second of the idle countdown left
            Field countdown = ManufactureTab.class.getDeclaredField("countdownValue");
            countdown.setAccessible(true);
            synchronized (get(tab, "lock")) {
                countdown.set(tab, 1);
            }
            // Waits up to 100 times 50 ms, five seconds, for the first document change.
            for (int i = 0; i < 100 && onEventThread.isEmpty(); i++)
                Thread.sleep(50);

            // the logout clears the typed number on the event thread, where the keypad also types
            assertEquals(List.of(true), onEventThread);
            assertEquals("", number.getText());
            assertEquals(0, get(tab, "currentEmp"));
        } finally {
            connection.update("DELETE FROM PERSONAL WHERE NAME=?", NAME);
            SqlPool.release(connection);
        }
    }

    /**
     * Reads any declared field of ManufactureTab by name, boxing primitives, and wraps reflection
     * failures in IllegalStateException so callers need not handle checked exceptions.
     */
    private static Object get(Object target, String name) {
        try {
            Field field = ManufactureTab.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
