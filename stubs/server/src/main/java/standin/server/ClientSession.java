package standin.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One client connection: reads its messages and answers them (see StandInServer; the requests
 * beyond announce, login, ping, licence and DBJSON are in Requests).
 */
final class ClientSession implements Runnable {
    // request codes (server/ServerProtocol) and their reply codes
    private static final int HELLO = 105, HELLO_REPLY = 106;
    private static final int LOGIN = 107, LOGIN_REPLY = 108;
    private static final int PING = 29, PING_REPLY = 30;
    private static final int LICENCE = 260, LICENCE_REPLY = 261;
    private static final int DBJSON = 296, DBJSON_REPLY = 297;
    private static final int ASYNC_CURRENTTIME = 34;
    private static final int ASYNC_SENDDEVSTATES = 5, ASYNC_DEVICESTATEGROUP = 85;
    private static final int DEV_EV = 109;

    // login result codes the client maps to ServerResult (code n = the n-th SERVER_REPORTS_*)
    private static final int OK = 0, WRONG_IFACE = 1, DB_ERROR = 2, UNKNOWN_LOGIN = 3, WRONG_PASS = 4,
            WRONG_DBVER = 5, UNKNOWN_CARD = 6, UNKNOWN_TEMPLATE = 7, UNKNOWN_AD_USER = 8, SSPI_NOT_SUPPORT = 12,
            UNKNOWN_AUTH_TYPE = 16, OTHER_ERROR = 99;

    // DBJSON operations (Server.SUBSCRIBE .. REMOVE, JsonEntityProvider's STRUCTURES)
    private static final int SUBSCRIBE = 0, READ = 1, CREATE = 2, UPDATE = 3, REMOVE = 4, STRUCTURES = 5;

    private static final int DB_TYPE_EXTERNAL_MYSQL = 3;

    final StandInServer server;
    private final Socket socket;
    private final OutputStream out;
    private volatile Db.Operator operator;
    /** Gate codes whose change events this client subscribed to (DBJSON and other providers). */
    private final Set<Integer> subscribedGates = ConcurrentHashMap.newKeySet();
    /** Access points and employees whose device events this client asked for (async 88); null: none. */
    private volatile java.util.BitSet devMask;
    private volatile Set<Integer> devEmps = Set.of();

    ClientSession(StandInServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    @Override
    public void run() {
        String peer = String.valueOf(socket.getRemoteSocketAddress());
        StandInServer.log(peer + " connected");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            for (Frame f; (f = Frame.read(in)) != null; ) {
                try {
                    if (f.type == Frame.REQUEST)
                        onRequest(f);
                    else
                        onAsync(f);
                } catch (Exception e) {
                    // a message that cannot be read or answered ends only itself (a broken
                    // connection ends the loop at the next read)
                    StandInServer.log(peer + " message " + f.code + ": " + e);
                }
            }
        } catch (IOException e) {
            StandInServer.log(peer + " " + e);
        } finally {
            server.sessions.remove(this);
            server.state.releaseLocks(this);
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            StandInServer.log(peer + " disconnected");
        }
    }

    private void onRequest(Frame f) throws Exception {
        switch (f.code) {
            case HELLO -> reply(f, HELLO_REPLY, hello(f));
            case LOGIN -> {
                reply(f, LOGIN_REPLY, login(f));
                sendTime();
            }
            case PING -> reply(f, PING_REPLY, new Frame.Out().putInt(0));
            case LICENCE -> reply(f, LICENCE_REPLY, licence(f));
            case DBJSON -> reply(f, DBJSON_REPLY, dbJson(f));
            default -> {
                Requests.Handler h = Requests.REQUESTS.get(f.code);
                if (h == null) {
                    StandInServer.log(socket.getRemoteSocketAddress() + " request " + f.code + " is not served by the stand-in");
                    return;
                }
                Frame.Out r = h.handle(this, f);
                if (r != null)
                    reply(f, Requests.replyCode(f.code), r);
            }
        }
    }

    private void onAsync(Frame f) throws Exception {
        if (f.code == ASYNC_SENDDEVSTATES) {
            sendDeviceStates();
            return;
        }
        Requests.AsyncHandler h = Requests.ASYNCS.get(f.code);
        if (h != null)
            h.handle(this, f);
        else    // other commands and notices: nothing the stand-in holds changes, nothing to answer
            StandInServer.log(socket.getRemoteSocketAddress() + " async " + f.code + " (nothing to answer)");
    }

    Db.Operator operator() {
        return operator;
    }

    /** Sends an async message to this client. */
    void sendAsync(int code, Frame.Out payload) {
        try {
            send(payload.toMessage(Frame.ASYNC, -1, code));
        } catch (IOException e) {
            StandInServer.log(socket.getRemoteSocketAddress() + " async " + code + ": " + e);
        }
    }

    void subscribe(int gateCode, boolean on) {
        if (on)
            subscribedGates.add(gateCode);
        else
            subscribedGates.remove(gateCode);
    }

    void setDevMask(java.util.BitSet aps, Set<Integer> emps) {
        devEmps = emps;
        devMask = aps;
    }

