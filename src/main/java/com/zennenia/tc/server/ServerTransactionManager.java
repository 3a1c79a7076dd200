/*
 * Tracks outstanding request transactions and routes each incoming message by its header:
 * asynchronous notifications fan out to the listeners registered for the message's code, and
 * replies are matched by trid to a pending transaction, which is removed and handed to its
 * listener. A background thread, started on the first get(), polls every 500 ms and removes
 * transactions whose nanoTime deadline has passed, then calls onReplyTimedout on them. A reply can
 * only be matched if its trid was registered with registerReplyListener before the reply arrives.
 * Otherwise the reply is dropped. requestTransactions and asyncListeners are each guarded by their
 * own monitor, and listeners are always called after that monitor is released.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

class ServerTransactionManager {
    /**
     * Created lazily by get(), which also starts the timeout thread.
     */
    private static ServerTransactionManager instance = null;

    /**
     * A pending request. timeoutTime is an absolute System.nanoTime() value, and 0 means the
     * request never times out.
     */
    class RequestTransaction {
        public int trid;
        public ServerReplyListener listener;
        public long sentTime;
        public long timeoutTime;
    }

    /**
     * Shared by callers of the register and deregister methods, dispatchMessage and the timeout
     * thread, so every access synchronizes on this list.
     */
    private Vector<RequestTransaction> requestTransactions = new Vector<RequestTransaction>();
    /**
     * Maps an async code to its listeners. Duplicate listeners for one code are rejected by
     * addAsyncListener.
     */
    private HashMap<Integer, Vector<ServerAsyncListener>> asyncListeners = new HashMap<Integer, Vector<ServerAsyncListener>>();

    /**
     * Starts at 1 and increases by one per allocation. After Integer.MAX_VALUE it wraps to
     * negative values.
     */
    private int currentTrid = 1;
    private Object currentTridMutex = new Object();

    private class TimeoutThread implements Runnable {
        @Override
        public void run() {
            // Exceptions from dispatchTimeouts are logged rather than thrown, and interrupts are
            // ignored, so this thread keeps polling for the life of the process.
            while (true) {
                try {
                    dispatchTimeouts();
                } catch (final Exception xE) {
                    Common.logException("During ServerTransactionManager.dispatchTimeouts(): ", xE);
                }
                try {
                    Thread.currentThread().sleep(500);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
    }

    private ServerTransactionManager() {
    }

    private void init() {
        Thread th = new Thread(new TimeoutThread());
        th.setName("#ServerTransactionManager$TimeoutThread");
        th.start();
    }

    public static ServerTransactionManager get() {
        if (instance == null) {
            instance = new ServerTransactionManager();
            instance.init();
        }
        return instance;
    }

    public int allocateTrid() {
        synchronized (currentTridMutex) {
            return currentTrid++;
        }
    }

    /**
     * The first three ints are type, trid and code. A message too short to hold all three is
     * silently dropped.
     */
    public void dispatchMessage(Message xMessage) {
        int iType = 0;
        int iTrid = 0;
        int iCode = 0;

        try {
            iType = xMessage.extractInt();
            iTrid = xMessage.extractInt();
            iCode = xMessage.extractInt();
        } catch (Message.EndOfBufferException xE) {
            return;
        }

        // type 0: asynchronous notification, type 2: reply to a request
        if (iType == ServerProtocol.MSGTYPE_ASYNC) {
            ArrayList<ServerAsyncListener> xListeners = null;
            synchronized (asyncListeners) {
                Vector<ServerAsyncListener> xCodeListeners = asyncListeners.get(iCode);
                if (xCodeListeners == null) {
                    xListeners = null;
                } else {
                    // Copies the listener list so the callbacks run outside the lock and may add
                    // or remove listeners without disturbing this loop.
                    xListeners = new ArrayList<ServerAsyncListener>(xCodeListeners);
                }
            }
            if (xListeners != null) {
                for (ServerAsyncListener xListener : xListeners) {
                    // Each listener receives its own cloneForRead() result instead of the shared
                    // message.
                    xListener.onAsyncReceived(xMessage.cloneForRead());
                }
            }
        } else if (iType == ServerProtocol.MSGTYPE_REPLY) {
            RequestTransaction xRequestTransaction = null;
            synchronized (requestTransactions) {
                // Scans the whole list. If two entries share a trid, the last one wins and only
                // that one is removed.
                for (RequestTransaction x : requestTransactions) {
                    if (x.trid == iTrid) {
                        xRequestTransaction = x;
                    }
                }
                if (xRequestTransaction != null) {
                    // Removing the entry under the lock means the timeout thread can no longer
                    // time out a request that has already been answered.
                    requestTransactions.remove(xRequestTransaction);
                }
            }
            RequestTransaction xRequestTransactionToNotify = xRequestTransaction;
            if (xRequestTransactionToNotify != null && xRequestTransactionToNotify.listener != null) {
                // call listener out of any locks
                xRequestTransactionToNotify.listener.onReplyReceived(xMessage.cloneForRead());
            }
        }
    }

    /**
     * Example: a 2000 ms request registered at nanoTime T gets deadline T + 2,000,000,000, and the
     * first poll after that instant removes it and reports the timeout.
     */
    private void dispatchTimeouts() {
        long now = System.nanoTime();
        ArrayList<RequestTransaction> xTransactionsToNotify = null;

        synchronized (requestTransactions) {
            // Iterates backwards so that removeElementAt does not shift entries that have not been
            // visited yet.
            for (int i = requestTransactions.size() - 1; i >= 0; i--) {
                long timeoutTime = requestTransactions.get(i).timeoutTime;
                if (timeoutTime != 0 && timeoutTime < now) {
                    if (xTransactionsToNotify == null) {
                        xTransactionsToNotify = new ArrayList<RequestTransaction>();
                    }
                    xTransactionsToNotify.add(requestTransactions.get(i));
                    requestTransactions.removeElementAt(i);
                }
            }
        }

        final ArrayList<RequestTransaction> xTransactionsToNotifyFinal = xTransactionsToNotify;
        if (xTransactionsToNotifyFinal != null) {
            for (RequestTransaction x : xTransactionsToNotifyFinal) {
                // Called after the lock is released, so a listener may register a new request from
                // inside the callback.
                x.listener.onReplyTimedout();
            }
        }
    }

    void addAsyncListener(int iCode, ServerAsyncListener xListener) {
        synchronized (asyncListeners) {
            Vector<ServerAsyncListener> xList = asyncListeners.get(iCode);
            if (xList == null) {
                xList = new Vector<ServerAsyncListener>();
                asyncListeners.put(iCode, xList);
            }
            if (!xList.contains(xListener)) {
                xList.add(xListener);
            }
        }
    }

    void delAsyncListener(int iCode, ServerAsyncListener xListener) {
        synchronized (asyncListeners) {
            Vector<ServerAsyncListener> xList = asyncListeners.get(iCode);
            if (xList != null) {
                // A list left empty stays in the map, so a later lookup still finds a list but
                // runs no listeners.
                xList.remove(xListener);
            }
        }
    }

    void registerReplyListener(int iTrid, ServerReplyListener xListener, int iTimeoutMs) {
        RequestTransaction x = new RequestTransaction();
        x.trid = iTrid;
        x.listener = xListener;
        // sentTime is in nanoseconds, so a 5000 ms timeout gives timeoutTime = sentTime +
        // 5,000,000,000.
        x.sentTime = System.nanoTime();
        // NO_TIMEOUT (-1) means the request never times out
        x.timeoutTime = iTimeoutMs == Server.NO_TIMEOUT ? 0 : x.sentTime + 1000000L * iTimeoutMs;
        synchronized (requestTransactions) {
            requestTransactions.add(x);
        }
    }

    /**
     * Removes every entry with this trid. A reply arriving afterwards finds no match and is
     * ignored.
     */
    void deregisterReplyListener(int iTrid) {
        // just deregister listener without notification
        synchronized (requestTransactions) {
            for (int i = requestTransactions.size() - 1; i >= 0; i--) {
                if (requestTransactions.get(i).trid == iTrid) {
                    requestTransactions.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Matches by listener identity rather than trid, so every pending request with this listener
     * gets the new deadline. That deadline is measured from now, not from sentTime.
     */
    void prolongSendRequest(ServerReplyListener xListener, int iNewTimeoutMs) {
        synchronized (requestTransactions) {
            for (RequestTransaction x : requestTransactions) {
                if (x.listener == xListener) {
                    x.timeoutTime = iNewTimeoutMs == Server.NO_TIMEOUT ? 0 : System.nanoTime() + 1000000L * iNewTimeoutMs;
                }
            }
        }
    }
}
