package com.zennenia.tc.unit1.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.UnitMemory;

import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zennenia.tc.SwingSearch.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Memory… of the hardware tab on one of two controllers: the memory dialog shows the memory the
 * controller reports (FRAM 32 KiB and flash 512 KiB) as not formatted, Format (confirmed) lays it
 * out, Memory… again shows it formatted, and the other controller stays unformatted. The stand-in
 * server stands in for the controllers: needs a display (modal dialogs; CI runs under xvfb-run,
 * without one the test is skipped), MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class ControllerMemoryFormatTest {

    private static final int[] DEVS = {64290, 64291};
    private static final String[] SERIALS = {"0A0B0D01", "0A0B0D02"};

    @BeforeAll
    static void loginWithTwoControllers() throws Exception {
        ClientLogin.withTheMainWindow();
        SqlConnection c = SqlPool.alloc();
        try {
            for (int i = 0; i < DEVS.length; i++) {
                c.update("INSERT INTO CONTROLLERS (SERIAL_NUMBER, BRANCH_ID, FW_VER, MAC_ADDR) VALUES (?, ?, ?, ?)", SERIALS[i], DevVar.E4_REV_1_0, "1.0.1", "02:00:0A:0B:0D:0" + i);
                c.update("INSERT INTO DEVICES (ID, AREA, NAME, LINKTYPE, LINKPARAM1, LINKPARAM2, LINKPARAM3, PARENT_ID, TYPE, ORDER_IDX, DTLS_AVAILABLE)"
                        + " VALUES (?, 0, ?, 'ETHACTIVE_SERIAL', ?, '0', '', 0, 'DEVICE', 0, 1)", DEVS[i], "Memory test " + i, SERIALS[i]);
            }
        } finally {
            SqlPool.release(c);
        }
        Database.getDeviceLinkDataHolder().updateFromDb();
        TurnStateData.get().sync();
        Message changed = new Message();
        changed.putAsyncHeader(69);     // the device list changed, as the hardware tab tells the server
        Server.get().sendAsync(changed);
        for (int i = 0; i < 50 && !TurnStateData.get().isApOnline(DEVS[0]); i++)
            Thread.sleep(100);
        // not formatted, as new controllers (the stand-in keeps their memory while it runs)
        for (int dev : DEVS)
            assertEquals(UnitMemory.EXTMEM_OK, new UnitMemory(0, 1).writeToDevice(dev, true, null, 0, 0));
    }

    @AfterAll
    static void removeTheControllers() throws Exception {
        SqlConnection c = SqlPool.alloc();
        try {
            for (int i = 0; i < DEVS.length; i++) {
                c.update("DELETE FROM USERLOG WHERE APID=?", DEVS[i]);
                c.update("DELETE FROM DEVICES WHERE ID=?", DEVS[i]);
                c.update("DELETE FROM CONTROLLERS WHERE SERIAL_NUMBER=?", SERIALS[i]);
            }
        } finally {
            SqlPool.release(c);
        }
    }

    @Test
    void formatLaysOutTheMemoryOfTheChosenControllerOnly() throws Exception {
        MainOperationDialog memory = openMemory(DEVS[0]);
        assertEquals("32Kb + 512Kb", memory.memAvailValLabel.getText());
        assertEquals(Common.getStr("Unit1.MainOperationDialog.Memory.FormatState.0"), memory.formatStateValLabel.getText());

        // the confirmation is answered Yes from here while the format button waits for it
        SwingUtilities.invokeLater(memory::onFormatClick);
        JOptionPane confirm = find(await(Dialog.class, d -> find(d, JOptionPane.class) != null), JOptionPane.class);
        assertEquals(Common.getStr("Unit1.MainOperationDialog.confirmFormat.Text"), confirm.getMessage());
        SwingUtilities.invokeLater(() -> confirm.setValue(confirm.getOptions()[0]));
        FormatOperationDialog format = await(FormatOperationDialog.class, d -> true);
        for (int i = 0; i < 300 && (format.isDisplayable() || memory.isDisplayable()); i++)
            Thread.sleep(100);
        assertFalse(format.isDisplayable(), "the format stopped (its dialog waits with the log)");

        memory = openMemory(DEVS[0]);
        assertEquals(Common.getStr("Unit1.MainOperationDialog.Memory.FormatState.1"), memory.formatStateValLabel.getText());
        SwingUtilities.invokeAndWait(memory::dispose);
        UnitMemory other = new UnitMemory(0, 1);
        assertEquals(UnitMemory.EXTMEM_OK, other.readFromDevice(DEVS[1], true, null, 0, 0));
        assertNotEquals(108, other.getByte(0));     // the formatted marker
    }

    /** Memory… on the controller, as the hardware tab's button opens it. */
    private static MainOperationDialog openMemory(int dev) throws Exception {
        SwingUtilities.invokeLater(() -> MainOperationDialog.executeFormat(MainWindow.get(), new int[] {dev}));
        MainOperationDialog memory = await(MainOperationDialog.class, d -> true);
        SwingUtilities.invokeAndWait(() -> { });
        return memory;
    }

    private static <T extends Window> T await(Class<T> type, java.util.function.Predicate<T> which) throws InterruptedException {
        AtomicReference<T> found = new AtomicReference<>();
        for (int i = 0; i < 300 && found.get() == null; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && which.test(type.cast(w)))
                    found.set(type.cast(w));
            Thread.sleep(100);
        }
        assertNotNull(found.get(), "no " + type.getSimpleName() + " shown; shown: " + java.util.Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof Dialog && w.isShowing()).map(w -> ((Dialog) w).getTitle()).toList());
        return found.get();
    }
}
