/*
 * Keeps one JMF Player for the default webcam locator in a static field shared by all callers.
 * get() hands out the instance only when the global WEBCAM_PLAYER setting names SINGLETON mode; it
 * creates the player on first use and, on later calls, rebuilds it when isConnected() fails.
 * isExist() reports whether the last creation or connection check succeeded, and debug logging
 * depends on a flag read once at class load.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;

import java.io.IOException;

import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.control.BitRateControl;

public class WebcamSingleton {
    
    private static WebcamSingleton singleInstance = null;
    /**
     * True after a successful construction, false after an IOException during creation or any
     * failed isConnected() check.
     */
    private static boolean isExist = false;
    
    /**
     * Static, so getPlayer and setPlayer on any instance read and write the same player.
     */
    private static Player player = null;


    private static boolean isDebugMode = Configuration.get().getValueBoolean("DebugWebcamMode");
    /**
     * Throws when no locator is found; only an IOException resets player and isExist before
     * rethrowing, while other exceptions pass through with the fields as they were.
     */
    private WebcamSingleton() throws Exception {
  
        try {
            if (isDebugMode) {
                Common.log("WebcamSingleton() MediaLocatorManager.get().getDefaultWebcamLocator()");
            }
            MediaLocator ml = MediaLocatorManager.get().getDefaultWebcamLocator();
            // A missing locator raises a plain Exception, which the IOException catch below does
            // not intercept, so get() receives it.
            if (ml == null) {
                if (isDebugMode) {
                    Common.log("WebcamSingleton() MediaLocatorManager.get().getDefaultWebcamLocator() null");
                }
                throw new Exception("Failed to got default webcam media locator");
            }
            if (isDebugMode) {
                Common.log("WebcamSingleton() MediaLocatorManager.get().getDefaultWebcamLocator() success");
            }
            // Create a Player to handle the media specified in the MediaLocator.
            if (isDebugMode) {
                Common.log("xPlayer = javax.media.Manager.createPlayer(ml)");
            }
            player = Manager.createPlayer(ml);
            if (isDebugMode) {
                Common.log("xPlayer = javax.media.Manager.createPlayer(ml) success");
            }

            if (isDebugMode) {
                Common.log(">>Playeer created");
            }
            isExist = true;
        }
        catch (IOException x) {
            if (isDebugMode) {
                Common.logException(x);
            }
            player = null;
            isExist = false;
            throw x;
        }
    }

    public static boolean isExist() {
        return isExist;
    }
    
    /**
     * Synchronized so concurrent callers cannot build two players.
     */
    public static synchronized WebcamSingleton get() {
        String sPlayerMode = Globals.get().getString("WEBCAM_PLAYER");
        // valueOf needs the exact constant name; an unknown string or a null throws here, outside
        // the try blocks.
        LiveVideoPanel.WebcamCaptureMode playerMode = LiveVideoPanel.WebcamCaptureMode.valueOf(sPlayerMode);
        
        if (playerMode != LiveVideoPanel.WebcamCaptureMode.SINGLETON) {
            return null;
        }
        
        
        // A failed first creation is only logged in debug mode, so null is returned and the next
        // call tries again.
        if (singleInstance == null) {
            try {
                singleInstance = new WebcamSingleton();
            }
            catch (Exception x) {
                if (isDebugMode) {
                    Common.logException(x);
                }
            }
        }
        else {
            try {
                // A lost connection closes and clears the old player before rebuilding; if the
                // rebuild throws, the old instance is returned with a null player.
                if (!singleInstance.isConnected()) {
                    if (singleInstance.getPlayer() != null) {
                        singleInstance.getPlayer().close();
                    }
                    singleInstance.setPlayer(null);
                    singleInstance = new WebcamSingleton();
                }
            }
            catch (Exception x) {
                if (isDebugMode) {
                    Common.logException(x);
                }
            }
        }    
        return singleInstance;
    }
    
    public Player getPlayer() {
        return WebcamSingleton.player;
    }
    public void setPlayer(Player plr) {
        WebcamSingleton.player = plr;
    }
    

    /**
     * Delegates teardown to LiveVideoPanel.xInst, and only when a player exists.
     */
    public synchronized void closePlayer() {
        if (player != null) {
            LiveVideoPanel.xInst.destroyPlayer();
        }
    }

    

    /**
     * Treats the camera as connected only when the player exposes a BitRateControl reporting at
     * least 8192 (1024*8); for example 4096 counts as disconnected, and every false result also
     * clears isExist.
     */
    public boolean isConnected() {
        if (isDebugMode) {
            System.out.println(">>" + WebcamSingleton.player);
        }
        if (WebcamSingleton.player == null) {
            isExist = false;
            return false;
        }
        
        int bitRate = 0;
        try {
            BitRateControl ctrl = (BitRateControl)WebcamSingleton.player.getControl("javax.media.control.BitRateControl");
            if (isDebugMode) {
                System.out.println(">>ctrl: " + ctrl);
            }
            if (ctrl == null) {
                isExist = false;
                return false;
            }
            bitRate = ctrl.getBitRate();
            if (isDebugMode) {
                System.out.println(">> curBitRate:" + bitRate);
            }
            if (bitRate < 1024*8) {
                isExist = false;
                return false;
            }

            return true;
        } catch (Exception x) {
            if (isDebugMode) {
                Common.logException(x);
            }
            isExist = false;
            return false;
        }
            
    }
    
}
