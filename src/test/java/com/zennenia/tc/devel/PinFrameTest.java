package com.zennenia.tc.devel;

import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerAsyncs;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The developer tools' pin control dialog of a controller: once closed it no longer takes the
 * controller's register region. Needs a display (without one the test is skipped), MariaDB and
 * the stand-in server (scripts/ci-services.sh).
 */
class PinFrameTest {

    @BeforeAll
    static void onADisplayLoggedIn() {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        System.setProperty("java.awt.headless", "false");
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        ClientLogin.asSeededOperator();
    }

    @Test
    void aClosedDialogNoLongerShowsTheRegionOfItsController() throws Exception {
        AtomicReference<PinFrame> pins = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            pins.set(new PinFrame((JDialog) null, 64310, 1));
            pins.get().dispatchEvent(new WindowEvent(pins.get(), WindowEvent.WINDOW_CLOSING));     // the close box
        });

        // the controller's region as the server sends it: PORTA bit 0 set
        Message region = new Message();
        region.putAsyncHeader(ServerProtocol.GATE_ASYNC_MEMMONREGION);
        region.putInt(64310);
        region.putInt(0xF80);
        region.putInt(0x1B);
        byte[] data = new byte[0x1B];
        data[0] = 1;
        region.putBin(data);
        ServerAsyncs.receive(region);

        assertFalse(pins.get().m_xPins.get(0).m_bPORTVal, "the closed dialog took the region");
    }
}
