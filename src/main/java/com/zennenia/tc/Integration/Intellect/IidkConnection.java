package com.zennenia.tc.Integration.Intellect;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Singleton bridge that sends event and react texts through Server request 138 and dispatches
 * async message 139 to subscribers by filter.
 */
@Deprecated
public class IidkConnection implements ServerAsyncListener, ServerConnectionStateListener, ServerReplyListener {
    /**
     * Timeout of request in msec
     */
    private final static int requestTimeout = 5000;

    /**
     * Types of requests
     */
    private static final int subscribeMessage = 0;
    /**
     * These type codes are written as the first int after the header and must match the server.
     */
    private static final int unsubscribeMessage = 1;
    private static final int sendEventMessage = 2;
    private static final int sendReactMessage = 3;
    private static final int updateConnectionMessage = 4;

    /**
     * Exception, throwed as result of IidkConnection work
     */
    public static class IidkException extends Exception {
        private int errorId;
        private String errorText;

        /**
         * Create exception with id
         *
         * @param id Id of exception
         */
        public IidkException(int id) {
            // Id 0 means success and gets a fixed text; other ids are looked up as localized
            // strings by id.
            if (id != 0)
                errorText = Common.getStr("IidkConnection.IidkException." + id);
            else
                errorText = "Ok";
            errorId = id;
        }

        /**
         * Get readable text of exception
         *
         * @return Text of exception
         */
        public String getErrorText() {
            return errorText;
        }

        /**
         * Get id of exception
         *
         * @return Id of exception
         */
        public int getErrorId() {
            return errorId;
        }
    }

    /**
     * Subscriver with timeout
     */
    private static class SubWithTimeout {
        /**
         * Subscriber
         */
        private IidkSubscriber sub;
        /**
         * Time of subscribe action, msecs
         */
        private java.util.Date startTime = new Date();
        /**
         * Timeout for subscribe in msecs
         */
        private long timeout;

        /**
         * Create SubWithTimeout associated with IidkSubscriber and  timeout
         *
         * @param subscriber Subscriber
         * @param timeout    Subscribe times in msecs
         */
        public SubWithTimeout(IidkSubscriber subscriber, long timeout) {
            this.timeout = timeout;
            sub = subscriber;
        }

        /**
         * Get subscriber
         *
         * @return IidkSubscriber
         */
        public IidkSubscriber getSubscriber() {
            return sub;
        }

        /**
         * Get timeout status
         *
         * @return If any timeout exceed, return true
         */
        public boolean isTimeouted() {
            // A negative timeout means the subscription never expires.
            if (timeout < 0) return false;
            java.util.Date nowTime = new Date();
            // For example a start at 1000 ms with timeout 5000 expires once the clock passes 6000
            // ms.
            return nowTime.getTime() > startTime.getTime() + timeout;
        }

        /**
         * Compare to subscriber
         *
         * @param subscriber Subscriber
         * @return If subscribers are equals, return true
         */
        public boolean isEquals(IidkSubscriber subscriber) {
            // Compares identity, not equals, so a subscriber is found only by the same instance.
            return sub == subscriber;
        }
    }

    private static IidkConnection instance = null;

    private final Vector<SubWithTimeout> subscribers = new Vector<>();

    /**
     * Polls every 100 ms, so expiry is detected up to about 100 ms late; the loop never ends.
     */
    private Thread timeoutThread = new Thread() {
        public void run() {
            while (true) {
                try {
                    sleep(100);
                } catch (InterruptedException xE) {
                }
                ;

                boolean updateFilters = false;
                synchronized (subscribers) {
                    for (int i = 0; i < subscribers.size(); i++) {
                        // Expired subscribers get an exception with id -1 and are removed; i--
                        // keeps the next element from being skipped.
                        if (subscribers.get(i).isTimeouted()) {
                            subscribers.get(i).getSubscriber().onTimeout(new IidkException(-1));
                            subscribers.remove(i);
                            i--;
                            updateFilters = true;
                        }
                    }
                }
                // The filter is refreshed under the lock, and only when something was removed.
                if (updateFilters) {
                    try {
                        synchronized (subscribers) {
                            updateClientFilter();
                        }
                    } catch (IidkException xE) {
                        Common.logException(xE);
                    }
                }
            }
        }
    };

