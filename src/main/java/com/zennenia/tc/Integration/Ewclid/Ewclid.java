/*
 * Launches the Ewclid client programs installed on the local Windows machine: playArchive starts
 * the archive player for a 30-second window of one camera, and playLive starts the monitor with a
 * template. Both read the install folder from the PrevInstallPath string value under the
 * HKEY_LOCAL_MACHINE Ewclid-AV key, and show an error dialog and return when it can't be found.
 * The single shared instance comes from get(), which also loads the debug flag from configuration.
 * The time helpers turn a Date into the player's text format or a Windows FILETIME count.
 */
package com.zennenia.tc.Integration.Ewclid;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.OsType;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;

public class Ewclid {

    private static Ewclid instance = null;
    /**
     * Starts as true, so logging is on until the first get() call replaces it with the EwclidDebug
     * configuration value.
     */
    private static boolean DEBUG_MODE = true;
    
    /**
     * Private constructor
     */
    private Ewclid() {
    }
    
    private void init() {
        DEBUG_MODE = Configuration.get().getValueBoolean("EwclidDebug");
    }
    
    /**
     * Return the singleton instance
     */
    public static Ewclid get() {
        // The instance is created on the first call, and init() runs once, right after
        // construction.
        if (instance == null) {
            instance = new Ewclid();
            instance.init();
        }
        return instance;
    }
    
    public void playArchive(String cameraUncName, Date time) {
        if (DEBUG_MODE)
            Common.log("Ewclid: playArchive(). cameraUncName=[" + cameraUncName + "], time=[" + time + "]");
        String sInstallPath = null;
        
        // On any other OS type the registry is not read, so the path stays null and the method
        // ends at the error dialog below.
        if (Common.getOsType() == OsType.WINDOWS) {
            RegistryKey xRegistryKey = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\ComCom\\Ewclid-AV");
            try {
                if ((xRegistryKey.exists()) && (xRegistryKey.hasValue("PrevInstallPath"))) {
                    RegistryValue xRegistryValue = xRegistryKey.getValue("PrevInstallPath");
                    // Only a plain string value is accepted; a value of any other type leaves the
                    // path null.
                    if (xRegistryValue.getType() == ValueType.REG_SZ) {
                        sInstallPath = xRegistryValue.getData().toString();
                    }
                }
            } catch (Exception xE) {
                // A registry failure is only logged; the null path then leads to the same error
                // dialog as a missing value.
                Common.logException(xE);
            }
        }
        
        if (sInstallPath == null) {
            if (DEBUG_MODE) Common.log("Ewclid: failed to read installation path from the registry");
            Common.error(MainWindow.get(), Common.getStr("Ewclid.CannotGetEwclidPath"));
            return;
        }
        
        if (DEBUG_MODE) Common.log("Ewclid: root path is [" + sInstallPath + "]");
        
        String exeName = sInstallPath + "\\Client\\EwclidArchivePlayer.exe";
        
        Calendar xCal = Common.createCalendar();
        xCal.setTime(time);
        // The playback window ends 30 seconds after the start, e.g. a start of 16:21:17 gives an
        // /ES: time of 16:21:47.
        xCal.add(Calendar.SECOND, 30);
        Date time2 = xCal.getTime();
        
        ProcessBuilder pb = new ProcessBuilder(exeName, 
                "/U:" + cameraUncName, 
                "/BS:" + getEwclidDatetimeStr(time), 
                "/ES:" + getEwclidDatetimeStr(time2), 
                "/P",
                "/T:sequential",
                "/S:1"
                );
        
        // The working directory is the install root, not the Client folder that holds the exe.
        pb.directory(new File(sInstallPath));
        
        if (DEBUG_MODE) Common.log("Ewclid: Going to execute [" + exeName + " /U:" + cameraUncName + 
                " /BS:" + getEwclidDatetimeStr(time) + 
                " /ES:" + getEwclidDatetimeStr(time2) + 
                " /P /T:sequential /S:1" + 
                "]");
        
        try {
            // The process is started and left running; its exit is not waited for.
            pb.start();
            if (DEBUG_MODE) Common.log("Ewclid: the process has been started");
        } catch (Exception xE) {
            if (DEBUG_MODE) Common.log("Ewclid: failed to start the process, error: " + xE);
            Common.error(MainWindow.get(), Common.getStr("Ewclid.CannotStartArchivePlayer"));
        }
    }
    
