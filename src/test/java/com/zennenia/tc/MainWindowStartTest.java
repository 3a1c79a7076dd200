package com.zennenia.tc;

import com.zennenia.tc.alarmtab.AlarmTab;
import com.zennenia.tc.archivetab.ArchiveTab;
import com.zennenia.tc.hwtab.HwTabV2;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;
import com.zennenia.tc.personaltab.PersonalTab;
import com.zennenia.tc.plantab.PlanTab;
import com.zennenia.tc.reportstab.ReportsTab;
import com.zennenia.tc.rulestab.RulesTab;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static com.zennenia.tc.SwingSearch.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The client's own start path, "autologin Administrator admin" through Main.main, up to the shown
 * main window. Needs a display (CI runs the build under xvfb-run; without one the test is skipped),
 * MariaDB with the program's schema and the stand-in server on this machine
 * (scripts/ci-services.sh starts both). The client
 * runs in a fresh home folder, so it starts from the default settings; the seeded operator has
 * every right and no licence is loaded, so the main window holds exactly the tabs that need a
 * right and no licence. Main.main does not return (it keeps the client running), so it runs on its
 * own thread; an error dialog on the way fails the test with its text.
 */
class MainWindowStartTest {

    @Test
    void autologinBuildsTheMainWindowWithTheTabsTheRightsEnable() throws Exception {
        // CI runs every test headless (-Djava.awt.headless=true) under a virtual display; this one
        // needs the display and has a JVM of its own, so it turns headless mode off before AWT starts.
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        // This must happen before anything touches AWT, because the headless flag is fixed the
        // first time it is read. The assumption below confirms the property took effect.
        System.setProperty("java.awt.headless", "false");
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // The fresh home folder keeps settings from an earlier run, such as the last selected tab,
        // from changing what opens.
        System.setProperty("user.home", Files.createTempDirectory("tc-client-home").toString());

        Thread client = new Thread(() -> Main.main(new String[] {"autologin", "Administrator", "admin"}), "client-main");
        // Daemon, so the never-returning Main.main does not keep the JVM alive after the test.
        client.setDaemon(true);
        client.start();

        // 180_000 ms is the 3 minutes named in the failure message.
        long deadline = System.currentTimeMillis() + 180_000;
        // shown, and the tab of the last session (or the first one) selected when it was shown
        while (MainWindow.mainWindow == null || !MainWindow.mainWindow.isShowing()
                || MainWindow.mainWindow.getSelectedTab() == null) {
            // Checked on every poll, so a dialog that blocks the start fails the test at once
            // instead of at the deadline.
            failOnErrorDialog();
            if (System.currentTimeMillis() > deadline)
                fail("the main window was not shown within 3 minutes");
            Thread.sleep(500);
        }
        // the last steps of the start (splash hidden, window brought to front) are done on the event thread
        SwingUtilities.invokeAndWait(() -> { });
        // Checked again after the event queue drained, since a dialog may have opened during those
        // last steps.
        failOnErrorDialog();

        MainWindow window = MainWindow.mainWindow;
        List<Class<?>> tabs = new ArrayList<>();
        // Read on the event thread, as Swing components are meant to be accessed.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < window.tabChoosePanel.getTabsCount(); i++)
                tabs.add(window.tabChoosePanel.getTabByIndex(i).getClass());
        });
        // Order matters: the list is compared index by index with the tab panel.
        assertEquals(List.of(HwTabV2.class, PlanTab.class, MonitoringTabV3.class, PersonalTab.class,
                RulesTab.class, AlarmTab.class, ArchiveTab.class, ReportsTab.class), tabs);
        // The title ends with the logged-in operator's name in brackets.
        assertTrue(window.getTitle().endsWith("[Administrator]"), window.getTitle());

        List<String> menus = new ArrayList<>();
        JMenuBar bar = window.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            menus.add(bar.getMenu(i).getText());
        // Texts are compared through Common.getStr, so the check holds for whatever language the
        // default settings pick.
        assertEquals(List.of(Common.getStr("Main.Menu.File"), Common.getStr("Main.Menu.View"),
                Common.getStr("Edit.Title"), Common.getStr("Main.Menu.Help")), menus);
        JMenu file = bar.getMenu(0);
        List<String> fileItems = new ArrayList<>();
        for (int i = 0; i < file.getItemCount(); i++)
            fileItems.add(file.getItem(i).getText());
        assertEquals(List.of(Common.getStr("Main.Menu.File.ChangeOwnPassword"), Common.getStr("Main.Menu.File.Settings"),
                Common.getStr("Main.Menu.File.ModManager"), Common.getStr("Main.Menu.File.Exit")), fileItems);
    }

    /** Fails with the message of an error (or other) dialog that is open, if there is one. */
    private static void failOnErrorDialog() {
        // getWindows also lists hidden windows, so only showing dialogs count.
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog d && d.isShowing()) {
                JOptionPane pane = find(d, JOptionPane.class);
                // Any showing dialog fails the test, not only an error dialog. One without a
                // JOptionPane gives just its title.
                fail("dialog \"" + d.getTitle() + "\" during the start: " + (pane == null ? "" : pane.getMessage()));
            }
        }
    }
}
