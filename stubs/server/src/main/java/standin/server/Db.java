package standin.server;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in's access to the program's database: operators, parameters, controllers, alarm
 * lines and the rows of any table for the DBJSON gate. Table and column names from a client are used only after they were
 * found in the database's own catalogue; values always go in as parameters.
 */
final class Db {
    private final String url, user, password;

    Db(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    Connection connect() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /** An operator found by one of the login kinds. */
    record Operator(int id, String login, byte[] password) {}

    Integer dbVersion() throws SQLException {
        try (Connection c = connect();
             PreparedStatement st = c.prepareStatement("SELECT PARAMVALUE FROM PARAMI WHERE NAME=?")) {
            st.setString(1, "DBVER");
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getInt(1) : null;
        }
    }

    List<String> operatorLogins() throws SQLException {
        List<String> r = new ArrayList<>();
        try (Connection c = connect();
             PreparedStatement st = c.prepareStatement(
                     "SELECT USER_LOGIN FROM PERSONAL WHERE USER_ENABLED=1 AND STATUS='AVAILABLE' ORDER BY USER_LOGIN")) {
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                byte[] login = rs.getBytes(1);
                if (login != null && login.length > 0)
                    r.add(new String(login, StandardCharsets.UTF_8));
            }
        }
        return r;
    }

    Operator operatorByLogin(String login) throws SQLException {
        return operator("USER_LOGIN=?", login.getBytes(StandardCharsets.UTF_8));
    }

    Operator operatorByCard(byte[] key) throws SQLException {
        return operator("TYPE='EMP' AND CODEKEY=?", key);
    }

    Operator operatorByDirectory(String domain, String userDn) throws SQLException {
        return operator("AD_DOMAIN_ID=(SELECT MIN(ID) FROM ADDOMAINS WHERE DOMAIN_NAME=?) AND AD_USER_DN=?", domain, userDn);
    }

    private Operator operator(String condition, Object... params) throws SQLException {
        try (Connection c = connect();
             PreparedStatement st = c.prepareStatement("SELECT ID, USER_LOGIN, USER_PASSWORD FROM PERSONAL"
                     + " WHERE USER_ENABLED=1 AND STATUS='AVAILABLE' AND " + condition)) {
            for (int i = 0; i < params.length; i++)
                st.setObject(i + 1, params[i]);
            ResultSet rs = st.executeQuery();
            if (!rs.next())
                return null;
            byte[] login = rs.getBytes(2);
            byte[] pass = rs.getBytes(3);
            return new Operator(rs.getInt(1), login == null ? "" : new String(login, StandardCharsets.UTF_8),
                    pass == null ? new byte[0] : pass);
        }
    }

    Operator operatorById(int id) throws SQLException {
        return operator("ID=?", id);
    }

    /** Stores a new password for an operator or employee; false when there is no such row. */
    boolean setPassword(int personalId, byte[] password) throws SQLException {
        try (Connection c = connect();
             PreparedStatement st = c.prepareStatement("UPDATE PERSONAL SET USER_PASSWORD=? WHERE ID=?")) {
            st.setBytes(1, password);
            st.setInt(2, personalId);
            return st.executeUpdate() > 0;
        }
    }

    /** An MES request (MISCMES_JOB row) closed by an operator. */
    void closeMesJob(int job) throws SQLException {
        try (Connection c = connect();
             PreparedStatement st = c.prepareStatement("UPDATE MISCMES_JOB SET STATUS='CLOSED' WHERE ID=?")) {
            st.setInt(1, job);
            st.executeUpdate();
        }
    }

    /** One row of a bill: item, cost and count. */
    record BillRow(int itemId, double cost, double count) {}

