/*
 * Runs a standalone full-screen process for choosing exit reasons. run logs in automatically with
 * the given login and an empty password, and exits if that fails. It then fetches the server,
 * device event, turn state, reader and cache singletons. On the event thread it builds the main
 * window and a screen-sized, always-on-top window that holds a PtsExitReasonsTab. The calling
 * thread then sleeps forever. hackRepaint lets the tab revalidate this window after showing or
 * hiding its reason panel.
 */
package com.zennenia.tc.misc.ptsexitreasonstab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.Session;
import com.zennenia.tc.SphinxSplashScreen;
import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.login.Login;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.server.Server;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class FullScreen extends Window
{
    public FullScreen()
    {
        // A Window needs an owner frame, so a new JFrame that is never shown serves as one.
        super(new JFrame());

        setAlwaysOnTop(true);

        Dimension xScreenDim = Toolkit.getDefaultToolkit().getScreenSize();
        // The window covers the whole screen from 0,0; a 1920x1080 screen gives bounds
        // (0,0,1920,1080).
        setBounds(new Rectangle(0,0,(int)xScreenDim.getWidth(),(int)xScreenDim.getHeight()));

        PtsExitReasonsTab xPtsExitReasonsTab = new PtsExitReasonsTab();
        add(xPtsExitReasonsTab);
    }

    public static void run(String sLogin)
    {
        // Configuration and Session singletons are fetched before Login.executeAuto, in that
        // order.
        Configuration.get();
        Session.get();
        boolean bLoggedIn = Login.executeAuto(sLogin,"");
        if(!bLoggedIn){
            Common.exit(SystemExitCode.DEFAULT.getExitCode());
        }

        Server.get();
        DevEventManager.get();
        TurnStateData.get();
        DesktopReadersManager.get();
        Cache.get();

        // The main window and this window are built and shown on the event thread, as Main.main
        // builds the main window; this thread waits for them.
        try {
            SwingUtilities.invokeAndWait(() -> {
                MainWindow.get();

                instance = new FullScreen();
                SphinxSplashScreen.hideSplash();
                instance.setVisible(true);
            });
        } catch (Exception xException) {
            Common.logException(xException);
            Common.exit(SystemExitCode.DEFAULT.getExitCode());
        }

        while(true) Common.sleep(1000L);
    }

    /**
     * Set only by run's event-thread task; read by hackRepaint.
     */
    private static FullScreen instance = null;

    public static void hackRepaint()
    {
        // Until run has built the window this is null, so earlier calls do nothing.
        if(instance != null){
            instance.validate();
        }
    }

}
