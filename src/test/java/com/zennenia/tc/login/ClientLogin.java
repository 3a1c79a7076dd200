package com.zennenia.tc.login;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Main;
import com.zennenia.tc.MainWindow;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Logs the seeded operator in as the client's start does ("autologin Administrator admin"), for
 * the tests that read and write through the logged-in client. Needs MariaDB and the stand-in
 * server (scripts/ci-services.sh).
 */
public final class ClientLogin {

    /**
     * Holds static helpers only.
     */
    private ClientLogin() {
    }

    public static void asSeededOperator() {
        // App type, then configuration, then login: the order the client's start uses.
        AppTypeHolder.setAppType(AppTypeHolder.AppType.CLIENT);
        Configuration.get();
        // A refused login fails the caller at setup, not later at some read.
        assertTrue(Login.executeAuto("Administrator", "admin"));
    }

    /**
     * For the tests that show a tab: on a display (skipped without one; headless mode off for the
     * test's JVM), logged in, with the pickers' formats and the main window as Main sets them up
     * before the first tab.
     */
    public static void withTheMainWindow() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        // This must be set before GraphicsEnvironment is asked, because AWT fixes its headless
        // answer on the first query.
        System.setProperty("java.awt.headless", "false");
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        asSeededOperator();
        Main.setPickerFormats();
        // The window is built on the event thread, and invokeAndWait makes sure it exists before
        // the test goes on.
        SwingUtilities.invokeAndWait(MainWindow::get);
    }
}
