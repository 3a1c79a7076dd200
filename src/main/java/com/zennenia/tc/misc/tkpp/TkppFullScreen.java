/*
 * Opens up to two full-screen windows, of kinds A and B, each only when that kind reports itself
 * active. They are built and shown on the Swing event thread while the caller waits for that to
 * finish. If either window was created, the calling thread then sleeps forever. Any exception is
 * logged and printed.
 */
package com.zennenia.tc.misc.tkpp;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;

import javax.swing.SwingUtilities;

public class TkppFullScreen {
    
    public static boolean isFuncEnabled() {
        // Only a positive setting enables the function; zero or negative disables it.
        if(Globals.get().getInt("MISC_TKPP_ENABLED") > 0) {
            return true; }
        return false;
    }
    
    static TkppFullScreenWindow windowA = null;
    static TkppFullScreenWindow windowB = null;
    
    /**
     * Written on the event thread and read afterwards by the caller, which sees it once
     * invokeAndWait returns.
     */
    static boolean wait = false;
    public static void run() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    
                    if(TkppFullScreenWindow.isActive(TkppFullScreenWindow.Type.A)) {
                        windowA = new TkppFullScreenWindow(TkppFullScreenWindow.Type.A);
                        wait = true; }
                    
                    if(TkppFullScreenWindow.isActive(TkppFullScreenWindow.Type.B)) {
                        windowB = new TkppFullScreenWindow(TkppFullScreenWindow.Type.B);
                        wait = true; }
                    
                    if(windowA != null) { windowA.setVisible(true); windowA.toFront(); }
                    if(windowB != null) { windowB.setVisible(true); windowB.toFront(); } } });
            
            // Once any window exists, run never returns, parking its thread in one-second sleeps.
            if(wait) { while(true) { Common.sleep(1000L); } }
        }
        catch(Exception xEx) {
            Common.logException(xEx);
            xEx.printStackTrace();
        }
    }
}