    /**
     * A payment account operation (0 set the value, 1 add to it): changes PAYACCS.CURVALUE and
     * logs the change with its bill rows, in one transaction. False when there is no such account.
     */
    boolean payTransaction(int accId, int operation, double value, String opType, int userId, List<BillRow> bill)
            throws SQLException {
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            try {
                double old;
                try (PreparedStatement st = c.prepareStatement("SELECT CURVALUE FROM PAYACCS WHERE ID=? FOR UPDATE")) {
                    st.setInt(1, accId);
                    ResultSet rs = st.executeQuery();
                    if (!rs.next()) {
                        c.rollback();
                        return false;
                    }
                    old = rs.getDouble(1);
                }
                double newValue = operation == 1 ? old + value : value;
                try (PreparedStatement st = c.prepareStatement("UPDATE PAYACCS SET CURVALUE=? WHERE ID=?")) {
                    st.setDouble(1, newValue);
                    st.setInt(2, accId);
                    st.executeUpdate();
                }
                int logId;
                try (PreparedStatement st = c.prepareStatement("INSERT INTO PAYLOG (LOGTIME,USERID,ACCID,OPTYPE,OLDVALUE,NEWVALUE,OPTIME)"
                        + " VALUES (?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    java.time.LocalDateTime time = java.time.LocalDateTime.now().withNano(0);
                    st.setObject(1, time);
                    st.setObject(7, time);
                    st.setInt(2, userId);
                    st.setInt(3, accId);
                    st.setString(4, opType);
                    st.setDouble(5, old);
                    st.setDouble(6, newValue);
                    st.executeUpdate();
                    ResultSet keys = st.getGeneratedKeys();
                    keys.next();
                    logId = keys.getInt(1);
                }
                for (BillRow row : bill) {
                    try (PreparedStatement st = c.prepareStatement(
                            "INSERT INTO PAYLOGDETAILS (LOGID,ITEMID,COSTVALUE,COUNTVALUE) VALUES (?,?,?,?)")) {
                        st.setInt(1, logId);
                        st.setInt(2, row.itemId());
                        st.setDouble(3, row.cost());
                        st.setDouble(4, row.count());
                        st.executeUpdate();
                    }
                }
                c.commit();
                return true;
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        }
    }

    List<Integer> deviceIds() throws SQLException {
        List<Integer> r = new ArrayList<>();
        try (Connection c = connect(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT ID FROM DEVICES ORDER BY ID");
            while (rs.next())
                r.add(rs.getInt(1));
        }
        return r;
    }

    /**
     * A controller's access point: a DEVICES row linked as one of the program's own controllers,
     * with what the CONTROLLERS table holds for its unit (found by serial number, or by address
     * for a controller the server dials): model (branch id), firmware version, serial number.
     */
    record Controller(int id, String linkType, String linkParam1, String linkParam2, String linkParam3,
                      Integer branchId, String fwVer, String serialNumber) {}

    /** The link types of the program's own controllers (hw/DeviceLinkDataHolder.LinkType). */
    static final List<String> CONTROLLER_LINKS = List.of("FT", "ETH", "ETHACTIVE", "ETHACTIVE_SERIAL");

    List<Controller> controllers() throws SQLException {
        Map<Integer, Controller> r = new LinkedHashMap<>();
        try (Connection c = connect();
             PreparedStatement st = c.prepareStatement("SELECT D.ID, D.LINKTYPE, D.LINKPARAM1, D.LINKPARAM2, D.LINKPARAM3,"
                     + " C.BRANCH_ID, C.FW_VER, C.SERIAL_NUMBER FROM DEVICES D LEFT JOIN CONTROLLERS C"
                     + " ON (D.LINKTYPE=? AND UPPER(C.SERIAL_NUMBER)=UPPER(D.LINKPARAM1)) OR (D.LINKTYPE=? AND C.IP_ADDR=D.LINKPARAM1)"
                     + " WHERE D.TYPE=? AND D.LINKTYPE IN (?,?,?,?) ORDER BY D.ID")) {
            st.setString(1, "ETHACTIVE_SERIAL");
            st.setString(2, "ETHACTIVE");
            st.setString(3, "DEVICE");
            for (int i = 0; i < CONTROLLER_LINKS.size(); i++)
                st.setString(4 + i, CONTROLLER_LINKS.get(i));
            ResultSet rs = st.executeQuery();
            while (rs.next())
                r.putIfAbsent(rs.getInt(1), new Controller(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), (Integer) rs.getObject(6), rs.getString(7), rs.getString(8)));
        }
        return new ArrayList<>(r.values());
    }

    /** The alarm lines (ALARMLINES rows of type LINE): id to line type and, for RUBEZH, its kind. */
    Map<Integer, String[]> alarmLines() throws SQLException {
        Map<Integer, String[]> r = new LinkedHashMap<>();
        try (Connection c = connect();
             PreparedStatement st = c.prepareStatement("SELECT ID, LINETYPE, RUBEZHTYPE FROM ALARMLINES WHERE TYPE=? ORDER BY ID")) {
            st.setString(1, "LINE");
            ResultSet rs = st.executeQuery();
            while (rs.next())
                r.put(rs.getInt(1), new String[] {rs.getString(2), rs.getString(3)});
        }
        return r;
    }

    /** A row of the event log (TC-DB-LOG.LOGS): access point, employee and the device's record. */
    record LogRow(int id, java.time.LocalDateTime time, int ap, int emp, byte[] data) {}

    /** Id of the newest event log row (0 when the log is empty). */
    int lastLogId() throws SQLException {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(ID), 0) FROM `TC-DB-LOG`.LOGS");
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** The event log rows written after the given id, oldest first. */
    List<LogRow> logsAfter(int id) throws SQLException {
        List<LogRow> r = new ArrayList<>();
        try (Connection c = connect();
             PreparedStatement st = c.prepareStatement("SELECT ID, LOGTIME, DEVHINT, EMPHINT, LOGDATA"
                     + " FROM `TC-DB-LOG`.LOGS WHERE ID>? ORDER BY ID")) {
            st.setInt(1, id);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                java.sql.Timestamp t = rs.getTimestamp(2);
                byte[] data = rs.getBytes(5);
                r.add(new LogRow(rs.getInt(1), t == null ? java.time.LocalDateTime.now() : t.toLocalDateTime(),
                        rs.getInt(3), rs.getInt(4), data == null ? new byte[0] : data));
            }
        }
        return r;
    }

