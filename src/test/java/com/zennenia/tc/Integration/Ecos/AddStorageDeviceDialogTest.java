/*
 * Checks that the Ctrl+A select-all in the dialog's table leaves out the devices the owner already
 * has. Three devices are read from a query of literal rows, and the second is passed as already
 * assigned. The dialog is built, driven and disposed on the Swing event thread through
 * invokeAndWait. The selected row indexes come back through an AtomicReference so the assertion
 * runs on the test thread.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Integration.StorageDevices.Personal.StorageDeviceOverviewData;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zennenia.tc.SwingSearch.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The dialog that adds storage devices (key racks, lockers) to an employee or a monitor item: the
 * devices it already has are greyed and cannot be chosen. Needs a display (without one the test
 * is skipped), MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class AddStorageDeviceDialogTest {

    @BeforeAll
    static void onADisplayLoggedIn() {
        // Without DISPLAY the test is skipped before any AWT class is touched.
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        // The headless property is set to false first and isHeadless is asked only after it, so a
        // build that sets the property still runs when a display exists.
        System.setProperty("java.awt.headless", "false");
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        ClientLogin.asSeededOperator();
    }

    @Test
    void selectAllKeyLeavesTheGreyedDevicesOut() throws Exception {
        List<StorageDeviceOverviewData> devices = new ArrayList<>();
        SqlConnection c = SqlPool.alloc();
        // A UNION of literal rows yields three devices with the named columns, needing no rows in
        // any table. The pooled connection goes back in finally even when reading fails.
        try (ResultSet rs = c.query("SELECT 1 AS ID, 'Rack 1' AS NAME, 'KEYRACK' AS DEVICE_TYPE, 1 AS DEVICE_ADDRESS"
                + " UNION ALL SELECT 2, 'Rack 2', 'KEYRACK', 2 UNION ALL SELECT 3, 'Locker 3', 'LOCKER', 3")) {
            while (rs.next())
                devices.add(new EcosDeviceOverviewData(rs));
        } finally {
            SqlPool.release(c);
        }

        AtomicReference<int[]> selected = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            AddStorageDeviceDialog dialog = new AddStorageDeviceDialog(null,
                    ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, devices, List.of(devices.get(1)));
            JTable table = find(dialog.getContentPane(), JTable.class);
            // The action bound to Ctrl+A is looked up through the table's own input and action
            // maps and run directly, so no key event or focus is needed.
            Object key = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .get(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
            table.getActionMap().get(key).actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, null));
            selected.set(table.getSelectedRows());
            dialog.dispose();
        });
        // Rows 0 and 2 are selected and row 1 is left out: select-all skipped only the greyed Rack
        // 2.
        assertArrayEquals(new int[] {0, 2}, selected.get());
    }
}