    private IidkConnection() {
        timeoutThread.start();
        Server.get().addConnectionStateListener(this);
        // Async message 139 carries incoming events and connection-loss notices for
        // onAsyncReceived.
        Server.get().addAsyncListener(139, this);
    }

    /**
     * Send event
     *
     * @param event Text of event
     * @return False, is not connected
     * @throws IidkException Exception, determinating error
     */
    public boolean sendEvent(String event) throws IidkException {
        return sendMessage(event, sendEventMessage);
    }

    /**
     * Send event
     *
     * @param event      Text of event
     * @param timeout    Timeout of expect otweet to request in msec
     * @param subscriber Ouput subscriber for asynchronyous TimeOut notification
     * @return False, if is not connected
     * @throws IidkException Exception, determinating error
     */
    public boolean sendEvent(String event, long timeout, IidkSubscriber subscriber) throws IidkException {
        // Subscribing first keeps the reply from arriving before the subscriber is registered.
        subscribe(timeout, subscriber);
        return sendEvent(event);
    }

    /**
     * Send react
     *
     * @param react Text of react
     * @return False, if is not connected
     * @throws IidkException Exception, determinating error
     */
    public boolean sendReact(String react) throws IidkException {
        return sendMessage(react, sendReactMessage);
    }

    /**
     * Send react
     *
     * @param react      Text of react
     * @param timeout    Timeout of expect otweet to request in msec
     * @param subscriber Ouput subscriber for asynchronyous TimeOut notification
     * @return False, if is not connected
     * @throws IidkException Exception, determinating error
     */
    public boolean sendReact(String react, long timeout, IidkSubscriber subscriber) throws IidkException {
        subscribe(timeout, subscriber);
        return sendReact(react);
    }

    /**
     * Send message
     *
     * @param msg  Text of message
     * @param type Type of message in IidkConnection
     * @return False, if is not connected
     * @throws IidkException Exception, determinating error
     */
    private boolean sendMessage(String msg, int type) throws IidkException {
        // Returns false without throwing when disconnected; a send that is not accepted throws id
        // -1.
        if (!Server.get().isConnected()) return false;

        synchronized (subscribers) {
            Message xRequest = new Message();
            try {
                xRequest.putRequestHeader(ServerProtocol.GATE_IIDK_REQUEST);
                xRequest.putInt(type);
                xRequest.putStr(msg);
                if (Server.get().sendRequest(xRequest, requestTimeout, this) != ServerResult.OK)
                    throw new IidkException(-1);
            } catch (Message.EndOfBufferException xE) {
                Common.logException(xE);
                Common.fatalError(MainWindow.get(), "EndOfBufferException during updateClientFilter req construction!");
                return false;
            }
            return true;
        }
    }

    /**
     * Subscribe to IidkConnection events listening
     *
     * @param timeout    Timeout of expect otweet to request in msec
     * @param subscriber Ouput subscriber for asynchronyous TimeOut notification
     * @return False, if is not connected
     * @throws IidkException Exception, determinating error
     */
    public boolean subscribe(long timeout, IidkSubscriber subscriber) throws IidkException {
        if (!Server.get().isConnected()) return false;

        synchronized (subscribers) {
            // Subscribing the same instance again keeps its original start time and timeout.
            for (int i = 0; i < subscribers.size(); i++)
                if (subscribers.get(i).isEquals(subscriber))
                    return true;
            subscribers.add(new SubWithTimeout(subscriber, timeout));
            updateClientFilter();
            return true;
        }
    }