    /** Card reader parameters (MF_*) from PARAMI (integers) and PARAMB (strings). */
    Map<String, Object> cardReaderParams() throws SQLException {
        Map<String, Object> r = new LinkedHashMap<>();
        try (Connection c = connect(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT NAME, PARAMVALUE FROM PARAMI WHERE NAME LIKE 'MF\\_%'");
            while (rs.next())
                r.put(rs.getString(1), rs.getInt(2));
            rs = st.executeQuery("SELECT NAME, PARAMVALUE FROM PARAMB WHERE NAME LIKE 'MF\\_%'");
            while (rs.next())
                r.put(rs.getString(1), rs.getString(2) == null ? "" : rs.getString(2));
        }
        return r;
    }

    // ----------------------------------------------------------------- DBJSON gate

    /** The table's name as the catalogue spells it, or an exception for an unknown entity. */
    private static String table(Connection c, String entityName) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?")) {
            st.setString(1, entityName);
            ResultSet rs = st.executeQuery();
            if (!rs.next())
                throw new SQLException("no entity " + entityName);
            return rs.getString(1);
        }
    }

    private static Map<String, String> columns(Connection c, String table) throws SQLException {
        Map<String, String> r = new LinkedHashMap<>();
        try (PreparedStatement st = c.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE FROM information_schema.COLUMNS"
                + " WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? ORDER BY ORDINAL_POSITION")) {
            st.setString(1, table);
            ResultSet rs = st.executeQuery();
            while (rs.next())
                r.put(rs.getString(1), rs.getString(2));
        }
        return r;
    }

    /** Rows of the entity as {"entityName","key","value"} objects that pass the filter. */
    JSONArray readEntities(String entityName, JSONObject filter) throws SQLException {
        JSONArray r = new JSONArray();
        try (Connection c = connect(); Statement st = c.createStatement()) {
            String table = table(c, entityName);
            ResultSet rs = st.executeQuery("SELECT * FROM `" + table + "`");
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JSONObject value = new JSONObject();
                int key = -1;
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v instanceof byte[] b)
                        v = new String(b, StandardCharsets.UTF_8);
                    else if (v != null && !(v instanceof Number) && !(v instanceof Boolean) && !(v instanceof String))
                        v = v.toString();
                    value.put(md.getColumnLabel(i), v == null ? JSONObject.NULL : v);
                    if (md.getColumnLabel(i).equalsIgnoreCase("ID") && v instanceof Number n)
                        key = n.intValue();
                }
                if (filter == null || matches(filter, value))
                    r.put(new JSONObject().put("entityName", entityName).put("key", key).put("value", value));
            }
        }
        return r;
    }

    /** The filter of db/orm/provider/JsonFilter: EQ on a field, AND / OR groups. */
    static boolean matches(JSONObject filter, JSONObject value) {
        String type = filter.getString("type");
        if (type.equals("AND") || type.equals("OR")) {
            boolean and = type.equals("AND");
            JSONArray filters = filter.getJSONArray("filters");
            for (int i = 0; i < filters.length(); i++)
                if (matches(filters.getJSONObject(i), value) != and)
                    return !and;
            return and;
        }
        if (!type.equals("EQ"))
            throw new IllegalArgumentException("unknown filter type " + type);
        String field = filter.getString("fieldName");
        if (!value.has(field))
            return false;
        Object v = value.get(field), expected = filter.get("value");
        if (v instanceof Number a && expected instanceof Number b)
            return a.doubleValue() == b.doubleValue();
        return String.valueOf(v).equals(String.valueOf(expected));
    }

    /** Inserts the entity's fields; returns the new row's ID (or -1). */
    int createEntity(String entityName, JSONObject value) throws SQLException {
        try (Connection c = connect()) {
            String table = table(c, entityName);
            List<String> cols = knownFields(c, table, value);
            String sql = "INSERT INTO `" + table + "` (" + String.join(",", cols.stream().map(f -> "`" + f + "`").toList())
                    + ") VALUES (" + String.join(",", cols.stream().map(f -> "?").toList()) + ")";
            try (PreparedStatement st = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                bind(st, cols, value);
                st.executeUpdate();
                ResultSet keys = st.getGeneratedKeys();
                return keys.next() ? keys.getInt(1) : -1;
            }
        }
    }

    /**
     * The stored row that holds the entity's values in all columns of one of the table's unique
     * keys (as readEntities gives it), or null.
     */
    JSONObject findByUniqueKey(String entityName, JSONObject value) throws SQLException {
        Map<String, List<String>> keys = new LinkedHashMap<>();
        try (Connection c = connect(); PreparedStatement st = c.prepareStatement("SELECT INDEX_NAME, COLUMN_NAME"
                + " FROM information_schema.STATISTICS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND NON_UNIQUE=0"
                + " ORDER BY INDEX_NAME, SEQ_IN_INDEX")) {
            st.setString(1, table(c, entityName));
            ResultSet rs = st.executeQuery();
            while (rs.next())
                keys.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
        }
        for (List<String> cols : keys.values()) {
            if (!cols.stream().allMatch(value::has))
                continue;
            JSONArray eq = new JSONArray();
            for (String col : cols)
                eq.put(new JSONObject().put("type", "EQ").put("fieldName", col).put("value", value.get(col)));
            JSONArray rows = readEntities(entityName, new JSONObject().put("type", "AND").put("filters", eq));
            if (!rows.isEmpty())
                return rows.getJSONObject(0);
        }
        return null;
    }

    void updateEntity(String entityName, int key, JSONObject value) throws SQLException {
        try (Connection c = connect()) {
            String table = table(c, entityName);
            List<String> cols = knownFields(c, table, value);
            cols.removeIf(f -> f.equalsIgnoreCase("ID"));
            if (cols.isEmpty())
                return;
            String sql = "UPDATE `" + table + "` SET " + String.join(",", cols.stream().map(f -> "`" + f + "`=?").toList())
                    + " WHERE ID=?";
            try (PreparedStatement st = c.prepareStatement(sql)) {
                bind(st, cols, value);
                st.setInt(cols.size() + 1, key);
                st.executeUpdate();
            }
        }
    }

    void removeEntity(String entityName, int key) throws SQLException {
        try (Connection c = connect()) {
            String table = table(c, entityName);
            try (PreparedStatement st = c.prepareStatement("DELETE FROM `" + table + "` WHERE ID=?")) {
                st.setInt(1, key);
                st.executeUpdate();
            }
        }
    }

    /** {table: {"Fields":[{"Name":..,"Type":..}]}} for every table of the database. */
    JSONObject structures() throws SQLException {
        JSONObject r = new JSONObject();
        try (Connection c = connect(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE()");
            List<String> tables = new ArrayList<>();
            while (rs.next())
                tables.add(rs.getString(1));
            for (String t : tables) {
                JSONArray fields = new JSONArray();
                columns(c, t).forEach((name, type) -> fields.put(new JSONObject().put("Name", name).put("Type", type)));
                r.put(t, new JSONObject().put("Fields", fields));
            }
        }
        return r;
    }

    private static List<String> knownFields(Connection c, String table, JSONObject value) throws SQLException {
        Map<String, String> cols = columns(c, table);
        List<String> r = new ArrayList<>();
        for (String f : value.keySet()) {
            if (!cols.containsKey(f))
                throw new SQLException("no field " + f + " in " + table);
            r.add(f);
        }
        return r;
    }

    private static void bind(PreparedStatement st, List<String> cols, JSONObject value) throws SQLException {
        for (int i = 0; i < cols.size(); i++) {
            Object v = value.get(cols.get(i));
            st.setObject(i + 1, v == JSONObject.NULL ? null : v);
        }
    }
}
