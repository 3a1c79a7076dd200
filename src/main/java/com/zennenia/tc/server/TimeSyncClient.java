/*
 * Keeps the local clock in line with server time that arrives as async messages. The first get()
 * decides whether syncing is active (the SynchronizeTime setting is on and the server is not
 * local) and subscribes to the current-time code. Each message carries seven ints that form a
 * date. If that date differs from the local clock by at least a second, then on Windows the system
 * time is set and time-sync listeners are notified. If setting the time fails, the feature is
 * switched off, the subscription is removed and listeners are told the state changed. On other
 * operating systems nothing is changed.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.platform.win32.NativeWin32Exception;
import com.zennenia.tc.platform.win32.WinTools;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;

public class TimeSyncClient implements ServerAsyncListener {
    private static TimeSyncClient instance = null;
    private LinkedList<TimeSyncListener> timeSyncListeners = new LinkedList<TimeSyncListener>();
    /**
     * Recomputed by updateActiveStatus and cleared for the session when setting the time fails.
     */
    private boolean active = false;

    private TimeSyncClient() {
    };

    private void init() {
        updateActiveStatus();
        // 34: async code carrying the server time
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_CURRENTTIME, this);
    }

    public static TimeSyncClient get() {
        if (instance == null) {
            instance = new TimeSyncClient();
            instance.init();
        }
        return instance;
    }

    @Override
    public void onAsyncReceived(Message message) {
        // While inactive, messages are ignored but the subscription stays in place.
        if (!active) {
            return;
        }

        final int iYear;
        final int iMonth;
        final int iDay;
        final int iHour;
        final int iMinute;
        final int iSecond;
        final int iMilli;

        // Any failure while reading the seven fields, such as a short message, drops the update.
        try {
            iYear = message.extractInt();
            iMonth = message.extractInt();
            iDay = message.extractInt();
            iHour = message.extractInt();
            iMinute = message.extractInt();
            iSecond = message.extractInt();
            iMilli = message.extractInt();
        } catch (Exception xE) {
            return;
        }

        GregorianCalendar xCal = Common.createCalendar();
        xCal.set(GregorianCalendar.YEAR, iYear);
        // Calendar months are zero-based, so the server's month 1 to 12 is shifted down by one.
        xCal.set(GregorianCalendar.MONTH, iMonth - 1);
        xCal.set(GregorianCalendar.DAY_OF_MONTH, iDay);
        xCal.set(GregorianCalendar.HOUR_OF_DAY, iHour);
        xCal.set(GregorianCalendar.MINUTE, iMinute);
        xCal.set(GregorianCalendar.SECOND, iSecond);
        xCal.set(GregorianCalendar.MILLISECOND, iMilli);

        Date xDate = xCal.getTime();
        long lTimeDiff = xDate.getTime() - new Date().getTime();

        // Example: server 12:00:00.400 against local 12:00:01.200 gives -800 ms, which is left
        // alone, while a -1500 ms difference resets the clock.
        if (lTimeDiff >= 1000 || lTimeDiff <= -1000) {
            boolean bResult = true;

            switch (Common.getOsType()) {
            case WINDOWS:
                try {
                    WinTools.setSystemTime(xDate);
                } catch (NativeWin32Exception xE) {
                    bResult = false;
                    // Leaving the switch here skips the success log and the listener notification
                    // and goes on to the failure handling.
                    break;
                }
                Common.log("System time successfully synchronized with the server");
                for (final Iterator<TimeSyncListener> xIter = timeSyncListeners.iterator(); xIter.hasNext();) {
                    TimeSyncListener xListener = xIter.next();
                    xListener.onTimeSync();
                }
                break;

            default:
                break;
            }

            if (!bResult) {
                Common.log("Failed to synchronize time with server. Switching this feature off for current session.");
                active = false;
                Server.get().delAsyncListener(ServerProtocol.GATE_ASYNC_CURRENTTIME, this);
                for (final Iterator<TimeSyncListener> xIter = timeSyncListeners.iterator(); xIter.hasNext();) {
                    TimeSyncListener xListener = xIter.next();
                    xListener.onTimeSyncStateChanged();
                }
            }
        }
    }

    public void addTimeSyncListener(TimeSyncListener xListener) {
        timeSyncListeners.add(xListener);
    }

    /**
     * Waits for the process to finish and returns its exit code. Any exception returns -1, which
     * cannot be told apart from a process that exits with -1.
     */
    private int execCmd(String sCmd) {
        try {
            Process xProc = Runtime.getRuntime().exec(sCmd);
            xProc.waitFor();
            return xProc.exitValue();
        } catch (final Exception xE) {
            return -1;
        }
    }

    /**
     * With the setting off, syncing is inactive regardless of the server. Otherwise it is active
     * only when the server is not local.
     */
    public void updateActiveStatus() {
        if (!Configuration.get().getValueBoolean("SynchronizeTime")) {
            active = false;
            return;
        }
        boolean bLocaServer = ServerHelper.isServerLocal();
        active = !bLocaServer;
    }

    public boolean isActive() {
        return active;
    }
}
