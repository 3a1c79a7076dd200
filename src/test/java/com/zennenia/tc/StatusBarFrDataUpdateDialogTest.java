/*
 * Opens the face recognition data dialog on the Swing event thread and closes it. The test then
 * feeds the status manager a report of both data versions followed by the entity's removal, and
 * checks the closed dialog's label. The test thread polls for the dialog to show and then to
 * finish, each wait giving up after about five seconds instead of hanging.
 */
package com.zennenia.tc;

import com.zennenia.tc.StatusManager.StatusManager;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.server.Message;

import java.awt.GraphicsEnvironment;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zennenia.tc.SwingSearch.find;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The status bar's dialog on the face recognition data versions (FRTva): once closed it no longer
 * takes the versions the server reports. Needs a display (without one the test is skipped),
 * MariaDB and the stand-in server (scripts/ci-services.sh).
 */
class StatusBarFrDataUpdateDialogTest {

    @BeforeAll
    static void onADisplayLoggedIn() {
        // The DISPLAY check comes first, so a machine without a display skips before the headless
        // property is cleared. After the property is set to false, headless mode is checked again,
        // since AWT can still report it.
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        System.setProperty("java.awt.headless", "false");
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        ClientLogin.asSeededOperator();
    }

    @Test
    void aClosedDialogNoLongerTakesTheVersions() throws Exception {
        StatusBarFrDataUpdateDialog dialog = new StatusBarFrDataUpdateDialog(null);
        AtomicBoolean closed = new AtomicBoolean();
        // The flag is set only once run returns, and the test expects that to happen after the
        // dispose below.
        SwingUtilities.invokeLater(() -> {
            dialog.run();
            closed.set(true);
        });
        // Waits up to 50 times 100 ms for the dialog to appear before closing it.
        for (int i = 0; i < 50 && !dialog.isShowing(); i++)
            Thread.sleep(100);
        SwingUtilities.invokeAndWait(dialog::dispose);     // OK
        for (int i = 0; i < 50 && !closed.get(); i++)
            Thread.sleep(100);
        // If run had not returned, the dialog would not be closed and the check below would prove
        // nothing.
        assertTrue(closed.get());

        // the server's report of the FRTva entity with both versions (entities updated), then its removal
        Message versions = new Message();
        // The fields are written in the order the status manager reads them: the kind byte, the
        // entity name and its other strings, then a count of 2 parameters, each with a name, an
        // int, a time, a byte, the value "7" and an empty string.
        versions.putByte((byte) 1);
        versions.putStr("FRTva");
        versions.putStr("0");
        versions.putStr("Server");
        versions.putStr("0");
        versions.putStr("");
        versions.putByte((byte) 1);
        versions.putInt(2);
        for (String param : new String[] {"hFactDataVersion", "hReqDataVersion"}) {
            versions.putStr(param);
            versions.putInt(1);
            versions.putDatetime(new Date());
            versions.putByte((byte) 1);
            versions.putStr("7");
            versions.putStr("");
        }
        versions.putStr("");
        // Moving the position to just past the header lets the receiver read the body from its
        // start, as for a message that arrived from the server.
        versions.setPosition(Message.HEADER_SIZE);
        StatusManager.get().onAsyncReceived(versions);
        Message removed = new Message();
        removed.putByte((byte) 2);
        // The removal carries the same entity name and second field as the report above, so it
        // applies to that entity.
        removed.putStr("FRTva");
        removed.putStr("0");
        removed.setPosition(Message.HEADER_SIZE);
        StatusManager.get().onAsyncReceived(removed);

        // The check fails when the label found in the content pane reads the intro text, which the
        // message treats as the closed dialog having taken the versions.
        assertNotEquals(Common.getStr("StatusBarFrDataUpdateDialog.Intro"), find(dialog.getContentPane(), JLabel.class).getText(),
                "the closed dialog took the versions");
    }
}