    /**
     * Repeats the registry lookup of playArchive, then starts the monitor with the template number
     * passed unchanged after /T:.
     */
    public void playLive(String templateNumber) {
        String sInstallPath = null;
        
        if (Common.getOsType() == OsType.WINDOWS) {
            RegistryKey xRegistryKey = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\ComCom\\Ewclid-AV");
            try {
                if ((xRegistryKey.exists()) && (xRegistryKey.hasValue("PrevInstallPath"))) {
                    RegistryValue xRegistryValue = xRegistryKey.getValue("PrevInstallPath");
                    if (xRegistryValue.getType() == ValueType.REG_SZ) {
                        sInstallPath = xRegistryValue.getData().toString();
                    }
                }
            } catch (Exception xE) {
                Common.logException(xE);
            }
        }
        
        if (sInstallPath == null) {
            if (DEBUG_MODE) Common.log("Ewclid: failed to read installation path from the registry");
            Common.error(MainWindow.get(), Common.getStr("Ewclid.CannotGetEwclidPath"));
            return;
        }
        
        if (DEBUG_MODE) Common.log("Ewclid: root path is [" + sInstallPath + "]");
        
        String exeName = sInstallPath + "\\Client\\EwclidMonitor.exe";
        
        ProcessBuilder pb = new ProcessBuilder(exeName, 
                "/T:" + templateNumber
                );
        
        pb.directory(new File(sInstallPath));
        
        if (DEBUG_MODE) Common.log("Ewclid: Going to execute [" + exeName + " /T:" + templateNumber + "]");
        
        try {
            pb.start();
            if (DEBUG_MODE) Common.log("Ewclid: the process has been started");
        } catch (Exception xE) {
            if (DEBUG_MODE) Common.log("Ewclid: failed to start the process, error: " + xE);
            Common.error(MainWindow.get(), Common.getStr("Ewclid.CannotStartMonitor"));
        }
    }
    
    public static long filetime(Date time) { // milliseconds since 1601-01-01, multiplied by 10,000

        // 369*365+89 = 134774 days; times 86400000 gives 11644473600000 ms, and the final times
        // 10000 turns milliseconds into 100-nanosecond units, so a Date at epoch 0 gives
        // 116444736000000000. The long cast makes the multiplication 64-bit, because 134774 times
        // 86400000 overflows an int.
        return (time.getTime() + (369 * 365 + 89) * (long)86400000) * 10000;

    }
    
    // day, month etc. in format like: 21.04.2018-16:21:17
    public String getEwclidDatetimeStr(Date time) {
        Calendar xCal = Common.createCalendar();
        xCal.setTime(time);
        
        int year = xCal.get(Calendar.YEAR);
        // Calendar months count from 0, so the +1 gives 1 to 12.
        int month = xCal.get(Calendar.MONTH) + 1;
        int day = xCal.get(Calendar.DAY_OF_MONTH);
        int hour = xCal.get(Calendar.HOUR_OF_DAY);
        int minute = xCal.get(Calendar.MINUTE);
        int second = xCal.get(Calendar.SECOND);
        
        new Formatter();
        // Day comes first, then month and four-digit year; e.g. day 5, month 4, year 2018 at
        // 09:03:07 gives 05.04.2018-09:03:07.
        return String.format("%02d.%02d.%04d-%02d:%02d:%02d", day, month, year, hour, minute, second);
    }

}
