/*
 * Holds one static DbUsersCfg, set by init, and passes it to SqlConnection.createConnection or
 * createServiceDbConnection with a database key and a streaming flag, so every connection is built
 * from the same configuration. The name and schema getters read keys from that same configuration,
 * choosing the key by DBMS type or by the service's name. Until init runs the field is null, and
 * the getters dereference it directly.
 */
package com.zennenia.tc.db;

import com.zennenia.tc.web.WebService;

import java.sql.SQLException;
import java.util.Optional;

public class SqlConnectionFactory {
    private SqlConnectionFactory() {
    }

    /**
     * Shared by every static method here; isInitDone reports whether init has set it, and a second
     * init replaces it for all later calls.
     */
    static DbUsersCfg dbUsersCfg;

    public static void init(DbUsersCfg cfg) {
        dbUsersCfg = cfg;
    }

    public static boolean isInitDone() {
        return dbUsersCfg != null;
    }

    public static SqlConnection createSqlConnection(String db) throws SQLException {
        return SqlConnection.createConnection(dbUsersCfg, db, false);
    }

    public static SqlConnection createSqlConnection() throws SQLException {
        return createSqlConnection(false);
    }

    public static SqlConnection createSqlConnection(boolean isStreaming) throws SQLException {
        return SqlConnection.createConnection(dbUsersCfg, "TC-DB-MAIN", isStreaming);
    }

    public static SqlConnection createSqlConnectionBlank() throws SQLException {
        return SqlConnection.createConnection(dbUsersCfg, null, false);
    }

    /**
     * Log connections use the "TC-DB-LOG" key and are always opened in streaming mode, unlike the
     * main connection's default.
     */
    public static SqlConnection createSqlConnectionForLogs() throws SQLException {
        return SqlConnection.createConnection(dbUsersCfg, "TC-DB-LOG", true);
    }

    public static SqlConnection createServiceDbSqlConnection(WebService service) throws SQLException {
        return SqlConnection.createServiceDbConnection(dbUsersCfg, service);
    }

    public static SqlConnection.DbmsType getDbmsType() {
        return dbUsersCfg.getDbmsType();
    }

    /**
     * Firebird gets a fixed file name, MSSQL and Postgres read their own database key, and any
     * other type, including a null one, falls through to the main key.
     */
    public static String getDbName() {
        SqlConnection.DbmsType dbmsType = dbUsersCfg.getDbmsType();
        if (dbmsType == SqlConnection.DbmsType.INTERNAL_FIREBIRD) {
            return "db.bin";
        } else if (dbmsType == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
            return dbUsersCfg.getValue("mssql.database");
        } else if (dbmsType == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
            return dbUsersCfg.getValue("postgres.database");
        }
        return "TC-DB-MAIN";
    }

    /**
     * For a service named x the key is "x.database"; a missing or empty value falls back to
     * "service.database", which may itself be null.
     */
    public static String getServiceDbName(WebService service) {
        return Optional.ofNullable(dbUsersCfg.getValue(service.getName() + ".database"))
                .filter(database -> !database.isEmpty())
                .orElseGet(() -> dbUsersCfg.getValue("service.database"));
    }

    public static String getDbSchema() {
        return dbUsersCfg.getValue("postgres.schema");
    }

    /**
     * Unlike getServiceDbName, there is no shared fallback key when the per-service schema is
     * absent.
     */
    public static String getServiceDbSchema(WebService service) {
        return dbUsersCfg.getValue(service.getName() + ".schema");
    }
}
