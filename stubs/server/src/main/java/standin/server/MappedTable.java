package standin.server;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A data provider of the server reached through its own gate code (the client's GateProvider):
 * objects travel as JSON whose fields map to the columns of one table. READ answers the rows that
 * pass the filter, CREATE / UPDATE / REMOVE change the table and are pushed to the subscribers.
 */
final class MappedTable {
    enum Kind { INT, STR, TEXT_BYTES, HEX_BYTES }

    record Field(String json, String column, Kind kind) {}

    final int gateCode;
    private final String table;
    private final List<Field> fields;

    MappedTable(int gateCode, String table, Field... fields) {
        this.gateCode = gateCode;
        this.table = table;
        this.fields = List.of(fields);
    }

    /** The providers the client uses: BioTemplatesProvider (425), OneC8ServersProvider (416). */
    static final List<MappedTable> ALL = List.of(
            new MappedTable(425, "bio_templates",
                    new Field("id", "id", Kind.INT), new Field("empId", "emp_id", Kind.INT),
                    new Field("type", "type", Kind.STR), new Field("template", "template", Kind.HEX_BYTES)),
            new MappedTable(416, "ONEC8SERVERS",
                    new Field("id", "ID", Kind.INT), new Field("name", "NAME", Kind.STR),
                    new Field("connectionString", "CONNECTION_STRING", Kind.TEXT_BYTES),
                    new Field("platformVersion", "PLATFORMVER", Kind.STR), new Field("zupVersion", "ZUPVER", Kind.STR),
                    new Field("componentType", "COMPONENTTYPE", Kind.STR),
                    new Field("useComConnector", "USECOMCONNECTOR", Kind.INT)));

    static MappedTable byGate(int gateCode) {
        return ALL.stream().filter(t -> t.gateCode == gateCode).findFirst().orElse(null);
    }

    private String columns() {
        return String.join(",", fields.stream().map(Field::column).toList());
    }

    private JSONObject toJson(ResultSet rs) throws SQLException {
        JSONObject o = new JSONObject();
        for (Field f : fields) {
            switch (f.kind) {
                case INT -> o.put(f.json, rs.getInt(f.column));
                case STR -> o.put(f.json, rs.getString(f.column) == null ? "" : rs.getString(f.column));
                case TEXT_BYTES -> {
                    byte[] b = rs.getBytes(f.column);
                    o.put(f.json, b == null ? "" : new String(b, StandardCharsets.UTF_8));
                }
                case HEX_BYTES -> {
                    byte[] b = rs.getBytes(f.column);
                    o.put(f.json, b == null ? "" : HexFormat.of().withUpperCase().formatHex(b));
                }
            }
        }
        return o;
    }

    private static Object toColumn(Field f, JSONObject o) {
        Object v = o.opt(f.json);
        if (v == null || v == JSONObject.NULL)
            return null;
        return switch (f.kind) {
            case INT -> o.getInt(f.json);
            case STR -> o.getString(f.json);
            case TEXT_BYTES -> o.getString(f.json).getBytes(StandardCharsets.UTF_8);
            case HEX_BYTES -> HexFormat.of().parseHex(o.getString(f.json));
        };
    }

    JSONArray read(Db db, JSONObject filter) throws SQLException {
        JSONArray r = new JSONArray();
        try (Connection c = db.connect(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT " + columns() + " FROM " + table + " ORDER BY " + fields.get(0).column);
            while (rs.next()) {
                JSONObject o = toJson(rs);
                if (filter == null || Db.matches(filter, o))
                    r.put(o);
            }
        }
        return r;
    }

    private JSONObject readOne(Connection c, int id) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("SELECT " + columns() + " FROM " + table
                + " WHERE " + fields.get(0).column + "=?")) {
            st.setInt(1, id);
            ResultSet rs = st.executeQuery();
            return rs.next() ? toJson(rs) : null;
        }
    }

    /** Inserts the object (a new id when it brings none) and returns the stored row. */
    JSONObject create(Db db, JSONObject o) throws SQLException {
        List<Field> set = new ArrayList<>();
        for (Field f : fields)
            if (o.has(f.json) && !(f == fields.get(0) && o.optInt(f.json, 0) <= 0))
                set.add(f);
        String sql = "INSERT INTO " + table + " (" + String.join(",", set.stream().map(Field::column).toList())
                + ") VALUES (" + String.join(",", set.stream().map(f -> "?").toList()) + ")";
        try (Connection c = db.connect(); PreparedStatement st = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < set.size(); i++)
                st.setObject(i + 1, toColumn(set.get(i), o));
            st.executeUpdate();
            ResultSet keys = st.getGeneratedKeys();
            int id = keys.next() ? keys.getInt(1) : o.getInt(fields.get(0).json);
            return readOne(c, id);
        }
    }

    /** Updates the fields the object carries and returns the stored row (null: no such row). */
    JSONObject update(Db db, JSONObject o) throws SQLException {
        int id = o.getInt(fields.get(0).json);
        List<Field> set = new ArrayList<>();
        for (Field f : fields.subList(1, fields.size()))
            if (o.has(f.json))
                set.add(f);
        try (Connection c = db.connect()) {
            if (!set.isEmpty()) {
                try (PreparedStatement st = c.prepareStatement("UPDATE " + table + " SET "
                        + String.join(",", set.stream().map(f -> f.column + "=?").toList())
                        + " WHERE " + fields.get(0).column + "=?")) {
                    for (int i = 0; i < set.size(); i++)
                        st.setObject(i + 1, toColumn(set.get(i), o));
                    st.setInt(set.size() + 1, id);
                    st.executeUpdate();
                }
            }
            return readOne(c, id);
        }
    }

    /** Deletes the row and returns it as it was (null: no such row). */
    JSONObject remove(Db db, JSONObject o) throws SQLException {
        int id = o.getInt(fields.get(0).json);
        try (Connection c = db.connect()) {
            JSONObject old = readOne(c, id);
            try (PreparedStatement st = c.prepareStatement("DELETE FROM " + table + " WHERE " + fields.get(0).column + "=?")) {
                st.setInt(1, id);
                st.executeUpdate();
            }
            return old;
        }
    }
}
