package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Main;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zennenia.tc.SwingSearch.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * A card read on the personnel tab with "Set for the current item" or "Add to the current item":
 * PersonalTab.onTabCardRead hands the key editor the read key and the card serial through
 * Common.hexStringToBytes, and a reader without a serial (or File > Emulate card read) gives null.
 * The key editor reads the PIN settings from the database: needs MariaDB and the stand-in server
 * (scripts/ci-services.sh). Applying the read key (or a new name) on the tab needs a display as
 * well (without one that case is skipped).
 */
class CardReadKeyTest {

    /**
     * One login for both cases (the server refuses a second one). With a display, headless mode is
     * turned off before AWT starts, as ClientLogin.withTheMainWindow does, for the tab's case.
     */
    @BeforeAll
    static void login() {
        if (System.getenv("DISPLAY") != null)
            System.setProperty("java.awt.headless", "false");
        ClientLogin.asSeededOperator();
        // the key rows' validity pickers take their formats from the client's start
        Main.setPickerFormats();
    }

    @Test
    void aCardReadWithoutASerialSetsAndAddsTheKey() throws Exception {
        KeySetEditor editor = new KeySetEditor(AuditPoint.createRoot(AuditPointType.MODAL, "DevelFrame.Title"));
        String sUid = null;

        byte[] read = Common.strToKey("1811223300000000");
        editor.set(read, null, Common.hexStringToBytes(sUid));
        KeySet value = editor.getValue();
        assertEquals(1, value.items.size());
        assertArrayEquals(read, value.items.get(0).codekey);
        assertNull(value.items.get(0).uid);

        byte[] second = Common.strToKey("1801000100000000");
        editor.add(second, null, Common.hexStringToBytes(sUid));
        value = editor.getValue();
        assertEquals(2, value.items.size());
        assertArrayEquals(second, value.items.get(1).codekey);
    }

    /**
     * The personnel tab of the main window: a card read with "Set for the current item", then Apply,
     * and a new name, then Apply, store the values and leave nothing to save, so no "Save the
     * changes?" follows; an edit left unsaved still asks when another employee is selected.
     */
    @Test
    void applyingAReadKeyOrANameAsksNothingAfterwards() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        SwingUtilities.invokeAndWait(MainWindow::get);
        String name = "Card read key test";
        int empId;
        int otherId;
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,EMP_TYPE,NAME,STATUS) VALUES (0,'EMP','EMP',?,'AVAILABLE')", name + " 1");
            empId = c.queryLastAutoId("PERSONAL");
            c.update("INSERT INTO PERSONAL (PARENT_ID,TYPE,EMP_TYPE,NAME,STATUS) VALUES (0,'EMP','EMP',?,'AVAILABLE')", name + " 2");
            otherId = c.queryLastAutoId("PERSONAL");
        } finally {
            SqlPool.release(c);
        }
        try {
            AtomicReference<PersonalTab> tab = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                MainWindow.get().selectTab(PersonalTab.class.getCanonicalName());
                tab.set((PersonalTab) MainWindow.get().findTabById(PersonalTab.class.getCanonicalName()));
                tab.get().onRefreshClick();
                find(tab.get(), MainPersonalTree.class).setSelection(Database.getPersonalDataHolder().getById(empId));
            });
            // the tree hands a selection to the tab from its own worker thread
            AtomicReference<String> shown = new AtomicReference<>();
            long deadline = System.currentTimeMillis() + 10_000;
            do {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> shown.set(find(tab.get(), CommonParamPanel.class).getNameField().getText()));
            } while (!shown.get().equals(name + " 1") && System.currentTimeMillis() < deadline);
            SwingUtilities.invokeAndWait(() -> {
                find(tab.get(), CardReadActionPanel.class).setSelectedAction(CardReaderAction.SET_FOR_CURRENT);
                tab.get().onTabCardRead("1846000100000000", null);
                assertTrue(tab.get().isTabDataModified());
            });
            // Apply from the event queue as a click does; any dialog after it is closed and reported
            SwingUtilities.invokeLater(() -> find(tab.get(), PersonalRightPanel.class).getApplyButton().doClick());
            assertNull(dialogWithin(3000));
            SwingUtilities.invokeAndWait(() -> assertFalse(tab.get().isTabDataModified()));

            SwingUtilities.invokeAndWait(() -> find(tab.get(), CommonParamPanel.class).getNameField().setText(name + " renamed"));
            SwingUtilities.invokeLater(() -> find(tab.get(), PersonalRightPanel.class).getApplyButton().doClick());
            assertNull(dialogWithin(3000));
            SwingUtilities.invokeAndWait(() -> assertFalse(tab.get().isTabDataModified()));

            c = SqlPool.alloc();
            try {
                ResultSet r = c.query("SELECT NAME, CODEKEY FROM PERSONAL WHERE ID=?", empId);
                assertTrue(r.next());
                assertEquals(name + " renamed", r.getString("NAME"));
                assertArrayEquals(Common.strToKey("1846000100000000"), r.getBytes("CODEKEY"));
            } finally {
                SqlPool.release(c);
            }

            // an edit left unsaved still asks (answered by closing the question: nothing saved)
            SwingUtilities.invokeAndWait(() -> find(tab.get(), CommonParamPanel.class).getNameField().setText(name + " unsaved"));
            SwingUtilities.invokeLater(() -> find(tab.get(), MainPersonalTree.class).setSelection(Database.getPersonalDataHolder().getById(otherId)));
            assertEquals(Common.getStr("PersonalTab.saveChanges"), dialogWithin(10000));
        } finally {
            c = SqlPool.alloc();
            try {
                c.update("DELETE FROM PERSONAL_KEYS WHERE EMP_ID IN (?,?)", empId, otherId);
                c.update("DELETE FROM USERLOG WHERE OBJID IN (?,?)", empId, otherId);
                c.update("DELETE FROM PERSONAL WHERE ID IN (?,?)", empId, otherId);
            } finally {
                SqlPool.release(c);
            }
        }
    }

    /** The message of the first dialog shown within the time, closed at once; null if none came. */
    private static String dialogWithin(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog d && d.isShowing()) {
                    JOptionPane pane = find(d, JOptionPane.class);
                    SwingUtilities.invokeLater(d::dispose);
                    assertNotNull(pane, d.getTitle());
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