    /**
     * A device event (async 109, kind 0: a log record) to this client, if its device mask holds
     * the event's access point or employee.
     */
    void sendDevEvent(Db.LogRow row) {
        java.util.BitSet mask = devMask;
        if (operator == null || mask == null || !(mask.get(row.ap()) || (row.emp() > 0 && devEmps.contains(row.emp()))))
            return;
        sendAsync(DEV_EV, new Frame.Out().putByte(0).putDatetime(row.time()).putInt(row.ap()).putInt(row.emp())
                .putInt(row.data().length).putBin(row.data()));
    }

    /** IPv4 address of the client as an int (0 for another kind of address). */
    int peerIpv4() {
        byte[] a = socket.getInetAddress().getAddress();
        return a.length == 4 ? ((a[0] & 0xff) << 24) | ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8) | (a[3] & 0xff) : 0;
    }

    private void reply(Frame request, int code, Frame.Out payload) throws IOException {
        send(payload.toMessage(Frame.REPLY, request.trid, code));
    }

    private synchronized void send(byte[] message) throws IOException {
        out.write(message);
        out.flush();
    }

    /** Public announce: operator logins, database version, software version, simple authentication. */
    private Frame.Out hello(Frame f) throws IOException {
        Frame.Out r = new Frame.Out();
        if (f.getInt() != 3)
            return r.putInt(WRONG_IFACE);
        try {
            var logins = server.db.operatorLogins();
            Integer dbVer = server.db.dbVersion();
            Map<String, Object> params = server.db.cardReaderParams();
            r.putInt(OK);
            logins.forEach(r::putStr);
            r.putStr("");
            r.putInt(dbVer == null ? -1 : dbVer).putStr(server.softwareVersion);
            r.putInt(0);            // no login through Active Directory
            r.putInt(0);            // simple authentication
            r.putInt(params.size());
            params.forEach((name, value) -> {
                r.putStr(name);
                if (value instanceof Integer i)
                    r.putInt(0).putInt(i);
                else
                    r.putInt(1).putStr((String) value);
            });
            return r;
        } catch (SQLException e) {
            StandInServer.log("hello: " + e);
            return new Frame.Out().putInt(DB_ERROR);
        }
    }

    private Frame.Out login(Frame f) throws IOException {
        int kind = f.getInt();
        f.getInt(); // reserved
        try {
            Integer dbVer = server.db.dbVersion();
            Db.Operator op;
            boolean sendCredentials = false;
            switch (kind) {
                case 3 -> { // login and MD5 of the password
                    String login = f.getStr();
                    byte[] hash = f.getBin(16);
                    op = server.db.operatorByLogin(login);
                    if (op == null)
                        return result(UNKNOWN_LOGIN, "unknown login " + login);
                    if (!Arrays.equals(MessageDigest.getInstance("MD5").digest(op.password()), hash))
                        return result(WRONG_PASS, "wrong password for " + login);
                }
                case 4 -> { // card key
                    op = server.db.operatorByCard(f.getBin(8));
                    if (op == null)
                        return result(UNKNOWN_CARD, "unknown card");
                }
                case 5 -> { // fingerprint template: the stand-in keeps no templates to match
                    return result(UNKNOWN_TEMPLATE, "template login");
                }
                case 6 -> { // directory user and domain
                    String userDn = f.getStr(), domain = f.getStr();
                    op = server.db.operatorByDirectory(domain, userDn);
                    if (op == null)
                        return result(UNKNOWN_AD_USER, "unknown directory user " + userDn);
                    sendCredentials = true;
                }
                case 7 -> { // Windows single sign-on needs a Windows domain the stand-in does not have
                    return result(SSPI_NOT_SUPPORT, "single sign-on");
                }
                case 8 -> { // OAuth: the stand-in announces simple authentication only
                    return result(UNKNOWN_AUTH_TYPE, "OAuth login");
                }
                default -> {
                    return result(OTHER_ERROR, "login kind " + kind);
                }
            }
            if (dbVer == null || dbVer != StandInServer.REQUIRED_DB_VER)
                return result(WRONG_DBVER, "database version " + dbVer);

            Frame.Out r = new Frame.Out().putInt(OK);
            if (sendCredentials)
                r.putStr(op.login()).putStr(new String(op.password(), java.nio.charset.StandardCharsets.UTF_8));
            // server info: operator id, session token, database settings of this machine
            byte[] token = new byte[32];
            new SecureRandom().nextBytes(token);
            r.putInt(op.id()).putBin(token);
            r.putInt(DB_TYPE_EXTERNAL_MYSQL).putStr(server.dbHost).putInt(server.dbPort).putStr(server.dbUser);
            r.putStr("");   // the database account has no password
            r.putInt(0);    // object limit (not used)
            r.putInt(0);    // sync policy
            r.putInt(0);    // licence data: none
            r.putInt(0);    // licence status
            operator = op;
            StandInServer.log(socket.getRemoteSocketAddress() + " logged in as " + op.login() + " (id " + op.id() + ")");
            return r;
        } catch (SQLException e) {
            StandInServer.log("login: " + e);
            return new Frame.Out().putInt(DB_ERROR);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Frame.Out result(int code, String why) {
        StandInServer.log(socket.getRemoteSocketAddress() + " login refused (" + code + "): " + why);
        return new Frame.Out().putInt(code);
    }

    /**
     * Licence requests: 1 the licence state (status 0, every field empty: no licence of any
     * kind), 2 load a licence file (refused: the stand-in has no system id a file could be bound
     * to, code 3), 3 delete the licence file (there is none; done).
     */
    private Frame.Out licence(Frame f) throws IOException {
        int sub = f.remaining() >= 4 ? f.getInt() : 1;
        if (sub == 2)
            return new Frame.Out().putInt(3);
        if (sub == 3)
            return new Frame.Out().putInt(0);
        Frame.Out r = new Frame.Out().putInt(0);
        for (int i = 0; i < 9; i++)
            r.putInt(0);
        return r;
    }

    private Frame.Out dbJson(Frame f) throws IOException {
        int op = f.getInt();
        String arg = f.getStr();
        if (operator == null)
            return new Frame.Out().putInt(1).putStr("not logged in");
        try {
            JSONObject request = arg.isEmpty() ? new JSONObject() : new JSONObject(arg);
            switch (op) {
                case SUBSCRIBE -> {
                    subscribe(DBJSON, true);
                    return new Frame.Out().putInt(0).putStr("");
                }
                case READ -> {
                    Object filter = request.opt("filter");
                    JSONArray rows = server.db.readEntities(request.getString("entityName"),
                            filter instanceof JSONObject jf ? jf : null);
                    return new Frame.Out().putInt(0).putStr(rows.toString());
                }
                case CREATE, UPDATE, REMOVE -> {
                    JSONObject obj = request.getJSONObject("object");
                    String name = obj.getString("entityName");
                    int key = obj.getInt("key");
                    JSONObject value = obj.getJSONObject("value");
                    String event;
                    if (op != CREATE && key < 0) {
                        // A row this client created keeps key -1 in its cache until the ADD event
                        // reaches it (Globals.setParamOrThrow): the row is found by its unique field.
                        JSONObject stored = server.db.findByUniqueKey(name, value);
                        if (stored != null)
                            key = stored.getInt("key");
                    }
                    if (op == CREATE) {
                        try {
                            key = server.db.createEntity(name, value);
                        } catch (SQLIntegrityConstraintViolationException e) {
                            // The row with this unique key was created first by another request
                            // (the client creates missing default parameters from several threads):
                            // that row stands, and nothing changed.
                            JSONObject stored = server.db.findByUniqueKey(name, value);
                            if (stored == null)
                                throw e;
                            return new Frame.Out().putInt(0).putStr(stored.toString());
                        }
                        event = "ADD";
                    } else if (op == UPDATE) {
                        server.db.updateEntity(name, key, value);
                        event = "UPDATE";
                    } else {
                        server.db.removeEntity(name, key);
                        event = "REMOVE";
                    }
                    JSONObject changed = new JSONObject().put("entityName", name).put("key", key).put("value", value);
                    server.pushGateEvent(DBJSON, new JSONObject().put("event", event).put("object", changed).toString());
                    return new Frame.Out().putInt(0).putStr(changed.toString());
                }
                case STRUCTURES -> {
                    return new Frame.Out().putInt(0).putStr(server.db.structures().toString());
                }
                default -> {
                    return new Frame.Out().putInt(1).putStr("unknown operation " + op);
                }
            }
        } catch (Exception e) {
            StandInServer.log("dbjson " + op + ": " + e);
            return new Frame.Out().putInt(2).putStr(String.valueOf(e.getMessage()));
        }
    }

    /** A change of a gate provider's object, to this client if it subscribed to that gate. */
    void sendGateEvent(int gateCode, String eventJson) {
        if (subscribedGates.contains(gateCode))
            sendAsync(gateCode, new Frame.Out().putStr(eventJson));
    }

    /** States of the devices in the database (StandInServer.deviceStates). */
    private void sendDeviceStates() {
        if (operator == null)
            return;
        try {
            sendAsync(ASYNC_DEVICESTATEGROUP, server.deviceStates(null));
        } catch (SQLException e) {
            StandInServer.log("device states: " + e);
        }
    }

    /** Server time (year, month 1-12, day, hour, minute, second, millisecond) to a logged-in client. */
    void sendTime() {
        if (operator == null)
            return;
        LocalDateTime t = LocalDateTime.now();
        try {
            send(new Frame.Out().putInt(t.getYear()).putInt(t.getMonthValue()).putInt(t.getDayOfMonth())
                    .putInt(t.getHour()).putInt(t.getMinute()).putInt(t.getSecond()).putInt(t.getNano() / 1_000_000)
                    .toMessage(Frame.ASYNC, -1, ASYNC_CURRENTTIME));
        } catch (IOException e) {
            StandInServer.log("time sync: " + e);
        }
    }
}
