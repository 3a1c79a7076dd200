package standin.server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the program's server, the separate program that commands the door controllers and
 * that the desktop client logs in to. It speaks the client's binary protocol on 127.0.0.1 (the
 * gate port of the client settings, 3308) and answers from the MariaDB database of this machine:
 * public announce (simple authentication, operator logins), login checked against the operators
 * in PERSONAL, server info carrying this machine's database settings and no licence data, ping,
 * time sync, the DBJSON entity gate and an empty licence state, its own status (server ports,
 * database, licence) for the status manager, and the other requests of the client's jobs (see
 * Requests). Rows that appear in the event log go to the clients as device events. It stands in
 * for the program's own controllers too: those of DEVICES are reported online, with the model and
 * version the database holds for them; what is written to them (configuration, memory, access
 * point modes, alarm line states) is kept in memory (ServerState) and reported back. Other devices
 * are reported with no data, and commands to them are acknowledged.
 *
 * Settings (system properties): standin.port (3308), standin.db.host (127.0.0.1),
 * standin.db.port (3306), standin.db.name (TC-DB-MAIN), standin.db.user (tc),
 * standin.db.password (empty), standin.versionDir (folder with version.number and build.number).
 */
public final class StandInServer {
    /** Database version this release works with (the client's Main.REQUIRED_DB_VER). */
    static final int REQUIRED_DB_VER = 392;

    final Db db;
    final ServerState state = new ServerState();
    final int port;
    final String dbHost;
    final int dbPort;
    final String dbName;
    final String dbUser;
    final String softwareVersion;
    final List<ClientSession> sessions = new CopyOnWriteArrayList<>();

    private StandInServer(int port, String dbHost, int dbPort, String dbName, String dbUser, String dbPassword, String softwareVersion) {
        this.port = port;
        this.dbHost = dbHost;
        this.dbPort = dbPort;
        this.dbName = dbName;
        this.dbUser = dbUser;
        this.softwareVersion = softwareVersion;
        this.db = new Db("jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName
                + "?characterEncoding=UTF-8&connectTimeout=5000", dbUser, dbPassword);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("standin.port", 3308);
        StandInServer server = new StandInServer(port,
                System.getProperty("standin.db.host", "127.0.0.1"),
                Integer.getInteger("standin.db.port", 3306),
                System.getProperty("standin.db.name", "TC-DB-MAIN"),
                System.getProperty("standin.db.user", "tc"),
                System.getProperty("standin.db.password", ""),
                readVersion(System.getProperty("standin.versionDir")));

        // Time sync: every logged-in client gets the server time once a minute.
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "time-sync");
            t.setDaemon(true);
            return t;
        }).scheduleAtFixedRate(() -> server.sessions.forEach(ClientSession::sendTime), 60, 60, TimeUnit.SECONDS);
        // Device events: new rows of the event log, once a second.
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "device-events");
            t.setDaemon(true);
            return t;
        }).scheduleWithFixedDelay(server::relayNewLogs, 1, 1, TimeUnit.SECONDS);

        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            log("listening on " + listener.getLocalSocketAddress() + ", database " + server.dbHost + ":" + server.dbPort);
            while (true) {
                Socket socket = listener.accept();
                ClientSession session = new ClientSession(server, socket);
                server.sessions.add(session);
                Thread t = new Thread(session, "client-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            }
        }
    }

    /** "version.build" from the program's version files, "" when they are not given. */
    private static String readVersion(String dir) {
        if (dir == null)
            return "";
        try {
            Properties p = new Properties();
            try (var in = Files.newInputStream(Path.of(dir, "version.number"))) {
                p.load(in);
            }
            try (var in = Files.newInputStream(Path.of(dir, "build.number"))) {
                p.load(in);
            }
            return p.getProperty("version.number") + "." + p.getProperty("build.number");
        } catch (Exception e) {
            log("version files not read: " + e);
            return "";
        }
    }

    /** Id of the last event log row passed on to the clients (-1: not read yet). */
    private int lastLogId = -1;

    /**
     * Device events: the real server writes each controller event to the event log and sends it
     * (async 109) to the clients whose device mask holds its access point or employee. The
     * stand-in commands no controller, so its events are the rows that appear in the event log
     * after it started; each one goes out once.
     */
    void relayNewLogs() {
        try {
            if (lastLogId < 0) {
                lastLogId = db.lastLogId();
                return;
            }
            for (Db.LogRow row : db.logsAfter(lastLogId)) {
                lastLogId = row.id();
                sessions.forEach(s -> s.sendDevEvent(row));
            }
        } catch (java.sql.SQLException e) {
            log("event log: " + e);
        }
    }

    /**
     * States of the devices in the database (async 85: id in the upper 24 bits, state in the low
     * byte, -1 ends the list), all of them or only the given ones: the program's own controllers
     * are online with data (0x30) in their mode (low bits); the stand-in reaches no other device,
     * so those have no data (0).
     */
    Frame.Out deviceStates(java.util.Set<Integer> only) throws java.sql.SQLException {
        java.util.Set<Integer> controllers = new java.util.HashSet<>();
        db.controllers().forEach(c -> controllers.add(c.id()));
        Frame.Out r = new Frame.Out();
        for (int id : db.deviceIds())
            if (only == null || only.contains(id))
                r.putInt(id << 8 | (controllers.contains(id) ? 0x30 | state.mode(id) : 0));
        return r.putInt(-1);
    }

    /** Sends a change of a gate provider's object to every client that subscribed to that gate. */
    void pushGateEvent(int gateCode, String eventJson) {
        for (ClientSession s : sessions)
            s.sendGateEvent(gateCode, eventJson);
    }

    /** Sends an async message to every logged-in client but one (null: to all). */
    void broadcast(int code, Frame.Out payload, ClientSession except) {
        for (ClientSession s : sessions)
            if (s != except && s.operator() != null)
                s.sendAsync(code, payload);
    }

    static void log(String s) {
        System.out.println(java.time.LocalDateTime.now() + " " + s);
    }
}
