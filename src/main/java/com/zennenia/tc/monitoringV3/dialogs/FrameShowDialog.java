/*
 * Flashes a borderless, always-on-top, light-blue window over the screen area of a MonFrame so the
 * user can see where it lies, then closes it after two seconds. The constructor fixes the look.
 * execute sizes the window, starts a timer thread that disposes it, and shows it without blocking,
 * since the dialog is non-modal.
 */
package com.zennenia.tc.monitoringV3.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.monitoringV3.sqlobjects.MonFrame;
import com.zennenia.tc.platform.win32.DisplayMonitors;
import com.zennenia.tc.platform.win32.NativeWin32Exception;

import java.awt.Color;

import javax.swing.JDialog;
import javax.swing.JRootPane;

public class FrameShowDialog extends JDialog
{
    private static final int sleepTimeout = 2000;
    private static final Color backgroundColor = new Color(180, 180, 255);
    
    Thread haltThread;
    
    public FrameShowDialog(JDialog xOwner)
    {
        super(xOwner, false);
        setResizable(false);
        setAlwaysOnTop(true);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        getContentPane().setBackground(backgroundColor);
    }
    
    public void execute(MonFrame frame)
    {
        // A main frame covers the whole main monitor; if the monitor lookup fails, the error is
        // logged and shown to the user and nothing is displayed.
        if (frame.isMainFrame())
        {
            try
            {
                setBounds(DisplayMonitors.get().getMainMonitor().getRect());
            } catch (NativeWin32Exception xE)
            {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("MonitoringV3.AddEditFrameDialog.MonitorsNotFoundError"));
                return;
            }
        } else
            setBounds(frame.getBorders());
        
        haltThread = new Thread() {
            @Override public void run() {
                try {
                    sleep(sleepTimeout);
                }
                catch (InterruptedException xE)
                {
                    Common.logException(xE);
                }
                finally 
                {
                    // Runs even when the sleep is interrupted, so the window still closes.
                    dispose();
                }
            }
        };
        
        haltThread.start();
        
        setVisible(true);
    }
}
