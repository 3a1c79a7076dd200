package com.zennenia.tc.server;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.modules.fw.ModuleManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class Server {
    // NO_TIMEOUT - never call 'onReplyTimedout()' on any request
    public static final int NO_TIMEOUT = -1;
    public static final int MAX_INCOMING_MSG_LENGTH = 32 * 1024 * 1024;

    // How often we try reconnection (in milliseconds)
    public static final int RECONNECT_INTERVAL_MS = 1000;

    private enum ConnectionState {
        IDLE,
        WAITING_FOR_HELLO_REPLY,
        WAITING_FOR_LOGIN_REPLY,
        TEMP_DISCONNECTED,
        NORMAL,
        NORMAL_UPDATING
    }

    // Singleton instance
    private static Server m_pxInstance = null;

    // Current state of connection
    private ConnectionState m_eConnectionState = ConnectionState.IDLE;

    // Establishedt server connection, or null if not connected
    private ServerConnection m_xServerConnection = null;

    // Saved server user's login and password
    // We need to store it for reconnection
    private String m_sLogin = null;
    private String m_sPass = null;
    private String m_sKey = null;

    // Session uuid of an OAuth login, null for every other kind of login
    private String m_sUuid = null;

    // Card reader (Mifare) parameters from the last public announce
    private Map<String, Object> m_xMifareParams = null;

    // Why the last connection attempt failed (exception text), "" when it did not fail
    private String m_sConnectDetails = "";

    /**
     * Operations of a gate provider request (see gateProviderSpeakerRequest).
     */
    public static final int SUBSCRIBE = 0;
    public static final int READ = 1;
    public static final int CREATE = 2;
    public static final int UPDATE = 3;
    public static final int REMOVE = 4;
    public static final int UNSUBSCRIBE = 6;

    private ServerInfo m_xServerInfo = null;

    private final Vector<ServerConnectionStateListener> m_xServerConnectionStateListeners = new Vector<ServerConnectionStateListener>();

    private ServerReplyListener m_xReconnectLoginReplyListener = null;

    public static boolean m_bDebugLog = false;
    public static boolean m_bDebugLogStacks = false;

    protected Server() {
    }

    protected void init() {
        m_bDebugLog = Configuration.get().getValueBoolean("Debug_Server");
        m_bDebugLogStacks = Configuration.get().getValueBoolean("Debug_Server.LogStacks");

        log("Server.init() - begin");
        // Create the listener used for re-login replies during reconnection
        m_xReconnectLoginReplyListener = new ServerReplyListener() {
            public void onReplyReceived(Message xMessage) {
                onReconnectLoginReplyReceived(xMessage);
            }
            public void onReplyTimedout() {
                onReconnectLoginReplyTimedout();
            }
        };

        // Init transaction manager
        ServerTransactionManager.get();
        ServerIncomingMsgDispatcher.get();

        // Init time sync client
        com.zennenia.tc.server.TimeSyncClient.get();
        com.zennenia.tc.server.ConnectionTester.get();

        // Start our internal service thread
        Thread xServiceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serviceThreadRun();
            }
        });
        xServiceThread.setName("#Server$ServiceThread");
        xServiceThread.start();
        log("Server.init() - end");
    }

    /**
     * Lazy creation without synchronization. Calls made at the same time before the first one
     * finishes could create and start two instances.
     */
    public static Server get() {
        if (m_pxInstance == null) {
            m_pxInstance = new Server();
            m_pxInstance.init();
        }

        return m_pxInstance;
    }

    /*
    This function performs synchronous HELLO request to the server to retrieve
    list of user logins available. Server connection is terminated right after that.
    */
    public ServerPublicAnnounce requestServerPublicAnnounce() {
        log("Server.requestServerPublicAnnounce() - begin");
        m_sConnectDetails = "";

        // Connect to the server
        synchronized (this) {
            // Do not proceed if we are in non-idle state
            if (m_eConnectionState != ConnectionState.IDLE) {
                log("Server.requestServerPublicAnnounce(): Giving up since m_eConnectionState != ConnectionState.IDLE");
                com.zennenia.tc.Common.log("Server.requestServerPublicAnnounce() error: m_eConnectionState=" + m_eConnectionState);
                return new ServerPublicAnnounce(new ServerConnectResult(ServerResult.INTERNAL_ERROR));
            }
            // Client is allowed to be in Idle state only
            // Create connection object
            ServerConnection xServerConnection =
                    ServerConnectionFactory.createGateServerConnection();

            // Try to connect
            if (!tryConnect(xServerConnection)) {
                // We are failed.
                log("Server.requestServerPublicAnnounce(): Failed to connect");
                return new ServerPublicAnnounce(new ServerConnectResult(ServerResult.FAILED_TO_CONNECT, m_sConnectDetails));
            } else {
                // OK, we are connected.
                m_xServerConnection = xServerConnection;
                m_eConnectionState = ConnectionState.WAITING_FOR_HELLO_REPLY;
                log("Server.requestServerPublicAnnounce(): connected.");
            }
        }

        // Now send HELLO request and wait for reply (blocking call with timeout)
        Message xRequest = new Message();
        try {
            xRequest.putRequestHeader(ServerProtocol.GATE_HELLO_REQUEST);
            xRequest.putInt(3);
        } catch (Exception xE) {
            com.zennenia.tc.Common.logException(xE);
        }

        log("Server.requestServerPublicAnnounce(): sending HELLO request");
        // This blocks for up to 5000 ms while the service thread reads the reply in the
        // WAITING_FOR_HELLO_REPLY state.
        Message xReply = ServerRequestor.request(xRequest, 5000);

        // Close the connection - we no longer need it
        synchronized (this) {
            // The connection is always closed afterwards, whether a reply came or not. The
            // announce is a one-shot exchange, and the client ends up back in IDLE.
            if (m_xServerConnection != null) {
                try {
                    m_xServerConnection.close();
                } catch (Exception xE) {
                    com.zennenia.tc.Common.logException(xE);
                }
                m_xServerConnection = null;
            }
            m_eConnectionState = ConnectionState.IDLE;
        }

        // Have we got the reply ?
        if (xReply == null) {
            // We've not got reply, timed out
            log("Server.requestServerPublicAnnounce(): HELLO reply timed out");
            return new ServerPublicAnnounce(new ServerConnectResult(ServerResult.REPLY_TIMEDOUT));
        }

        // OK, we have reply, parse it
        try {
            // Read result code
            int iResult = xReply.extractInt();
            log("Server.requestServerPublicAnnounce(): Got HELLO reply with result code = " + iResult);
            if (iResult == 1) { // Bad interface
                return new ServerPublicAnnounce(new ServerConnectResult(ServerResult.SERVER_REPORTS_WRONG_IFACE));
            } else if (iResult == 2) { // DB error
                return new ServerPublicAnnounce(new ServerConnectResult(ServerResult.SERVER_REPORTS_DB_ERROR));
            } else if (iResult != 0) { // Other error
                return new ServerPublicAnnounce(new ServerConnectResult(ServerResult.SERVER_REPORTS_OTHER_ERROR));
            }

            // Result code is OK, extract login list
            Vector<String> xLogins = new Vector<String>();
            String sLogin;
            // The logins are read until an empty string is found. The empty string ends the list
            // and is not added to it.
            do {
                sLogin = xReply.extractStr();
                if (!"".equals(sLogin)) {
                    xLogins.add(sLogin);
                }
            } while (!"".equals(sLogin));

            // These trailing fields are optional. A reply that ends here still succeeds, with
            // dbVersion -1 and softwareVersion null.
            int dbVersion = -1;
            String softwareVersion = null;
            try {
                dbVersion = xReply.extractInt();
                softwareVersion = xReply.extractStr();
            } catch (Message.EndOfBufferException ex) {
                // extracting dbVersion or softwareVersion fields failed, old version of server
                Common.log("Hello reply from server without dbVersion or softwareVersion fields");
            }
            log("Server.requestServerPublicAnnounce(): HELLO reply is ok, number of user logins available = " + xLogins.size());
            // An empty version string is treated the same as a missing one.
            if (softwareVersion != null && softwareVersion.length() < 1)
                softwareVersion = null;
            boolean loginThroughActiveDirectory = false;
            try {
                loginThroughActiveDirectory = xReply.extractInt() > 0;
            } catch (Message.EndOfBufferException ex) {
                // extraction failed ok, old version of server
                Common.log("Hello reply from server without loginThroughActiveDirectory field");
            }
            // Newer servers add the authentication type (0 simple, 1 OAuth, followed by the session
            // uuid) and the card reader parameters (count, then name, kind 0 int / 1 string, value).
            ServerPublicAnnounce.AuthType authType = ServerPublicAnnounce.AuthType.SIMPLE;
            String uuid = null;
            Map<String, Object> mifareParams = null;
            try {
                if (xReply.extractInt() == 1) {
                    authType = ServerPublicAnnounce.AuthType.OAUTH;
                    uuid = xReply.extractStr();
                }
                int iParamsCount = xReply.extractInt();
                mifareParams = new HashMap<String, Object>();
                for (int i = 0; i < iParamsCount; i++) {
                    String sName = xReply.extractStr();
                    if (xReply.extractInt() == 0) {
                        mifareParams.put(sName, xReply.extractInt());
                    } else {
                        mifareParams.put(sName, xReply.extractStr());
                    }
                }
            } catch (Message.EndOfBufferException ex) {
                Common.log("Hello reply from server without authType or card reader parameters");
            }
            m_xMifareParams = mifareParams;
            if (authType == ServerPublicAnnounce.AuthType.OAUTH) {
                return new ServerPublicAnnounce(new ServerConnectResult(ServerResult.OK), authType, uuid, dbVersion, softwareVersion);
            }
            return new ServerPublicAnnounce(new ServerConnectResult(ServerResult.OK), authType, xLogins, dbVersion, softwareVersion, loginThroughActiveDirectory, mifareParams);
        } catch (Message.EndOfBufferException xE) {
            com.zennenia.tc.Common.logException(xE);
        }

        // Failed to parse HELLO reply
        log("Server.requestServerPublicAnnounce(): Failed to parse HELLO reply");
        return new ServerPublicAnnounce(new ServerConnectResult(ServerResult.INTERNAL_ERROR));
    }

    public ServerConnectResult connect(String sLogin, String sPass) {
        return new ServerConnectResult(connect(sLogin, sPass, null, null, null, null, null, null, null), m_sConnectDetails);
    }

    public ServerConnectResult connect(String sKey) {
        return new ServerConnectResult(connect(null, null, sKey, null, null, null, null, null, null), m_sConnectDetails);
    }

    public ServerConnectResult connect(byte[] template) {
        return new ServerConnectResult(connect(null, null, null, template, null, null, null, null, null), m_sConnectDetails);
    }

    public ServerConnectResult connectAD(String username, String domain) {
        return new ServerConnectResult(connect(null, null, null, null, username, domain, null, null, null), m_sConnectDetails);
    }

    // Single sign-on with the Windows session's domain and user DN
    public ServerConnectResult connectSSPI(String sDomain, String sUserDN) {
        return new ServerConnectResult(connect(null, null, null, null, null, null, sDomain, sUserDN, null), m_sConnectDetails);
    }

    // OAuth login of the session announced by the server (ServerPublicAnnounce.getUuid())
    public ServerConnectResult connectOauth(String sUuid) {
        return new ServerConnectResult(connect(null, null, null, null, null, null, null, null, sUuid), m_sConnectDetails);
    }

    private ServerResult connect(String sLogin, String sPass, String sKey, byte[] template, String usernameAD, String domainAD,
                                 String sspiDomain, String sspiUserDN, String oauthUuid) {
        log("Server.connect() - begin");
        m_sConnectDetails = "";

        // Connect to the server
        synchronized (this) {
            // Do not proceed if we are in non-idle state
            if (m_eConnectionState != ConnectionState.IDLE) {
                log("Server.connect() - giving up since m_eConnectionState != ConnectionState.IDLE");
                com.zennenia.tc.Common.log("Server.connect() error: m_eConnectionState=" + m_eConnectionState);
                return ServerResult.INTERNAL_ERROR;
            }
            // Client is allowed to be in Idle state only
            // Create connection object
            ServerConnection xServerConnection =
                    ServerConnectionFactory.createGateServerConnection();

            // Try to connect
            if (!tryConnect(xServerConnection)) {
                // We are failed.
                log("Server.connect() - failed to connect");
                return ServerResult.FAILED_TO_CONNECT;
            } else {
                // OK, we are connected.
                m_xServerConnection = xServerConnection;
                m_eConnectionState = ConnectionState.WAITING_FOR_LOGIN_REPLY;
            }
        }

        // Now send LOGIN request and wait for reply (blocking call with timeout)
        log("Server.connect() - sending LOGIN request");
        Message xRequest = new Message();
        try {
            xRequest.putRequestHeader(ServerProtocol.GATE_LOGINV3_REQUEST);
            // The credential sets are checked in a fixed order: password, smart card, fingerprint
            // template, Active Directory. Only the first complete set is sent. If none is
            // complete, the message carries only the header and the locale code.
            if(sLogin != null && sPass != null) {
                xRequest.putInt(3); // login type: simple password
                xRequest.putInt(270); // reserved, user login code
                xRequest.putStr(sLogin); // login
                byte[] bPassHash = ServerHashHelper.calcPassHash(sPass, false); // password hash
                xRequest.putBin(bPassHash);
            } else if(sKey != null) {
                xRequest.putInt(4); // login type: smartcard
                xRequest.putInt(270); // reserved, user login code
                byte[] bKey = com.zennenia.tc.Common.strToKey(sKey);
                xRequest.putBin(bKey);
            } else if(template != null) {
                xRequest.putInt(5); // login type: fingerprint
                xRequest.putInt(270); // reserved, user login code
                xRequest.putBin(template);
            } else if (domainAD != null && usernameAD != null) {
                xRequest.putInt(6); // login type: active directory
                xRequest.putInt(270); // reserved, user login code
                // Everything from the first ",DC" onward is dropped from the Active Directory user
                // name. When ",DC" is not present, split returns the whole string as element 0, so
                // the else branch below only runs if the name is empty or consists only of
                // separators.
                String[] strArr = usernameAD.split(",DC");
                if (strArr.length > 0) {
                    xRequest.putStr(strArr[0]); //login
                } else {
                    xRequest.putStr(usernameAD); //login
                }
                xRequest.putStr(domainAD); //domain
            } else if (sspiDomain != null && sspiUserDN != null) {
                xRequest.putInt(7); // login type: single sign-on
                xRequest.putInt(270); // reserved, user login code
                xRequest.putStr(sspiUserDN); // user DN
                xRequest.putStr(sspiDomain); // domain
            } else if (oauthUuid != null) {
                xRequest.putInt(8); // login type: OAuth session
                xRequest.putInt(270); // reserved, user login code
                xRequest.putStr(oauthUuid); // session uuid
            }
            xRequest.putInt(Common.getLocaleCode()); // locale code
        } catch (Exception xE) {
            com.zennenia.tc.Common.logException(xE);
        }

        // The reply is waited for synchronously, with a 5000 ms timeout. This depends on the
        // service thread reading and dispatching while the state is WAITING_FOR_LOGIN_REPLY.
        Message xReply = ServerRequestor.request(xRequest, 5000);

        // Have we got the reply ?
        if (xReply == null) {
            // We've not got reply, timed out
            log("Server.connect() - LOGIN reply timed out");
            // Every failure path returns the client to IDLE, so that another connect attempt is
            // allowed.
            toIdle();
            return ServerResult.REPLY_TIMEDOUT;
        }

        // OK, we have reply, parse it
        // First let's read result code
        int iResult = -1;
        try {
            iResult = xReply.extractInt();
        } catch (Message.EndOfBufferException xE) {
            com.zennenia.tc.Common.logException(xE);
            log("Server.connect() - Failed to extract result code from the LOGIN reply");
            // Close the connection - we no longer need it
            toIdle();
            return ServerResult.INTERNAL_ERROR;
        }

        log("Server.connect() - Got LOGIN reply, result code is " + iResult);
        if (iResult == 1) { // Bad interface
            toIdle();
            return ServerResult.SERVER_REPORTS_WRONG_IFACE;
        } else if (iResult == 2) { // DB error
            toIdle();
            return ServerResult.SERVER_REPORTS_DB_ERROR;
        } else if (iResult == 3) { // Login unknown
            toIdle();
            return ServerResult.SERVER_REPORTS_UNKNOWN_LOGIN;
        } else if (iResult == 4) { // Wrong password
            toIdle();
            return ServerResult.SERVER_REPORTS_WRONG_PASS;
        } else if (iResult == 5) { // Wrong database version
            toIdle();
            return ServerResult.SERVER_REPORTS_WRONG_DBVER;
        } else if (iResult == 6) { // Unknown smartcard
            toIdle();
            return ServerResult.SERVER_REPORTS_UNKNOWN_CARD;
        } else if (iResult == 7) { // Неизвестный отпечаток
            toIdle();
            return ServerResult.SERVER_REPORTS_UNKNOWN_TEMPLATE;
        } else if (iResult == 8) {
            toIdle();
            return ServerResult.SERVER_REPORTS_UNKNOWN_AD_USER;
        } else if (iResult == 9) {
            toIdle();
            return ServerResult.SERVER_REPORTS_CONNECTION_LIMIT;
        } else if (iResult > 9 && iResult + 3 < ServerResult.SERVER_REPORTS_OTHER_ERROR.ordinal()) {
            // The server's codes follow the order of the SERVER_REPORTS_* constants: code 1 is
            // SERVER_REPORTS_WRONG_IFACE, so code n is the constant n places after REPLY_TIMEDOUT.
            toIdle();
            return ServerResult.values()[iResult + 3];
        } else if (iResult != 0) { // Other error
            toIdle();
            return ServerResult.SERVER_REPORTS_OTHER_ERROR;
        }

        log("Server.connect() - Reading server info");
        // Result code is OK, read server info
        ServerInfo xServerInfo = null;
        try {
            if(sLogin != null && sPass != null) {
                xServerInfo = new ServerInfo(xReply, sPass);
            } else if(sKey != null) {
                xServerInfo = new ServerInfo(xReply, sKey);
            } else if(template != null) {
                // For fingerprint and Active Directory logins, the server sends the login and pass
                // back. They are kept so that reconnectTry can log in again with a password.
                sLogin = xReply.extractStr();
                sPass = xReply.extractStr();
                xServerInfo = new ServerInfo(xReply, sPass);
            } else if ((domainAD != null && usernameAD != null) || (sspiDomain != null && sspiUserDN != null) || oauthUuid != null) {
                sLogin = xReply.extractStr();
                sPass = xReply.extractStr();
                xServerInfo = new ServerInfo(xReply, sPass);
            }
        } catch (Message.EndOfBufferException xE) {
            com.zennenia.tc.Common.logException(xE);
            log("Server.connect() - Failed to read server info");
            // Close the connection - we no longer need it
            toIdle();
            return ServerResult.INTERNAL_ERROR;
        }

        log("Server.connect() - Logged in successfully. xServerInfo=" + xServerInfo);
        // The state becomes NORMAL and the credentials are saved together under one lock, so
        // reconnectTry never sees NORMAL without credentials.
        synchronized (this) {
            m_xServerInfo = xServerInfo;
            m_eConnectionState = ConnectionState.NORMAL;

            // Save login and password for reconnection
            m_sLogin = sLogin;
            m_sPass = sPass;
            m_sKey = sKey;
            m_sUuid = oauthUuid;
        }

        notifyConnectionStateListeners();

        return ServerResult.OK;
    }

    // disconnects silently
    private void toTempDisconnected() {
        log("Server.toTempDisconnected()");
        synchronized (this) {
            if (m_xServerConnection != null) {
                try {
                    m_xServerConnection.close();
                } catch (Exception xE) {
                    com.zennenia.tc.Common.logException(xE);
                }
                m_xServerConnection = null;
            }
            m_eConnectionState = ConnectionState.TEMP_DISCONNECTED;
        }
    }

    // disconnects silently
    private void toIdle() {
        log("Server.toIdle()");
        synchronized (this) {
            if (m_xServerConnection != null) {
                try {
                    m_xServerConnection.close();
                } catch (Exception xE) {
                    com.zennenia.tc.Common.logException(xE);
                }
                m_xServerConnection = null;
            }
            m_eConnectionState = ConnectionState.IDLE;
        }
    }

    // copies state listeners list under lock,
    //         then notifies the copies without holding the lock
    private void notifyConnectionStateListeners() {
        log("Server.notifyConnectionStateListeners()");
        ArrayList<ServerConnectionStateListener> listeners;
        synchronized (m_xServerConnectionStateListeners) {
            listeners = new ArrayList<ServerConnectionStateListener>(m_xServerConnectionStateListeners);
        }
        for (ServerConnectionStateListener listener : listeners) {
            listener.onConnectionStateChanged();
        }
    }

    public void addConnectionStateListener(ServerConnectionStateListener xListener) {
        log("Server.addConnectionStateListener(), xListener = " + xListener);
        synchronized (m_xServerConnectionStateListeners) {
            m_xServerConnectionStateListeners.add(xListener);
        }
    }

    public void delConnectionStateListener(ServerConnectionStateListener xListener) {
        log("Server.delConnectionStateListener(), xListener = " + xListener);
        synchronized (m_xServerConnectionStateListeners) {
            m_xServerConnectionStateListeners.remove(xListener);
        }
    }

    public void addAsyncListener(int iCode, ServerAsyncListener xListener) {
        log("Server.addAsyncListener(), " + "iCode = " + iCode + ", xListener = " + xListener);
        ServerTransactionManager.get().addAsyncListener(iCode, xListener);
    }

    public void delAsyncListener(int iCode, ServerAsyncListener xListener) {
        log("Server.delAsyncListener(), " + "iCode = " + iCode + ", xListener = " + xListener);
        ServerTransactionManager.get().delAsyncListener(iCode, xListener);
    }

    /**
     * The lock gives a consistent read of the state as it is written by other threads.
     */
    public ConnectionState getConnectionState() {
        synchronized (this) {
            return m_eConnectionState;
        }
    }

    public boolean isConnected() {
        synchronized(this) {
            return (m_eConnectionState == ConnectionState.NORMAL);
        }
    }

    // Returns an error code: OK or FAILED_TO_CONNECT
    // If writing fails, client changes connection state
    // to temporary disconnected
    private ServerResult sendMessage(Message xMessage) {
        if (m_bDebugLogStacks) {
            com.zennenia.tc.Common.log("sendMessage(). xMessage=" + xMessage + ", stack: " + com.zennenia.tc.Common.getStackTraceForLog());
        }
        log("Server.sendMessage(), " + "xMessage = " + xMessage);
        // Lock the object
        ServerConnection xServerConnection = null;
        boolean bOk;

        // The connection is copied under the lock, but the write happens outside it. This way a
        // slow write never blocks the state changes made by other threads.
        synchronized (this) {
            // Do we have connection in the proper state ?
            if (m_eConnectionState == ConnectionState.IDLE || m_eConnectionState == ConnectionState.TEMP_DISCONNECTED) {
                log("Server.sendMessage() - giving up since m_eConnectionState is not suitable");
                // We are in Idle state or in TempDisconnected state. No good.
                return ServerResult.INTERNAL_ERROR;
            }

            // Do we have connection ?
            if (m_xServerConnection == null) {
                log("Server.sendMessage() - giving up since where is no server connection");
                // We have no connection. No good.
                return ServerResult.INTERNAL_ERROR;
            }
            // Get current connection object
            xServerConnection = m_xServerConnection;
        }

        bOk = false;
        try {
            bOk = xMessage.write(xServerConnection.getOutputStream());
        } catch (Exception xE) {
            com.zennenia.tc.Common.logException(xE);
        }

        if (bOk) {
            return ServerResult.OK;
        }

        // We are failed. Disconnect
        log("Server.sendMessage() - failed to write message to be connection, disconnecting");
        boolean bNotify = false;
        // Only NORMAL is moved to TEMP_DISCONNECTED and reconnected. A failure during
        // NORMAL_UPDATING ends the session in IDLE. In the WAITING_* states the state is left as
        // it is.
        synchronized (this) {
            if (m_eConnectionState == ConnectionState.NORMAL) {
                toTempDisconnected();
                bNotify = true;
            } else if (m_eConnectionState == ConnectionState.NORMAL_UPDATING) {
                toIdle();
            }
        }

        // Listeners are notified after the lock is released, so a listener that calls back into
        // Server cannot deadlock on it.
        if (bNotify) {
            notifyConnectionStateListeners();
        }

        return ServerResult.FAILED_TO_CONNECT;
    }

    public ServerResult sendAsync(Message xMessage) {
        return sendMessage(xMessage);
    }

    public void sendAsyncList(int iAsyncCode, int []aItems, int iGroupMaxLen) throws Message.EndOfBufferException {
        // Ceiling division of the item count by the group size. For example, 10 items with a group
        // size of 4 gives 10/4 = 2, and the remainder 2 raises it to 3 groups of 4, 4 and 2. A
        // group size of 0 throws ArithmeticException. An empty array sends no messages.
        int iGroupsCount = aItems.length / iGroupMaxLen;
        if (aItems.length % iGroupMaxLen != 0) {
            iGroupsCount++;
        }
        for (int i = 0; i < iGroupsCount; i++) {
            int iCur = i * iGroupMaxLen;
            // The last group holds only the items that are left: with 10 items and size 4, group 2
            // gets min(4, 10 - 8) = 2.
            int iCurGroupLen = Math.min(iGroupMaxLen, aItems.length - i * iGroupMaxLen);
            Message xMessage = new Message();
            xMessage.putAsyncHeader(iAsyncCode);
            xMessage.putInt(iCurGroupLen);
            // The bound on iCur keeps the loop inside the array. Because iCurGroupLen is already
            // capped, the bound on j and the bound on iCur stop at the same item.
            for (int j = 0; iCur < aItems.length && j < iGroupMaxLen; j++, iCur++) {
                xMessage.putInt(aItems[iCur]);
            }
            // The result of each send is ignored. If one group fails, the remaining groups are
            // still attempted, and the connection state moves as sendMessage dictates.
            sendAsync(xMessage);
        }
    }

    // iTimeoutMs = NO_TIMEOUT - to wait forever and never call onReplyTimedout
    // In this case, the program MUST explicitly call cancelRequest,
    // either before timeout, or after.
    public ServerResult sendRequest(Message xMessage, int iTimeoutMs, ServerReplyListener xListener) {
        log("Server.sendRequest() - xMessage=" + xMessage + ", iTimeoutMs=" + iTimeoutMs + ", xListener=" + xListener);
        // The listener is registered before the message is written, so a reply that comes back
        // very fast still finds it. If the send fails, the registration is kept here, and only its
        // timeout (or a cancelRequest) removes it.
        ServerTransactionManager.get().registerReplyListener(xMessage.getTrId(), xListener, iTimeoutMs);
        return sendMessage(xMessage);
    }

    // Prolongs the timeout of the request registered with this listener.
    public void prolongSendRequest(ServerReplyListener xListener, int iNewTimeoutMs) {
        log("Server.prolongSendRequest() - xListener=" + xListener + ", iNewTimeoutMs=" + iNewTimeoutMs);
        ServerTransactionManager.get().prolongSendRequest(xListener, iNewTimeoutMs);
    }

    // Cancel request, which listener was specified at request registration
    public void cancelRequest(int trid) {
        log("Server.cancelRequest() - trid=" + trid);
        // The local listener is removed before the server is told, so no reply can reach the
        // listener once cancel has been called.
        ServerTransactionManager.get().deregisterReplyListener(trid);
        Message xMessage = new Message();
        try {
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CANCELREQUEST);
            xMessage.putInt(trid);
        } catch (Message.EndOfBufferException e) {
            com.zennenia.tc.Common.logException(e);
        }
        sendMessage(xMessage);
    }

    // Cancel request, which listener was specified at request registration
    public void cancelRequest(Message xRequestMessage) {
        log("Server.cancelRequest() - xRequestMessage=" + xRequestMessage);
        cancelRequest(xRequestMessage.getTrId());
    }

    static void sleep() {
        Common.sleep(100);
    }

    // Return null if there is some error (this should lead to reconnection)
    protected Message readMessage(InputStream xStream) throws IOException {
        // First read 4 bytes containing message length
        byte []bLenBuff = new byte[Message.HEADER_SIZE];

        int pos = 0;
        // A single read() may return fewer bytes than asked for, so the loop runs until all 4
        // bytes have arrived. A return of -1 means the stream closed partway, and the method
        // returns null.
        for (pos = 0; pos < Message.HEADER_SIZE;) {
            int readCount = xStream.read(bLenBuff, pos, Message.HEADER_SIZE - pos);
            if (readCount == -1) {
                return null;
            }
            pos += readCount;
        }

        // The first 4 bytes hold the total message length, and that length counts these 4 bytes
        // too. So any value below 4 means the frame is broken. The upper bound stops a corrupt or
        // hostile length from forcing a huge allocation. Returning null makes the service thread
        // treat the link as lost.
        int iMsgLen = Message.getInt(bLenBuff, 0);
        if (iMsgLen < Message.HEADER_SIZE || iMsgLen > MAX_INCOMING_MSG_LENGTH) {
            return null;
        }

        byte []bMsgBuff = new byte[iMsgLen];
        // The length prefix is copied into the buffer because the Message is built from the whole
        // frame, header included. After this copy, pos is already 4, so the read loop below
        // continues right after the prefix.
        System.arraycopy(bLenBuff, 0, bMsgBuff, 0, Message.HEADER_SIZE);

        while (pos < iMsgLen) {
            int readCount = xStream.read(bMsgBuff, pos, iMsgLen - pos);
            if (readCount == -1) {
                return null;
            }
            pos += readCount;
        }
        return new Message(bMsgBuff, false);
    }

    private void serviceThreadRun() {
        log("Server.serviceThreadRun() - begin");

        // The clock starts when the thread starts, so the first reconnect happens at least
        // RECONNECT_INTERVAL_MS after startup rather than immediately.
        long lLastReconnectTime = System.nanoTime();

        while (true) {
            // Get current state
            ConnectionState eConnectionState;
            ServerConnection xServerConnection;
            synchronized (this) {
                eConnectionState = m_eConnectionState;
                xServerConnection = m_xServerConnection;
            }

            if (eConnectionState == ConnectionState.TEMP_DISCONNECTED) {
                // Are we in TempDisconnected state ?
                // We have to try to reconnect at regular intervals
                long now = System.nanoTime();
                // The nanoTime difference is converted to milliseconds. For example, 1,200,000,000
                // ns / 1,000,000 = 1200 ms, which is above 1000, so a reconnect is attempted.
                // Otherwise the thread sleeps for 100 ms and checks again.
                if ((now - lLastReconnectTime) / 1000000 > RECONNECT_INTERVAL_MS) {
                    lLastReconnectTime = now;
                    reconnectTry();
                } else {
                    sleep();
                }
            } else if (eConnectionState == ConnectionState.WAITING_FOR_HELLO_REPLY ||
                    eConnectionState == ConnectionState.WAITING_FOR_LOGIN_REPLY ||
                    eConnectionState == ConnectionState.NORMAL ||
                    eConnectionState == ConnectionState.NORMAL_UPDATING) {
                // Try to read data from server
                Message xIncomingMessage = null;
                try {
                    xIncomingMessage = readMessage(xServerConnection.getInputStream());
                } catch (Exception xE) {
                    // just ignore, we don't want to fill our log with useless trash
                }
                // A null here comes from end of stream, a bad length, or a swallowed exception.
                // NORMAL moves to TEMP_DISCONNECTED and listeners are notified so reconnection
                // begins. NORMAL_UPDATING goes straight to IDLE with no notification, because an
                // update session is never reconnected. In the WAITING_* states the connection is
                // left for the login or HELLO code to clean up, and the thread only sleeps to
                // avoid a busy loop.
                if (xIncomingMessage == null) {
                    // We have no data, disconnect
                    // See what our next state should be
                    log("Server.serviceThreadRun() - failed to receive message");
                    boolean bNotify = false;
                    boolean bSleep = false;
                    // The state is read again under the lock because another thread may have
                    // changed it since the snapshot above was taken.
                    synchronized (this) {
                        if (m_eConnectionState == ConnectionState.NORMAL) {
                            if (m_xServerConnection != null) {
                                try {
                                    m_xServerConnection.close();
                                } catch (Exception xE) {
                                    com.zennenia.tc.Common.logException(xE);
                                }
                                m_xServerConnection = null;
                            }
                            m_eConnectionState = ConnectionState.TEMP_DISCONNECTED;
                            bNotify = true;
                        } else if (m_eConnectionState == ConnectionState.NORMAL_UPDATING) {
                            if (m_xServerConnection != null) {
                                try {
                                    m_xServerConnection.close();
                                } catch (Exception xE) {
                                    com.zennenia.tc.Common.logException(xE);
                                }
                                m_xServerConnection = null;
                            }
                            m_eConnectionState = ConnectionState.IDLE;
                        } else {
                            bSleep = true;
                        }
                    }
                    if (bNotify) {
                        notifyConnectionStateListeners();
                    }
                    if (bSleep) {
                        sleep();
                    }
                } else {
                    // We are gut the message. Dispatch it.
                    log("Server.serviceThreadRun() - got message: " + xIncomingMessage);
                    ConnectionTester.get().notifyRx();
                    ServerIncomingMsgDispatcher.get().put(xIncomingMessage);
                }
            } else {
                // We are in Idle state
                sleep();
            }
        }
    }

    // This function is called in the context of serviceThreadRun()
    private void reconnectTry() {
        log("Server.reconnectTry() - begin");
        // Check current state, need to stay in TempDisconnected state
        synchronized (this) {
            if (m_eConnectionState != ConnectionState.TEMP_DISCONNECTED) {
                return;
            }

            // Close old connection
            if (m_xServerConnection != null) {
                try {
                    m_xServerConnection.close();
                } catch (Exception xE) {
                    com.zennenia.tc.Common.logException(xE);
                }
                m_xServerConnection = null;
            }
        }

        // Create connection object
        ServerConnection xServerConnection =
                ServerConnectionFactory.createGateServerConnection();

        // Try to connect
        boolean connected = tryConnect(xServerConnection);
        // connect() runs without holding the lock, so other threads are not blocked while the
        // connection is being set up. The state stays TEMP_DISCONNECTED during that time.
        synchronized (this) {
            if (!connected) {
                // We are failed to connect
                log("Server.reconnectTry() - failed to connect");
                m_eConnectionState = ConnectionState.TEMP_DISCONNECTED;
                return;
            }
            m_xServerConnection = xServerConnection;
            m_eConnectionState = ConnectionState.WAITING_FOR_LOGIN_REPLY;
        }

        // Now send LOGIN request and wait for reply (Async call)
        log("Server.reconnectTry() - sending LOGIN request");
        // The saved credentials are read without the lock. A fingerprint or Active Directory login
        // also saves its login and pass from the reply, so it takes the password branch here. If
        // none of them are set, a request with only a header is sent, and any failure reply keeps
        // the state in TEMP_DISCONNECTED.
        Message xRequest = new Message();
        try {
            xRequest.putRequestHeader(ServerProtocol.GATE_LOGINV3_REQUEST);
            if(m_sLogin != null && m_sPass != null) {
                xRequest.putInt(3); // login type: simple password
                xRequest.putInt(270); // reserved, user login code
                xRequest.putStr(m_sLogin); // login
                byte[] bPassHash = ServerHashHelper.calcPassHash(m_sPass, false); // password hash
                xRequest.putBin(bPassHash);
                xRequest.putInt(Common.getLocaleCode()); // locale code
            } else if(m_sKey != null) {
                xRequest.putInt(4); // login type: smartcard
                xRequest.putInt(270); // reserved, user login code
                byte[] bKey = com.zennenia.tc.Common.strToKey(m_sKey);
                xRequest.putBin(bKey);
                xRequest.putInt(Common.getLocaleCode()); // locale code
            }
        } catch (Exception xE) {
            com.zennenia.tc.Common.logException(xE);
        }
        // This is an asynchronous request, unlike the initial login. The reply or its timeout
        // arrives later through m_xReconnectLoginReplyListener, and that decides whether the state
        // becomes NORMAL or goes back to TEMP_DISCONNECTED.
        sendRequest(xRequest, 5000, m_xReconnectLoginReplyListener);
    }

    // Called when the re-login reply arrives
    private void onReconnectLoginReplyReceived(Message xReply) {
        log("Server.onReconnectLoginReplyReceived() - begin");
        // We have reply, our state should be WaitingForLoginReply, lock
        synchronized (this) {
            // A reply that arrives after a timeout or a disconnect finds a different state and is
            // dropped.
            if (m_eConnectionState != ConnectionState.WAITING_FOR_LOGIN_REPLY) {
                // We are in unexpected state. Should not happen
                return;
            }

            // OK, we have reply, parse it
            // First let's read result code
            int iResult = -1;
            ServerInfo xServerInfo = null;
            try {
                iResult = xReply.extractInt();

                if (iResult == 0) {
                    if(m_sLogin != null && m_sPass != null) {
                        xServerInfo = new ServerInfo(xReply, m_sPass);
                    } else if(m_sKey != null) {
                        xServerInfo = new ServerInfo(xReply, m_sKey);
                    }
                }
            } catch (Message.EndOfBufferException xE) {
                com.zennenia.tc.Common.logException(xE);
                log("Server.onReconnectLoginReplyReceived() - Failed to extract result code from the LOGIN reply");
                // Close the old connection
                if (m_xServerConnection != null) {
                    try {
                        m_xServerConnection.close();
                    } catch (Exception xE2) {
                        com.zennenia.tc.Common.logException(xE2);
                    }
                    m_xServerConnection = null;
                }
                // Change state
                m_eConnectionState = ConnectionState.TEMP_DISCONNECTED;
                // That's all
                return;
            }

            log("Server.onReconnectLoginReplyReceived() - Got LOGIN reply, result code is " + iResult);
            if (iResult != 0) {
                // Close the old connection
                if (m_xServerConnection != null) {
                    try {
                        m_xServerConnection.close();
                    } catch (Exception xE) {
                        com.zennenia.tc.Common.logException(xE);
                    }
                    m_xServerConnection = null;
                }
                // Change state
                m_eConnectionState = ConnectionState.TEMP_DISCONNECTED;
                // That's all
                return;
            }

            log("Server.onReconnectLoginReplyReceived() - Logged in successfully");
            m_eConnectionState = ConnectionState.NORMAL;

            // xServerInfo is null when no saved credentials matched. In that case the state still
            // becomes NORMAL, but the activation status is not updated.
            if (xServerInfo != null) {
                ModuleManager.get().setActivationStatusByServer(xServerInfo);
            }
        }

        notifyConnectionStateListeners();
    }

    // Called when the re-login reply times out
    private void onReconnectLoginReplyTimedout() {
        log("Server.onReconnectLoginReplyTimedout() - begin");
        // We have failed to receive reply, our state should be WaitingForLoginReply, lock
        synchronized (this) {
            // If the reply has already been handled, or the state has moved on, a late timeout
            // must not tear down a connection that is now working.
            if (m_eConnectionState != ConnectionState.WAITING_FOR_LOGIN_REPLY) {
                // We are in unexpected state. Should not happen
                return;
            }
            // Close the old connection
            if (m_xServerConnection != null) {
                try {
                    m_xServerConnection.close();
                } catch (Exception xE) {
                    com.zennenia.tc.Common.logException(xE);
                }
                m_xServerConnection = null;
            }

            // Change state
            m_eConnectionState = ConnectionState.TEMP_DISCONNECTED;
            // That's all
        }
    }

    // Disconnects from server and initiates reconnection attempts
    // Does nothing (no reconnection attempt) if current status is not NORMAL
    void tempDisconnect() {
        boolean bNotify = false;

        synchronized (this) {
            // Only an established session is reconnected. Calls made in any other state do
            // nothing.
            if (m_eConnectionState != ConnectionState.NORMAL) {
                return;
            }

            if (m_xServerConnection != null) {
                try {
                    m_xServerConnection.close();
                } catch (Exception xE) {
                    com.zennenia.tc.Common.logException(xE);
                }
                m_xServerConnection = null;
            }
            m_eConnectionState = ConnectionState.TEMP_DISCONNECTED;
            bNotify = true;
        }

        if (bNotify) {
            notifyConnectionStateListeners();
        }
    }

    public static void log(String s) {
        if (m_bDebugLog) {
            s = new java.util.Date().toString() + ": " + s;
            com.zennenia.tc.Common.log("[SERVERLOG] " + s);
            System.out.println(s);
        }
    }

    // Returns null if there is no server information received so far
    // Do not modify the object that you get using this function
    public ServerInfo getServerInfo() {
        // This is read without the lock, so a caller may see the value from before the latest
        // connect.
        return m_xServerInfo;
    }

    /*
    This function performs connect sequence only without any login requests
    in order to be able to send for example SET_CFG_ITEM messages without privileges
    check. It is for database update process.
    */
    public ServerResult connectUpdate() {
        log("Server.connectUpdate() - begin");

        // Connect to the server
        synchronized (this) {
            // Do not proceed if we are in non-idle state
            if (m_eConnectionState != ConnectionState.IDLE) {
                log("Server.connectUpdate(): Giving up since m_eConnectionState != ConnectionState.IDLE");
                com.zennenia.tc.Common.log("Server.connectUpdate() error: m_eConnectionState=" + m_eConnectionState);
                return ServerResult.INTERNAL_ERROR;
            }
            // Client is allowed to be in Idle state only
            // Create connection object
            ServerConnection xServerConnection =
                    ServerConnectionFactory.createGateServerConnection();

            // Try to connect
            if (!tryConnect(xServerConnection)) {
                // We are failed.
                log("Server.connectUpdate(): Failed to connect");
                return ServerResult.FAILED_TO_CONNECT;
            } else {
                // OK, we are connected.
                m_xServerConnection = xServerConnection;
                // No login is performed. The session stays in NORMAL_UPDATING until
                // disconnectUpdate, and if the link is lost it drops to IDLE instead of
                // reconnecting.
                m_eConnectionState = ConnectionState.NORMAL_UPDATING;
            }
        }
        log("Server.connectUpdate(): connected.");
        return ServerResult.OK;
    }

    /*
    This function performs disconnect after table update
    */
    public void disconnectUpdate() {
        toIdle();
    }

    public String getLogin() {
        return m_sLogin;
    }

    public String getPass() {
        return m_sPass;
    }

    // Connects and keeps the reason of a failure for ServerConnectResult
    private boolean tryConnect(ServerConnection xServerConnection) {
        try {
            xServerConnection.connect();
            m_sConnectDetails = "";
            return true;
        } catch (Exception xE) {
            m_sConnectDetails = String.valueOf(xE.getMessage());
            log("Server.tryConnect() - " + xE);
            try {
                xServerConnection.close();
            } catch (Exception xE2) {
                // nothing more to release
            }
            return false;
        }
    }

    // Session uuid of the current OAuth login, null if the login was not made through OAuth
    public String getUuid() {
        return m_sUuid;
    }

    // Card reader parameters of the last public announce, null if the server sent none
    public Map<String, Object> getMifareParams() {
        return m_xMifareParams;
    }

    // Local address of the connection to the server, null when not connected
    public String getLocalIpAddress() {
        synchronized (this) {
            return m_xServerConnection == null ? null : m_xServerConnection.getLocalIpAddress();
        }
    }

    // A session can be ended only while there is a connection to send the request on
    public boolean canEndSession() {
        synchronized (this) {
            return m_xServerConnection != null;
        }
    }

    // Asks the server to close the OAuth session of this client; nothing to do for other logins
    public void endOauthSessionRequest() throws Message.EndOfBufferException {
        String sUuid = m_sUuid;
        if (sUuid == null) {
            return;
        }
        Message xRequest = new Message();
        xRequest.putRequestHeader(ServerProtocol.GATE_LOGINV3_REQUEST);
        xRequest.putInt(9); // login type: end of OAuth session
        xRequest.putInt(270); // reserved, user login code
        xRequest.putStr(sUuid);
        Message xReply = ServerRequestor.request(xRequest, 5000);
        if (xReply == null) {
            throw new IllegalStateException(ServerResult.REPLY_TIMEDOUT.getMsgText());
        }
        int iResult = xReply.extractInt();
        if (iResult != 0) {
            throw new IllegalStateException(ServerResult.SERVER_REPORTS_OTHER_ERROR.getMsgText() + " (" + iResult + ")");
        }
        m_sUuid = null;
    }

    // Returns true (after telling the user) when there is no connection to the server
    public boolean showErrorIfNotConnected() {
        if (isConnected()) {
            return false;
        }
        Common.infoNoOwner(Common.getStr("Common.noSphinxd"));
        return true;
    }

    // Tells the server that data its conditions depend on has changed
    public void notifyServerAboutCondRelatedChanges() {
        if (!isConnected()) {
            return;
        }
        Message xMessage = new Message();
        try {
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SYNCCOND);
        } catch (Message.EndOfBufferException xE) {
            com.zennenia.tc.Common.logException(xE);
        }
        sendAsync(xMessage);
    }

    /**
     * Request to a data provider of the server reached through its gate code: the operation
     * (SUBSCRIBE, READ, CREATE, UPDATE, REMOVE) and its JSON argument go out, the reply carries a
     * result code (0 = done) and a JSON text, which is returned. SUBSCRIBE first registers the
     * listener for the provider's change messages (async messages with the gate code).
     */
    public static String gateProviderSpeakerRequest(int gateCode, int operation, JSONObject request, ServerAsyncListener listener)
            throws Message.EndOfBufferException, ExecutionException, InterruptedException {
        if (operation == SUBSCRIBE && listener != null) {
            get().addAsyncListener(gateCode, listener);
        }
        Message xRequest = new Message();
        xRequest.putRequestHeader(gateCode);
        xRequest.putInt(operation);
        xRequest.putStr(request == null ? "" : request.toString(), true);
        Message xReply = ServerRequestor.request(xRequest);
        if (xReply == null) {
            throw new ExecutionException(new IllegalStateException("No reply to gate request " + gateCode));
        }
        int iResult = xReply.extractInt();
        String sData = xReply.extractStr();
        if (iResult != 0) {
            throw new ExecutionException(new IllegalStateException("Gate request " + gateCode + " failed (" + iResult + "): " + sData));
        }
        return sData;
    }

    // Subscribes the listener to the async messages of a gate code and tells the server so
    public static void simpleGateSubscribe(int gateCode, ServerAsyncListener listener) {
        get().addAsyncListener(gateCode, listener);
        sendSimpleGateOperation(gateCode, SUBSCRIBE);
    }

    public static void simpleGateUnsubscribe(int gateCode, ServerAsyncListener listener) {
        get().delAsyncListener(gateCode, listener);
        sendSimpleGateOperation(gateCode, UNSUBSCRIBE);
    }

    private static void sendSimpleGateOperation(int gateCode, int operation) {
        Message xMessage = new Message();
        try {
            xMessage.putAsyncHeader(gateCode);
            xMessage.putInt(operation);
        } catch (Message.EndOfBufferException xE) {
            com.zennenia.tc.Common.logException(xE);
        }
        get().sendAsync(xMessage);
    }
}
