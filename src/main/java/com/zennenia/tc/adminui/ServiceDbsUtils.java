/*
 * Checks, migrates and resets the databases of the web services and of the proxy service. Most of
 * the work is handed to db-tool.jar, run as a child Java process. The constructor reads host,
 * port, login and password once. Each check or migrate call then builds a command line from those
 * credentials plus a database name, schema, service command and operation. The tool's exit code
 * becomes a ServiceDbStatus, and the int-returning migrate methods reduce that to 0 for OK and 1
 * otherwise. A reset instead drops and recreates the service database directly over SQL.
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.web.WebService;
import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ServiceDbsUtils {

    /**
     * Constant order matters: execute uses the db-tool exit code as an index into these values, so
     * exit 0 is OK, 1 MIGRATION_REQUIRED, 2 DB_VERSION_TOO_HIGH and 3 ERROR.
     */
    public static enum ServiceDbStatus {
        OK,
        MIGRATION_REQUIRED,
        DB_VERSION_TOO_HIGH,
        ERROR
    }

    /**
     * Each constant's string is what the tool receives as --service. The constant names must equal
     * the string form of the WebService values, because checkServiceDbStatus and migrateServiceDb
     * look them up with valueOf.
     */
    private enum Service {
        AUTH("auth"),
        EVENTS("events"),
        NOTIFICATION("notification"),
        VISIT_REQUEST("vr"),
        SYNC("sync");

        private final String command;

        Service(String command) {
            this.command = command;
        }

        @Override
        public String toString() {
            return command;
        }
    }

    /**
     * toString gives the value passed to the tool as --operation.
     */
    private enum Operation {
        MIGRATE("migrate"),
        CHECK("check");

        private final String operation;

        Operation(String operation) {
            this.operation = operation;
        }

        @Override
        public String toString() {
            return operation;
        }
    }

    private final DbCredentials dbCredentials;
    private final String javaPath;
    /**
     * Path to db-tool.jar: a fixed system path on Linux, and on any other OS the web folder under
     * the installation root.
     */
    private final String directory = Common.getOsType().equals(OsType.LINUX)
            ? "/usr/share/sigur-ws/db-tool.jar"
            : Common.getRootPath() + "/web/db-tool.jar";

    public ServiceDbsUtils(DbUsersCfg config) {
        // On Linux java is found through PATH; elsewhere the JRE bundled under the installation
        // root is used.
        javaPath = Common.getOsType().equals(OsType.LINUX)
                ? "java"
                : Common.getRootPath() + "/gui/jre/bin/java.exe";
        var dbType = config.getDbmsType().getConfigTypeName();
        // MSSQL is rejected here, so no instance ever exists for that DBMS.
        if (dbType.equals("mssql")) {
            throw new IllegalStateException("Unsupported dbType: " + dbType);
        }
        // The internal DBMS keeps its settings under the mysql keys, so an internal setup reads
        // mysql.host, mysql.port and mysql.login and tells the tool --dbType mysql.
        if (dbType.equals("internal")) {
            dbType = "mysql";
            }
        String host = config.getValue(dbType + ".host");
        String port = config.getValue(dbType + ".port");
        String userName = config.getValue(dbType + ".login");
        String password = config.getPass(config.getDbmsType());
        // The password goes through both PassTools escaping steps, in this order, before it
        // becomes one process argument.
        password = PassTools.escapeBackSlashBeforeDoubleQuote(password);
        password = PassTools.escapePassDoubleQuote(password);
        dbCredentials = new ServiceDbsUtils.DbCredentials(dbType, host, port, userName, password);
        }

    /**
     * Returns 0 only if both the main and the log migration report OK, and 1 otherwise. On
     * Postgres both use the single database named in the freshly loaded config and differ only in
     * the proxy_main or proxy_log service argument; other DBMSs use the fixed names tc-db-main and
     * tc-db-log. An empty Postgres schema returns 1 before any process starts.
     */
    public int migrateProxyServiceDb() throws IOException, InterruptedException {
        String proxyMain = "proxy_main";
        String proxyLog = "proxy_log";
        String schema = SqlConnectionFactory.getDbSchema();
        String tcDbMain;
        String tcDbLog;
        if (dbCredentials.dbType.equals("postgres")) {
            if (!validateDbSchema(schema)) return 1;
            DbUsersCfg cfg = new DbUsersCfg();
            cfg.loadFromCfg();
            tcDbMain = cfg.getValue("postgres.database");
            tcDbLog = cfg.getValue("postgres.database");
            } else {
            tcDbMain = "tc-db-main";
            tcDbLog = "tc-db-log";
            }

        // The && short-circuits, so the log database is not migrated when the main migration
        // fails.
        return execute(tcDbMain, schema, proxyMain, Operation.MIGRATE) == ServiceDbStatus.OK
                && execute(tcDbLog, schema, proxyLog, Operation.MIGRATE) == ServiceDbStatus.OK ? 0 : 1;
    }

    /**
     * Checks only the proxy main database, choosing it the same way as migrateProxyServiceDb; an
     * empty Postgres schema gives ERROR without running the tool.
     */
    public ServiceDbStatus checkProxyDbStatus() throws IOException, InterruptedException {
        String proxyMain = "proxy_main";
        String schema = SqlConnectionFactory.getDbSchema();
        String tcDbMain;
        if (dbCredentials.dbType.equals("postgres")) {
            if (!validateDbSchema(schema)) return ServiceDbStatus.ERROR;
            DbUsersCfg cfg = new DbUsersCfg();
            cfg.loadFromCfg();
            tcDbMain = cfg.getValue("postgres.database");
            } else {
            tcDbMain = "tc-db-main";
        }

        return execute(tcDbMain, schema, proxyMain, Operation.CHECK);
    }

    /**
     * An empty database name, or on Postgres an empty schema, yields ERROR without starting the
     * tool. A WebService whose string form matches no Service constant makes valueOf throw
     * IllegalArgumentException.
     */
    public ServiceDbStatus checkServiceDbStatus(WebService service) throws IOException, InterruptedException {
        String dbName = SqlConnectionFactory.getServiceDbName(service);
        String dbSchema = SqlConnectionFactory.getServiceDbSchema(service);
        if (!validateDbName(dbName)) {
            return ServiceDbStatus.ERROR;
        }
        if (SqlConnectionFactory.getDbmsType().isPostgres() && !validateDbSchema(dbSchema)) {
            return ServiceDbStatus.ERROR;
        }
        var serviceCommand = ServiceDbsUtils.Service.valueOf(String.valueOf(service));
        return execute(dbName, dbSchema, serviceCommand.toString(), Operation.CHECK);
    }

    /**
     * Same checks as checkServiceDbStatus, but runs MIGRATE and returns 0 for OK and 1 for any
     * other status, including a failed check.
     */
    public int migrateServiceDb(WebService service) throws InterruptedException, IOException {
        String dbName = SqlConnectionFactory.getServiceDbName(service);
        String dbSchema = SqlConnectionFactory.getServiceDbSchema(service);
        if (!validateDbName(dbName)) {
            return 1;
        }
        if (SqlConnectionFactory.getDbmsType().isPostgres() && !validateDbSchema(dbSchema)) {
            return 1;
        }
        var serviceCommand = ServiceDbsUtils.Service.valueOf(String.valueOf(service));
        return execute(dbName, dbSchema, serviceCommand.toString(), Operation.MIGRATE) == ServiceDbStatus.OK ? 0 : 1;
    }

    /**
     * Drops and recreates the service database through a blank connection. On Postgres it then
     * creates the service schema and grants the configured login all rights on it, both in one
     * update call. Only internal MySQL, external MySQL and external Postgres are accepted. SQL
     * failures are rethrown as IllegalStateException with a localized prefix, and both connections
     * are closed in finally whichever step failed.
     */
    public void resetServiceDB(WebService service) throws IllegalStateException {
        SqlConnection.DbmsType type = SqlConnectionFactory.getDbmsType();
        if (!EnumSet.of(SqlConnection.DbmsType.INTERNAL_MYSQL, SqlConnection.DbmsType.EXTERNAL_MYSQL, SqlConnection.DbmsType.EXTERNAL_POSTGRES).contains(type)) {
            throw new IllegalStateException("Unsupported db type: " + type);
        }
        SqlConnection connection = null;
        SqlConnection connectionService = null;
        try {
            String dbName = SqlConnectionFactory.getServiceDbName(service);
            if (!validateDbName(dbName)) {
                throw new IllegalStateException(Common.getStr("AdminUI.ResetDb.Log.SchemaNameNotSpecified"));
            }
            connection = SqlConnectionFactory.createSqlConnectionBlank();
            // IF EXISTS lets a reset run even when the database was never created.
            connection.update("DROP DATABASE IF EXISTS " + dbName);
            connection.update("CREATE DATABASE " + dbName);
            if (type.isPostgres()) {
                connectionService  = SqlConnectionFactory.createServiceDbSqlConnection(service);
                String serviceSchema = SqlConnectionFactory.getServiceDbSchema(service);
                connectionService.update("CREATE SCHEMA IF NOT EXISTS " + serviceSchema + ";" +
                        "GRANT ALL ON SCHEMA " + serviceSchema + " TO " + dbCredentials.username + ";");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(Common.getStr("AdminUI.ResetDb.Log.ErrorDropDB") + " " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.close();
            }
            if (connectionService != null) {
                connectionService.close();
            }
        }
    }

    /**
     * Starts db-tool.jar and blocks until it exits. Only the Postgres branch adds --schema. Both
     * branches trace the command without the username and password pairs, so the format repeats %s
     * 17 or 15 times while the process gets 21 or 19 arguments. An exit code outside 0 to 3 makes
     * the values() lookup throw ArrayIndexOutOfBoundsException. An ExecutionException from the log
     * task is rethrown unchecked by SneakyThrows.
     */
    @SneakyThrows(ExecutionException.class)
    private ServiceDbStatus execute(String dbName, String dbSchema, String service, ServiceDbsUtils.Operation operation) throws IOException, InterruptedException {
        Process proc;
        ProcessBuilder pb;
        if (dbCredentials.dbType.equals("postgres")) {
            pb = new ProcessBuilder(javaPath, "-jar", directory,
                    "--dbType", dbCredentials.dbType,
                    "--host", dbCredentials.host,
                    "--port", dbCredentials.port,
                    "--username", dbCredentials.username,
                    "--password", dbCredentials.password,
                    "--dbName", dbName,
                    "--operation", operation.toString(),
                    "--service", service,
                    "--schema", dbSchema);
            DebugTrace.trace("ExecCommand:" + String.format(" %s".repeat(17),
                        javaPath, "-jar", directory,
                        "--dbType", dbCredentials.dbType,
                        "--host", dbCredentials.host,
                        "--port", dbCredentials.port,
                        "--dbName", dbName,
                        "--operation", operation.toString(),
                        "--service", service,
                        "--schema", dbSchema));
        } else {
            pb = new ProcessBuilder(javaPath, "-jar", directory,
                    "--dbType", dbCredentials.dbType,
                    "--host", dbCredentials.host,
                    "--port", dbCredentials.port,
                    "--username", dbCredentials.username,
                    "--password", dbCredentials.password,
                    "--dbName", dbName,
                    "--operation", operation.toString(),
                    "--service", service);
            DebugTrace.trace("ExecCommand:" + String.format(" %s".repeat(15),
                    javaPath, "-jar", directory,
                    "--dbType", dbCredentials.dbType,
                    "--host", dbCredentials.host,
                    "--port", dbCredentials.port,
                    "--dbName", dbName,
                    "--operation", operation.toString(),
                    "--service", service));
        }
        // With stderr merged, the single reader below drains all of the tool's output.
        pb.redirectErrorStream(true);
        proc = pb.start();
        // Runs on the IO-bound executor and copies each output line to the log, prefixed with
        // DB-TOOL.
        Future<?> logTask = ExecutorProvider.ioBound().submit(() -> {
            new BufferedReader(new InputStreamReader(proc.getInputStream()))
                    .lines()
                    .map(s -> "DB-TOOL: " + s)
                    .forEach(Common::log);
        });
        int exitCode = proc.waitFor();
        // Waiting on the log task after waitFor makes sure every output line is logged before the
        // status is returned.
        logTask.get();
        return ServiceDbsUtils.ServiceDbStatus.values()[exitCode];
    }

    /**
     * Checks every WebService database in turn and then the proxy under the key proxy-service;
     * each check starts its own tool process.
     */
    public HashMap<String, ServiceDbStatus> getServicesDbsStatus() throws IOException, InterruptedException {
        HashMap<String, ServiceDbStatus> result = new HashMap<>();
        for (WebService s : WebService.values()) {
            result.put(s.getName(), checkServiceDbStatus(s));
        }
        result.put("proxy-service", checkProxyDbStatus());
        return result;
    }

    /**
     * True only when every collected status is OK. The map is never empty, because the proxy entry
     * is always added.
     */
    public boolean checkServicesDbsStatus() throws IOException, InterruptedException {
        return getServicesDbsStatus().values().stream()
                .noneMatch(status -> status != ServiceDbStatus.OK);
    }

    /**
     * Null and empty names fail and are logged; any other string, whitespace included, passes.
     */
    private static boolean validateDbName(String dbName) {
        if (dbName == null || dbName.isEmpty()) {
            Common.log("db name validation error");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same rule as validateDbName, applied to a schema name.
     */
    private static boolean validateDbSchema(String schema) {
        if (schema == null || schema.isEmpty()) {
            Common.log("schema validation error");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resolved once in the constructor; dbType is the config type name, with internal already
     * replaced by mysql.
     */
    private record DbCredentials(String dbType, String host, String port, String username, String password) {
    }
}