    /**
     * Unubsribe from IidkConnection events listening
     *
     * @param subscriber IidkSubscriber intended to unsubscribe
     * @return False, if is not connected
     * @throws IidkException Exception, determinating error
     */
    public boolean unsubscribe(IidkSubscriber subscriber) throws IidkException {
        // Removes at most one entry, then always resends the filter even if nothing was removed.
        if (!Server.get().isConnected()) return false;

        synchronized (subscribers) {
            for (int i = 0; i < subscribers.size(); i++)
                if (subscribers.get(i).isEquals(subscriber)) {
                    subscribers.remove(i);
                    break;
                }
            updateClientFilter();
            return true;
        }
    }

    /**
     * Update client filter via client listener list
     *
     * @throws IidkException Exception, determinating error
     */
    private synchronized void updateClientFilter() throws IidkException {
        //Is we are connected?
        if (!Server.get().isConnected()) return;

        //Construct request
        Message xRequest = new Message();
        // If no subscriber has filters, an unsubscribe request replaces the subscribe so the
        // server stops sending events.
        try {
            xRequest.putRequestHeader(ServerProtocol.GATE_IIDK_REQUEST);

            //Add filter
            xRequest.putInt(subscribeMessage);
            // addFilter may already have written to the request, so a fresh message is built on
            // the false path.
            if (!addFilter(xRequest)) {
                //If no filter, unsubscribe
                xRequest = new Message();
                xRequest.putRequestHeader(ServerProtocol.GATE_IIDK_REQUEST);
                xRequest.putInt(unsubscribeMessage);
            }

            //Send request
            if (Server.get().sendRequest(xRequest, requestTimeout, this) != ServerResult.OK)
                throw new IidkException(-1);
        } catch (Message.EndOfBufferException xE) {
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), "EndOfBufferException during updateClientFilter req construction!");
        }
    }

    /**
     * Add filters to request
     *
     * @param xRequest Request
     * @return If filter's exists, return true
     * @throws Message.EndOfBufferException Buffer overflow
     */
    private boolean addFilter(Message xRequest) throws Message.EndOfBufferException {
        //Filters
        Vector<String> filters = new Vector<>();

        //Have subscribers with null filters?
        for (SubWithTimeout subscriber : subscribers)
            if (subscriber.getSubscriber().getFilter() == null) {
                // A null filter means the subscriber wants every event; an empty string is sent as
                // the only filter.
                xRequest.putStr("");
                return true;
            }

        //Collect filters
        for (SubWithTimeout subscriber : subscribers)
            for (String filter : subscriber.getSubscriber().getFilter())
                if (!filter.equals("")) {
                    //Find filters in list
                    boolean addFilter = true;
                    // Duplicates are dropped by a linear scan, preserving first-seen order.
                    for (String inVector : filters)
                        if (inVector.equals(filter)) {
                            addFilter = false;
                            break;
                        }
                    //Point to added
                    if (addFilter)
                        filters.add(filter);
                }

        //Have filters?
        if (filters.size() == 0)
            return false;

        //Send filters
        for (String filter : filters)
            xRequest.putStr(filter);

        //Terminate filter
        xRequest.putStr("");

        // The filter list is ended by an empty string, so an empty filter itself is never sent.
        return true;
    }

    /**
     * Return singletone instance
     *
     * @return IidkConnection instance
     */
    public static IidkConnection get() {
        // Lazy creation is not synchronised; two first callers on different threads could both
        // construct.
        if (instance == null) instance = new IidkConnection();
        return instance;
    }

    /**
     * Update connection
     *
     * @return False, if is not connected
     * @throws IidkException Exception, determinating error
     */
    public boolean updateConnection() throws IidkException {
        //Is we are connected?
        if (!Server.get().isConnected()) return false;

        //Construct request
        Message xRequest = new Message();
        try {
            xRequest.putRequestHeader(ServerProtocol.GATE_IIDK_REQUEST);

            xRequest.putInt(updateConnectionMessage);
            if (Server.get().sendRequest(xRequest, requestTimeout, this) != ServerResult.OK)
                throw new IidkException(-1);
        } catch (Message.EndOfBufferException xE) {
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), "EndOfBufferException during updateClientFilter req construction!");
            return false;
        }
        return true;
    }

    public void onAsyncReceived(final Message message) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Handling runs on the Swing thread, so subscriber callbacks may touch UI.
                onAsyncReceivedImpl(message);
            }
        });
    }

    /**
     * Is calling via intiial calling form
     *
     * @param xMessage Incoming message
     */
    private void onAsyncReceivedImpl(Message xMessage) {
        synchronized (subscribers) {
            try {
                //SubType
                int result = xMessage.extractInt();
                // Subtype 0 is an event, 1 is connection loss; other values are ignored.
                if (result == 0)//Incoming event
                {
                    //Extract text
                    String event = xMessage.extractStr();

                    //URotate by listeners
                    Vector<SubWithTimeout> toUnsubscribe = new Vector<>();
                    for (SubWithTimeout subscriber : subscribers)
                        if (subscriber.getSubscriber().getFilter() == null)//No filter
                        {
                            // A subscriber returning false from onEventReceive is removed after
                            // the loop, avoiding change during iteration.
                            if (!subscriber.getSubscriber().onEventReceive(event))
                                toUnsubscribe.add(subscriber);
                        } else//Contains filter
                        {
                            //Find filters
                            for (String filter : subscriber.getSubscriber().getFilter())
                                if (event.contains(filter)) {
                                    //URotate to subscriber
                                    if (!subscriber.getSubscriber().onEventReceive(event))
                                        toUnsubscribe.add(subscriber);
                                    // Each subscriber receives an event at most once, even when
                                    // several of its filters match.
                                    break;
                                }//if contains
                        }//else if filter
                    //If unsubscribe fired, do that
                    if (toUnsubscribe.size() > 0) {
                        for (SubWithTimeout subscriber : toUnsubscribe)
                            subscribers.remove(subscriber);

                        // Removals change the filter set, so the server filter is refreshed.
                        updateClientFilter();
                    }
                } else if (result == 1)//Connection lost
                {
                    //Notify about connection losing
                    for (SubWithTimeout subscriber : subscribers)
                        subscriber.getSubscriber().onTimeout(new IidkException(2));
                    //Remove subscribers
                    subscribers.clear();
                }
            } catch (Message.EndOfBufferException xE) {
            } catch (IidkException xE) {
            }
        }
    }

    /**
     * Call with UI supporting
     */
    public void onConnectionStateChanged() {
        // On reconnect the server-side filter is rebuilt from the current subscribers.
        if (Server.get().isConnected()) {
            try {
                synchronized (subscribers) {
                    updateClientFilter();
                }
            } catch (IidkException xE) {
            }
        }
    }

    /**
     * Call without UI supporting
     */
    public void onReplyReceived(Message xMessage) {
        // A null reply is treated like a failure with id -1; a nonzero result becomes its own id.
        IidkException lastActionException = null;
        if (xMessage == null)
            lastActionException = new IidkException(-1);
        else
            try {
                int result = xMessage.extractInt();
                if (result != 0)
                    lastActionException = new IidkException(result);
            } catch (Message.EndOfBufferException xE) {
            }

        if (lastActionException != null) {
            // Subscribers are copied under the lock and notified later on the Swing thread,
            // outside it.
            final ArrayList<SubWithTimeout> listenersToNotify = new ArrayList<SubWithTimeout>();
            synchronized (subscribers) {
                listenersToNotify.addAll(subscribers);
            }
            final IidkException lastActionExceptionFinal = lastActionException;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    for (SubWithTimeout subscriber : listenersToNotify)
                        subscriber.getSubscriber().onTimeout(lastActionExceptionFinal);
                }
            });
        }
    }

    /**
     * Call withoout UI supporting
     */
    public void onReplyTimedout() {
        // Every current subscriber is notified on timeout but not removed.
        final IidkException lastActionException = new IidkException(-1);

        final ArrayList<SubWithTimeout> listenersToNotify = new ArrayList<SubWithTimeout>();
        synchronized (subscribers) {
            listenersToNotify.addAll(subscribers);
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (SubWithTimeout subscriber : listenersToNotify)
                    subscriber.getSubscriber().onTimeout(lastActionException);
            }
        });
    }

}
