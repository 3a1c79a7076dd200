package standin.server;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Stand-in for the server's status manager: the state of the server's own parts that the client
 * shows in the status bar and the status tree (async 212). The stand-in reports itself: the port
 * it listens on for the clients, the database it works with (and its version), and the licence
 * state it sends (no licence data). Each part is an entity under the folder ("Server", "0"), in
 * the two forms the client reads: StatusManager's entities with parameters, and
 * StatusManagerDataHolder's modules with reports.
 */
final class ServerStatus {
    private ServerStatus() {
    }

    /** Status codes of StatusManager/SmStatus. */
    private static final int UNKNOWN = 0, OK = 1, ERROR = 2;

    /** One part: type and id, status, and its parameters (name, shown value). */
    private record Entity(String type, String id, int status, List<String[]> params) {}

    private static List<Entity> entities(StandInServer server) {
        int dbStatus;
        String dbVersion;
        try {
            Integer v = server.db.dbVersion();
            dbStatus = v != null && v == StandInServer.REQUIRED_DB_VER ? OK : ERROR;
            dbVersion = String.valueOf(v);
        } catch (SQLException e) {
            dbStatus = ERROR;
            dbVersion = String.valueOf(e.getMessage());
        }
        return List.of(
                new Entity("ServerPorts", "0", OK, List.<String[]>of(new String[] {"gate", "127.0.0.1:" + server.port})),
                new Entity("Database", "0", dbStatus, List.of(
                        new String[] {"address", server.dbHost + ":" + server.dbPort + "/" + server.dbName},
                        new String[] {"version", dbVersion})),
                new Entity("Licence", "0", UNKNOWN, List.<String[]>of(new String[] {"status", "$SM.Types.Licence.none"})));
    }

    /**
     * StatusManager's form: 1 (entities updated), then per entity type, id, parent type and id,
     * name (empty: the client names it by its type), status byte and the parameters, each with one
     * log entry (time, status, text, extended text); an empty type ends the list. With a type,
     * only that entity (for a full subscription).
     */
    static Frame.Out entities(StandInServer server, String type, String id) {
        Frame.Out r = new Frame.Out().putByte(1);
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (Entity e : entities(server)) {
            if (type != null && !(e.type.equals(type) && e.id.equals(id)))
                continue;
            r.putStr(e.type).putStr(e.id).putStr("Server").putStr("0").putStr("").putByte(e.status).putInt(e.params.size());
            for (String[] p : e.params)
                r.putStr(p[0]).putInt(1).putDatetime(now).putByte(e.status).putStr(p[1]).putStr("");
        }
        return r.putStr("");
    }

    /**
     * StatusManagerDataHolder's form: per module type, id, parent type and id, name, then its
     * reports (status 0 ok, 1 error, 2 unknown; time, text, extended text) ending with a negative
     * status; an empty type ends the list.
     */
    static Frame.Out holderReport(StandInServer server) {
        Frame.Out r = new Frame.Out();
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (Entity e : entities(server)) {
            StringBuilder text = new StringBuilder();
            for (String[] p : e.params)
                text.append(text.isEmpty() ? "" : "; ").append("$SM.Types.").append(e.type).append('.').append(p[0])
                        .append(": ").append(p[1]);
            r.putStr(e.type).putStr(e.id).putStr("Server").putStr("0").putStr("$SM.Types." + e.type + ".Name")
                    .putInt(e.status == OK ? 0 : e.status == ERROR ? 1 : 2).putDatetime(now).putStr(text.toString())
                    .putStr("").putInt(-1);
        }
        return r.putStr("");
    }
}
