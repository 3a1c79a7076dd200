package com.zennenia.tc.hw;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * For the tests of a controller that the stand-in server stands in for: its CONTROLLERS row, as
 * the real server writes it when the controller connects (the MAC address made from the serial
 * number), and its DEVICES row, as the hardware tab writes a controller linked by serial number
 * (access point 1); the hardware tab's Add device needs a licence. Needs MariaDB and the stand-in
 * server (scripts/ci-services.sh).
 */
public final class StandInControllers {

    private StandInControllers() {
    }

    /** Adds the controller and waits until the client sees it online. */
    public static void addOnline(int dev, String name, String serial, int branchId) throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            // The MAC address is the serial with ':' after every pair but the last, behind
            // "02:00:"; for example, 0F0E0D0C gives 02:00:0F:0E:0D:0C.
            c.update("INSERT INTO CONTROLLERS (SERIAL_NUMBER, BRANCH_ID, FW_VER, MAC_ADDR) VALUES (?, ?, ?, ?)", serial, branchId, "1.0.1",
                    "02:00:" + serial.replaceAll("(..)(?!$)", "$1:"));
            c.update("INSERT INTO DEVICES (ID, AREA, NAME, LINKTYPE, LINKPARAM1, LINKPARAM2, LINKPARAM3, PARENT_ID, TYPE, ORDER_IDX, DTLS_AVAILABLE)"
                    + " VALUES (?, 0, ?, 'ETHACTIVE_SERIAL', ?, '0', '', 0, 'DEVICE', 0, 1)", dev, name, serial);
        } finally {
            SqlPool.release(c);
        }
        Database.getDeviceLinkDataHolder().updateFromDb();
        TurnStateData.get().sync();
        Message changed = new Message();
        changed.putAsyncHeader(69);     // the device list changed, as the hardware tab tells the server
        Server.get().sendAsync(changed);
        // The client polls up to 50 × 100 ms, about 5 s, before the assertion fails.
        for (int i = 0; i < 50 && !TurnStateData.get().isApOnline(dev); i++)
            Thread.sleep(100);
        assertTrue(TurnStateData.get().isApOnline(dev), "the controller is not online");
    }

    /** Removes the controller's rows and what the operators' log wrote of it. */
    public static void remove(int dev, String serial) throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            // The log rows go first, then the device, then the controller, found by its serial.
            c.update("DELETE FROM USERLOG WHERE APID=?", dev);
            c.update("DELETE FROM DEVICES WHERE ID=?", dev);
            c.update("DELETE FROM CONTROLLERS WHERE SERIAL_NUMBER=?", serial);
        } finally {
            SqlPool.release(c);
        }
    }
}
