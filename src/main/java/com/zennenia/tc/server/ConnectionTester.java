/*
 * Keeps the server link alive from one background thread. get() creates the single instance lazily
 * and starts that thread. The thread pings when nothing has been received for PING_INTERVAL, since
 * notifyRx resets the timer, and also every OAUTH_PING_INTERVAL while the server has a uuid. A
 * test sends up to PINGS_BEFORE_DISCONNECT pings and calls tempDisconnect only if none is
 * answered.
 */
package com.zennenia.tc.server;

class ConnectionTester implements Runnable
{
    // singleton
    private static ConnectionTester instance = null;

    // constants
    static final int PING_INTERVAL = 15000;    // ms
    static final int PING_TIMEOUT = 5000;      // ms
    static final int PINGS_BEFORE_DISCONNECT = 3;
    /**
     * Milliseconds, compared like the other intervals after converting nanoTime differences.
     */
    static final int OAUTH_PING_INTERVAL = 60000;

    // last sent ping
    private long lLastPingSentTime = 0;


    private ConnectionTester() {
        // Sets the timer to construction time, so the first idle ping waits a full PING_INTERVAL.
        lLastPingSentTime = System.nanoTime();
    }


    private void init() {    
        Thread th = new Thread(this);
        th.setName("#ConnectionTester");
        th.start();  
    }


    public static ConnectionTester get() {
        if (instance == null) {
            instance = new ConnectionTester();
            // init starts the thread running run(), so the first call to get() is the one that
            // starts connection testing.
            instance.init();
        }
        return instance;
    }


    public void notifyRx() {
        // Any received data resets the idle timer, so pings go out only on a quiet link.
        lLastPingSentTime = System.nanoTime();
    }


    public void run() {
        Server.log("ConnectionTester.run() - begin");
        long lastOauthPingTime = 0;

        while (true) {
            if (Server.get().isConnected()) {
                long now = System.nanoTime();

                if (Server.get().getUuid() != null) {
                    // Nanosecond difference divided by 1,000,000 to get milliseconds.
                    if ((now-lastOauthPingTime)/1000000L > OAUTH_PING_INTERVAL) {
                        lastOauthPingTime = now;
                        runTest();
                    }
                }

                if ((now-lLastPingSentTime)/1000000L > PING_INTERVAL) {
                    lLastPingSentTime = now;
                    // After a test the loop continues without sleeping; it sleeps only when no
                    // idle ping was due.
                    runTest();
                }
                else
                    Server.sleep();
            }
            else
                Server.sleep();
        }
    }


    private void runTest() {
        Server.log("ConnectionTester.runTest() - begin");
        // 3 no-replies to close connection
        for (int iNoReplyCount=0; iNoReplyCount<PINGS_BEFORE_DISCONNECT; iNoReplyCount++) {
            // stop if disconnected
            if (!Server.get().isConnected()) {
                Server.log("ConnectionTester.runTest() - connect is lost");
                return;
            }

            // ping
            Message xRequest = new Message();
            try {
                xRequest.putRequestHeader(ServerProtocol.GATE_PING_REQUEST);
                xRequest.putInt(0);   // placeholder
            }
            catch (Exception e) {
                // never happens
            }
            // A null reply is treated as a timeout, and the loop tries again.
            Message xReply = ServerRequestor.request(xRequest, PING_TIMEOUT);

            // on reply return, otherwise retry
            if (xReply == null) {
                Server.log("ConnectionTester.runTest() - PING reply timedout");
            }
            else {
                Server.log("ConnectionTester.runTest() - got PING reply");
                return;
            }
        }

        Server.log("ConnectionTester.runTest() - closing the connection");
        // Reached only after PINGS_BEFORE_DISCONNECT pings in a row went unanswered while still
        // connected.
        Server.get().tempDisconnect();
    }
}
