/*
 * Keeps a registry of device event listeners, each with an access-point mask and an optional
 * employee set. It sends the union of all these filters to the server whenever the registry
 * changes or the connection comes up. Incoming asynchronous device event messages are decoded on
 * the Swing event thread and passed to the onLog, onOprBegin, onOprEnd or onAlarmLog dispatchers.
 * Each dispatcher copies the matching listeners under the registry lock and calls them after
 * releasing it. The server async and connection-state listeners are registered when get() first
 * creates the instance.
 */
package com.zennenia.tc.devevent;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerProtocol;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

/***
 * Singleton class that:
 * 1) Subscribes to Server asynchronous DEV_EV messages,
 * 2) Dispatches incoming messages to all listeners subscribed, regarding current filter,
 * 3) Allows listeners to subscribed, unsubscribe or modify subscription anytime,
 * 4) Communicates filter mask to Server to receive only wanted events from dev connector.
 */

public class DevEventManager implements ServerAsyncListener, ServerConnectionStateListener {

    /**
     * Created lazily by get(), which calls init() right after construction to register with the
     * server.
     */
    private static DevEventManager instance = null;

    /**
     * One registry entry; subscribe and unsubscribe match the listener by identity (==), not
     * equals.
     */
    private class ListenerInfo {
        public ApMask apMask;
        public Set<Integer> empSet;
        public DevEventListener listener;
        /**
         * True means the event is wanted: the AP is set in the mask or the employee is in the set.
         * With both null, a listener receives no log or operation events. Example: mask holding AP
         * 2 and set {10}; an event for AP 5, employee 10 matches through the set.
         */
        public boolean isFiltered(int iAP, int iEmp) {
            return isFilteredAp(iAP) || isFilteredEmp(iEmp);
        }
        public boolean isFilteredAp(int iAP) {
            return apMask != null && apMask.get(iAP);
        }
        public boolean isFilteredEmp(int iEmp) {
            return empSet != null && empSet.contains(iEmp);
        }
    }
    /**
     * Every access in this class synchronizes on this Vector, so iteration and modification never
     * interleave across threads.
     */
    private final Vector<ListenerInfo> listeners = new Vector<>();

    private DevEventManager() {
    }

