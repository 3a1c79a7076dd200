/*
 * Static Windows helpers, most of them native. Two registry values under one uninstall key locate
 * the install folder and the Java home; getHwnd combines them to find jawt.dll and passes it to
 * native code to get a component's window handle, which the native file dialog overload also uses.
 * The remaining helpers set the system time from a Date, read the Windows version from the output
 * of the ver command, and expose further native queries.
 */
package com.zennenia.tc.platform.win32;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import com.zennenia.tc.Common;

import java.awt.Component;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WinTools {

    public static native int getHwndImpl(Component window, String jawtDllPath);

    /**
     * Only a REG_SZ InstallLocation value is accepted; a missing key, a missing value, another
     * value type or a lookup error all end in a NativeWin32Exception with a localized message.
     */
    public static String getInstallationPath() throws NativeWin32Exception {
        RegistryKey xRegistryKey = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE,
                "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\ACS Sphinx");
        String installPath = null;
        try {
            if (xRegistryKey.exists()) {
                RegistryValue xRegistryValue = xRegistryKey.getValue("InstallLocation");
                if (xRegistryValue.getType() == ValueType.REG_SZ) {
                    installPath = xRegistryValue.getData().toString();
                }
            }
        } catch (Exception xE) {
            Common.log("error while getting installation path " + xE.getMessage());
        }
        if (installPath == null) {
            Common.log("installPath==null");
            throw new NativeWin32Exception(Common.getStr("Platform.Win32.NativeTools.NullInstallPath"));
        }
        return installPath;
    }

    public static int getHwnd(Component window) throws NativeWin32Exception {
        // The install path is looked up first, so this method fails whenever InstallLocation is
        // missing, even if JavaHome alone would be enough.
        String installPath = getInstallationPath();
        RegistryKey xRegistryKey = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE,
                "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\ACS Sphinx");
        String jrePath = null;
        try {
            if (xRegistryKey.exists()) {
                RegistryValue xRegistryValue = xRegistryKey.getValue("JavaHome");
                if (xRegistryValue.getType() == ValueType.REG_SZ) {
                    jrePath = xRegistryValue.getData().toString();
                }
            }
        } catch (Exception e) {
        } // ignore exception

        // Any lookup error above leaves jrePath null and is reported here as a missing JRE path.
        if (jrePath == null) {
            Common.log("jrePath==null");
            throw new NativeWin32Exception(Common.getStr("Platform.Win32.NativeTools.NullJREPath"));
        }

        String jawtDllFullPath;
        // A JavaHome of exactly "jre" means the bundled JRE under the install folder's gui\jre;
        // any other value is used as the JRE root, so "D:\jdk" gives D:\jdk\bin\jawt.dll.
        if (jrePath.equals("jre")) {
            jawtDllFullPath = installPath + "\\gui\\jre\\bin\\jawt.dll";
        } else {
            jawtDllFullPath = jrePath + "\\bin\\jawt.dll";
        }
        if (new File(jawtDllFullPath).exists()) {
            int getHwndImplResult = getHwndImpl(window, jawtDllFullPath);
            // A 0 handle from native code is treated as a failure and raised as an exception
            // rather than returned.
            if (getHwndImplResult == 0) {
                Common.log("getHwndImpl returns 0. jawtDllFullPath = " + jawtDllFullPath);
                throw new NativeWin32Exception("getHwndImpl returns 0");
            }
            return getHwndImplResult;
        } else {
            Common.log("jrePath: " + jrePath + ", jawtDllFullPath: " + jawtDllFullPath + ", installPath: " + installPath);
            throw new NativeWin32Exception(Common.getStr("Platform.Win32.NativeTools.JawtNotFound"));
        }
    }

    public native static String showNativeOpenImageDialog(int parent, String folder);

    public static String showNativeOpenImageDialog(Window parent, String folder) throws NativeWin32Exception {
        // Converts the AWT window to a native handle first, so the same registry and jawt.dll
        // failures can be thrown from here.
        return showNativeOpenImageDialog(getHwnd(parent), folder);
    }

    public static native int GetIDOfAutomationName(int parent, String automationName);

    public static native int getMaxThreadStackSize();

    public static void setSystemTime(Date value) throws NativeWin32Exception {
        // The calendar uses the default time zone, so the parts passed on are local time;
        // Calendar.MONTH is zero-based, so January is passed as 0.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(value);
        int result = setSystemTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
        // A native result of -1 is reported as an incorrect time.
        if (result == -1) {
            throw new NativeWin32Exception("setSystemTime incorrect time");
        }
    }

    public static native int setSystemTime(int year, int month, int day, int hour, int minute, int second, int milliseconds);

    public static native void setDebugLogFile(String value);

    public static native void logProcessStat();

    public static native String getADDomain();

    public static native String getADUserName();

    public static native boolean checkSingleInstance(String instanceName);
    
    public static String getWindowsVersion() {
        try {
            // Runs cmd.exe /C ver and scans its standard output line by line.
            ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/C", "ver");
            java.lang.Process proc = pb.start();
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            String s;
            String pattern = "([0-9.]+)";
            Pattern r = Pattern.compile(pattern);
            // Returns the first run of digits and dots found on any line: a line "abc [x 1.2.3]"
            // yields "1.2.3". Lines without a match are skipped.
            while ((s = stdInput.readLine()) != null) {
                Matcher m = r.matcher(s);
                if (m.find()) {
                    return m.group(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when no line matches or starting and reading the process fails.
        return null;
    }
    
}