    private void init() {
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_DEVEVENT3, this);
        Server.get().addConnectionStateListener(this);
    }

    public static DevEventManager get() {
        if (instance == null) {
            instance = new DevEventManager();
            instance.init();
        }
        return instance;
    }

    public void subscribe(DevEventListener listener, ApMask apMask, Set<Integer> empSet) {
        // The mask is cloned so later changes by the caller do not alter the filter; the employee
        // set is stored as passed.
        if (apMask != null)
            apMask = apMask.clone();
        synchronized (listeners) {
            boolean bFirst = true;
            for (ListenerInfo subscriber : listeners) {
                // A listener that is already registered has its matching entries updated instead
                // of being added again, so a repeated subscribe replaces its filter.
                if (subscriber.listener == listener) {
                    subscriber.apMask = apMask;
                    subscriber.empSet = empSet;
                    bFirst = false;
                }
            }

            if (bFirst) {
                ListenerInfo subscriber = new ListenerInfo();
                subscriber.apMask = apMask;
                subscriber.empSet = empSet;
                subscriber.listener = listener;
                listeners.add(subscriber);
            }
        }

        // Called outside the lock; it does nothing while disconnected, and
        // onConnectionStateChanged resends once the connection is up.
        sendMaskToServer();
    }

    public void subscribe(DevEventListener listener, ApMask apMask) {
        subscribe(listener, apMask, null);
    }

    public void unsubscribe(DevEventListener listener) {
        synchronized (listeners) {
            // Walks backwards so that removing an index does not skip the entry that shifts into
            // it; every entry for the listener is removed.
            for (int i = listeners.size() - 1; i >= 0; --i) {
                if (listeners.get(i).listener == listener) {
                    listeners.remove(i);
                }
            }
        }

        sendMaskToServer();
    }

    private void onLog(Date dateTime, int ap, int emp, byte[] data, String devUid) {
        // Make the subscriber array, to minimize sync time
        int listenersToNotifyCount = 0;
        DevEventListener[] aListenersToNotify;
        synchronized (listeners) {
            // Sized to the whole registry because the number of matches is not known beforehand;
            // only the first listenersToNotifyCount slots are filled.
            aListenersToNotify = new DevEventListener[listeners.size()];
            for (ListenerInfo xSubscriber : listeners) {
                if (xSubscriber.isFiltered(ap, emp)) {
                    aListenersToNotify[listenersToNotifyCount++] = xSubscriber.listener;
                }
            }
        }
        // Callbacks run on the snapshot after the lock is released. A callback that subscribes or
        // unsubscribes therefore does not modify the Vector while it is being iterated, and the
        // lock is not held during listener work.
        for (int i = 0; i < listenersToNotifyCount; ++i) {
            aListenersToNotify[i].onLog(dateTime, ap, emp, data, devUid);
        }
    }

    private void onOprBegin(Date dateTime, int ap, int emp, LogEventDispatcher.Direction2 dir, boolean isGranted) {
        // Make the subscriber array, to minimize sync time
        int listenersToNotifyCount = 0;
        DevEventListener[] aListenersToNotify;
        synchronized (listeners) {
            aListenersToNotify = new DevEventListener[listeners.size()];
            for (ListenerInfo subscriber : listeners) {
                if (subscriber.isFiltered(ap, emp)) {
                    aListenersToNotify[listenersToNotifyCount++] = subscriber.listener;
                }
            }
        }
        for (int i = 0; i < listenersToNotifyCount; ++i) {
            aListenersToNotify[i].onOprBegin(dateTime, ap, emp, dir, isGranted);
        }
    }

    private void onOprEnd(Date dateTime, int ap, int emp, LogEventDispatcher.Direction2 dir) {
        // Make the subscriber array, to minimize sync time
        int listenersToNotifyCount = 0;
        DevEventListener[] aListenersToNotify;
        synchronized (listeners) {
            aListenersToNotify = new DevEventListener[listeners.size()];
            for (ListenerInfo subscriber : listeners) {
                if (subscriber.isFiltered(ap, emp)) {
                    aListenersToNotify[listenersToNotifyCount++] = subscriber.listener;
                }
            }
        }
        for (int i = 0; i < listenersToNotifyCount; ++i) {
            aListenersToNotify[i].onOprEnd(dateTime, ap, emp, dir);
        }
    }

    private void onAlarmLog(Date dateTime, int ap, int emp, int lineID, int oldValue, int newValue) {
        int iListenersToNotifyCount = 0;
        DevEventListener[] aListenersToNotify;

        synchronized (listeners) {
            aListenersToNotify = new DevEventListener[listeners.size()];
            for (ListenerInfo subscriber : listeners) {
                // Alarm events are filtered by access point only, so a subscriber with only an
                // employee set never receives them.
                if (subscriber.isFilteredAp(ap)) {
                    aListenersToNotify[iListenersToNotifyCount++] = subscriber.listener;
                }
            }
        }
        for (int i = 0; i < iListenersToNotifyCount; ++i) {
            aListenersToNotify[i].onAlarmLog(dateTime, ap, emp, lineID, oldValue, newValue);
        }
    }

    @Override
    public void onAsyncReceived(final Message message) {
        // Decoding and dispatch are posted to the Swing event thread, so every listener callback
        // runs there, in the order the messages arrived.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // Common header: type byte, timestamp, AP, employee, then a length that sizes
                    // or signals the type-specific fields that follow.
                    int iType = message.extractByte();
                    Date logDateTime = message.extractDatetime();
                    int ap = message.extractInt();
                    int emp = message.extractInt();
                    int length = message.extractInt();
                    if (iType == 0) {
                        // Type 0 is a raw record of length bytes, optionally followed by a device
                        // UID string; when it is absent the UID keeps its initial value.
                        byte[] logData = message.extractBin(length);
                        String devUid = "";
                        try {
                            String data = message.extractStr();
                            devUid = data;
                        } catch (Message.EndOfBufferException e) {
                            // The trailing string may or may not exist. (So do not complain).
                        }
                        DevEventManager.this.onLog(logDateTime, ap, emp, logData, devUid);
                    }
                    else if (iType == 1) {
                        boolean requestIsGranted = message.extractInt() != 0;
                        LogEventDispatcher.Direction2 dirCode = LogEventDispatcher.Direction2.N;
                        // Type 1 always carries the granted flag; a direction int follows only
                        // when length is at least 8 (two ints), otherwise the direction stays N.
                        if (length >= 8 ) {
                            dirCode = LogEventDispatcher.Direction2.getByCode(message.extractInt());
                        }
                        DevEventManager.this.onOprBegin(logDateTime, ap, emp, dirCode, requestIsGranted);
                    }
                    else if (iType == 2) {
                        LogEventDispatcher.Direction2 dirCode = LogEventDispatcher.Direction2.N;
                        // Type 2 carries only the optional direction, which is present when length
                        // is at least 4 bytes.
                        if (length >= 4) {
                            dirCode = LogEventDispatcher.Direction2.getByCode(message.extractInt());
                        }
                        DevEventManager.this.onOprEnd(logDateTime, ap, emp, dirCode);
                    }
                    else if (iType == 3) {
                        // Types 3 and 4 both report an alarm line change; type 3 encodes the old
                        // and new states as single bytes, type 4 as ints.
                        int lineID = message.extractInt();
                        int oldValue = message.extractByte();
                        int newValue = message.extractByte();
                        DevEventManager.this.onAlarmLog(logDateTime, ap, emp, lineID, oldValue, newValue);
                    }
                    else if (iType == 4) {
                        int lineID = message.extractInt();
                        int oldValue = message.extractInt();
                        int newValue = message.extractInt();
                        DevEventManager.this.onAlarmLog(logDateTime, ap, emp, lineID, oldValue, newValue);
                    }
                }
                catch (Exception xE) {
                    // Any decoding failure, including a too-short buffer, is printed and the
                    // message is dropped; types other than 0 to 4 are ignored silently.
                    xE.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onConnectionStateChanged() {
        // Resends the combined filter each time a connected state is reported, so the server has
        // it again after any reconnect.
        if (Server.get().isConnected()) {
            sendMaskToServer();
        }
    }

    /**
     * Sends one union of all subscribers' filters, and per-listener filtering is then done locally
     * by the dispatchers. Example: A has APs {1,3} and employees {7}, B has APs {3,5} and no set;
     * the server gets APs {1,3,5} and employees {7}.
     */
    private void sendMaskToServer() {
        if (!Server.get().isConnected()) {
            return;
        }

        ApMask apMask = new ApMask();
        Set<Integer> setEmp = new HashSet<>();

        synchronized (listeners) {
            for (ListenerInfo subscriber : listeners) {
                if (subscriber.apMask != null) {
                    apMask.orWith(subscriber.apMask);
                }
                if (subscriber.empSet != null) {
                    setEmp.addAll(subscriber.empSet);
                }
            }
        }

        // Layout: async header, mask, an int 0, each employee id, then -1; the 64 KiB buffer
        // limits how many employee ids fit.
        Message message = new Message(64 * 1024);
        try {
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETDEVEVENTMASKGROUP);
            apMask.write(message);
            message.putInt(0);
            for (Integer emp : setEmp) {
                message.putInt(emp);
            }
            message.putInt(-1);  // Termination code
        }
        catch (Message.EndOfBufferException xE) {
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), "EndOfBufferException during SetDevMaskGroup req construction!");
        }

        Server.get().sendAsync(message);
    }
}
