/*
 * Wraps one JDBC connection and its reusable statements for several database kinds, chosen by the
 * type in DbUsersCfg. The static factories build a DataSourceFactory from the configured host,
 * port, user, password and database, the constructor connects, and query and update run SQL
 * through a plain statement or a cached prepared statement. When autoRetry is set, a failed query
 * or update is retried once after closing and reconnecting. PostgreSQL results are wrapped, and
 * helpers produce dialect-specific SQL for concatenation and last inserted ids, while the static
 * methods borrow a connection from SqlPool for a single call and return it afterwards.
 */
package com.zennenia.tc.db;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.cfg.reader.CoreDbCfgReader;
import com.zennenia.tc.db.cfg.reader.DbCfgReader;
import com.zennenia.tc.db.ds.DataSourceFactory;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.PassTools;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.web.WebService;
import com.mysql.cj.jdbc.MysqlDataSource;
import com.mysql.cj.protocol.NamedPipeSocketFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Optional;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

public class SqlConnection {

    /**
     * Database kinds with the numeric codes that getByCode maps back; the code is the only
     * per-constant state.
     */
    public enum DbmsType {
        INTERNAL_MYSQL(1),
        INTERNAL_FIREBIRD(2),
        EXTERNAL_MYSQL(3),
        EXTERNAL_MSSQL(4),
        EXTERNAL_POSTGRES(5),
        DB_PROXY(6);

        private final int code;

        DbmsType(int c) {
            code = c;
        }

        /**
         * Scans the constants in declaration order and returns the one whose code matches, so 3
         * gives EXTERNAL_MYSQL and an unknown code such as 0 or 7 gives an empty Optional.
         */
        public static Optional<DbmsType> getByCode(int iCode) {
            for (DbmsType type : values()) {
                if (type.code == iCode) {
                    return Optional.of(type);
                }
            }
            return Optional.empty();
        }

        /**
         * True for both MySQL kinds, internal and external; isPostgres below is true only for
         * EXTERNAL_POSTGRES.
         */
        public boolean isMysql() {
            return this == INTERNAL_MYSQL || this == EXTERNAL_MYSQL;
        }

        public boolean isPostgres() {
            return this == EXTERNAL_POSTGRES;
        }


        /**
         * Shows a localized label looked up under DbmsType plus the constant name, for example
         * DbmsType.EXTERNAL_MSSQL, so name() must be used where the raw identifier is needed.
         */
        @Override
        public String toString() {
            return Common.getStr("DbmsType." + this.name());
        }

        /**
         * Builds the selectable set from the OS, software type and app type. On Windows internal
         * MySQL is always present, the enterprise type adds external MySQL, and also external
         * MSSQL unless the app runs as ADMIN_UI_CMD; on other systems only external MySQL is
         * added. The vendor property postgresEnabled equal to 1 adds PostgreSQL on any OS, so a
         * non-Windows setup with it gives EXTERNAL_MYSQL and EXTERNAL_POSTGRES. INTERNAL_FIREBIRD
         * and DB_PROXY are not added here.
         */
        public static HashSet<DbmsType> getEnabledTypes() {
            HashSet<DbmsType> result = new HashSet<>();
            if (Common.getOsType() == OsType.WINDOWS) {
                result.add(INTERNAL_MYSQL);
                if (Common.getSwType().equals("enterprise")) {
                    result.add(EXTERNAL_MYSQL);
                    if (AppTypeHolder.AppType.ADMIN_UI_CMD != AppTypeHolder.getAppType()) {
                        result.add(EXTERNAL_MSSQL);
                    }
                }
            } else {
                result.add(EXTERNAL_MYSQL);
            }
            if (Common.getVendorProperty("postgresEnabled", "0").equals("1")) {
                result.add(DbmsType.EXTERNAL_POSTGRES);
            }
            return result;
        }

        /**
         * Gives mssql, mysql or postgres for the three external kinds and internal for every other
         * constant, including INTERNAL_FIREBIRD and DB_PROXY.
         */
        public String getConfigTypeName() {
            String str = "internal";
            if (this == EXTERNAL_MSSQL) {
                str = "mssql";
            } else if (this == EXTERNAL_MYSQL) {
                str = "mysql";
            } else if (this == EXTERNAL_POSTGRES) {
                str = "postgres";
            }
            return str;
        }
    }


    /**
     * Each method asks this config for the DBMS type when it runs instead of storing the type in a
     * field.
     */
    private final DbUsersCfg dbUsersCfg;
    /**
     * Creates the DataSource in connectTry from the host, port, user, password and database passed
     * at construction.
     */
    private final DataSourceFactory dataSourceFactory;
    /**
     * The live connection and the plain statement used for parameterless queries, updates and
     * batches; connectTry replaces both and close sets them to null.
     */
    private Connection connection = null;
    private Statement statement = null;


    /**
     * Read once in the constructor from SqlDebug and SqlDebugStack; debug turns on query and
     * timing logs, debugLogStackTrace logs a call stack for each query and update.
     */
    private final boolean debug;
    private final boolean debugLogStackTrace;
    /**
     * One cached prepared statement and the text it was prepared from; a parameterized call with
     * different text closes it and prepares a new one, so alternating two queries re-prepares
     * every time.
     */
    private PreparedStatement preparedStatement = null;
    private String preparedStatementQuery = null;
    /**
     * When set, MySQL statements stream rows and PostgreSQL fetches through a cursor 100 rows at a
     * time instead of loading the whole result.
     */
    private final boolean forceStreaming;
    /**
     * Starts true; when false, query, update and updateUnlogged rethrow the first failure instead
     * of reconnecting and trying once more.
     */
    private boolean autoRetry;
    /**
     * Trace of connects, closes and missing-statement events, written into the log when queryTry
     * or updateTry find statement null.
     */
    StringBuffer debugLogBuffer = new StringBuffer();

    /**
     * Opens a fresh connection after discarding any old statement and connection; close failures
     * are only logged so a broken connection does not block the reconnect. The data source depends
     * on the configured type.
     */
    private void connectTry() throws SQLException {
        debugLogBuffer.append("connectTry() entry\n");

        if (statement != null) {
            try {
                statement.close();
            } catch (Exception e) {
                Common.logException(e);
            }
            statement = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                Common.logException(e);
            }
            connection = null;
        }
        DbmsType dbms = dbUsersCfg.getDbmsType();

        boolean isAdminUI = AppTypeHolder.getAppType() == AppTypeHolder.AppType.ADMIN_UI || AppTypeHolder.getAppType() == AppTypeHolder.AppType.ADMIN_UI_CMD;
        boolean isProxyConnection = dbUsersCfg.getValueInt("dbProxyEnabled") > 0;
        DataSource dataSource;
        // MSSQL takes the instance name, whether connectionType is NamedPipe and whether auth is
        // simple; any other type, such as INTERNAL_FIREBIRD or DB_PROXY, reports a fatal error and
        // returns with connection and statement still null.
        switch (dbms) {
            case INTERNAL_MYSQL -> dataSource = dataSourceFactory.createInternalMySqlDs();
            case EXTERNAL_MYSQL -> dataSource = dataSourceFactory.createExternalMySqlDs();
            case EXTERNAL_MSSQL -> {
                dataSource = dataSourceFactory.createMsSqlDs(dbUsersCfg.getValue("mssql.instance"),
                        "NamedPipe".equals(dbUsersCfg.getValue("mssql.connectionType")),
                        "simple".equals(dbUsersCfg.getValue("mssql.auth")));

            }
            case EXTERNAL_POSTGRES -> dataSource = dataSourceFactory.createPostgresDs(dbUsersCfg.getValue("postgres.schema"));
            default -> {
                Common.fatalErrorNoOwner("Unsupported db type: " + dbUsersCfg.getDbmsType());
                return;
            }
        }

        // The proxy socket factory is set only when dbProxyEnabled is above zero and the app is
        // neither admin UI; admin UIs keep the data source's own socket factory.
        if (isProxyConnection && !isAdminUI) {
            setDBProxySocketFactory(dataSource);
        }

        if (debug) {
            debugLog("Trying to connect to the database.");
        }

        boolean isConnected = false;
        // Loops until getConnection succeeds, but only the desktop client stays in it: other app
        // types get the SQLException at once. A client answering yes tries again; answering no
        // exits through MainWindow.onExit when the window exists, or otherwise ends the OAuth
        // session, ignoring any error, and calls System.exit.
        while (!isConnected) {
            try {
                connection = dataSource.getConnection();
                isConnected = true;
            } catch (SQLException e) {
                if (debug) {
                    debugLog("Unable to connect to the database");
                }

                if (AppTypeHolder.getAppType() == AppTypeHolder.AppType.CLIENT) {
                    if (MainWindow.isCreated()) {
                        if (!Common.askImportantConfirm(MainWindow.get(), Common.getStr("SqlConnection.TryReconnectQuestion"), Common.getStr("Common.error"))) {
                            Optional.ofNullable(MainWindow.get()).ifPresent(MainWindow::onExit);
                        }
                    } else {
                        if (!Common.askConfirmWithFrame(Common.getStr("SqlConnection.TryReconnectQuestion"), Common.getStr("Common.error"))) {
                            try {
                                Server.get().endOauthSessionRequest();
                            } catch (Exception ignored) {

                            }
                            System.exit(0);
                        }
                    }
                } else {
                    throw e;
                }
            }

        }

        connection.setAutoCommit(true);
        // Streaming MySQL needs a forward-only, read-only statement for the minimum fetch size
        // below to take effect.
        if (forceStreaming && (dbms == DbmsType.INTERNAL_MYSQL || dbms == DbmsType.EXTERNAL_MYSQL)) {
            connection.setAutoCommit(true);

            // MySQL driver streams rows one by one with this fetch size
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(Integer.MIN_VALUE);
        } else if (forceStreaming && dbms == DbmsType.EXTERNAL_POSTGRES) {
            // PostgreSQL only uses cursor-based fetching outside auto-commit mode
            connection.setAutoCommit(false);
            // With auto-commit off here, updates on a streaming PostgreSQL connection persist only
            // through commit or a switch back to auto-commit.
            statement = connection.createStatement();
            statement.setFetchSize(100);
        } else {
            connection.setAutoCommit(true);
            statement = connection.createStatement();
        }

        // A reconnect makes the cached prepared statement unusable, so it is dropped and
        // re-prepared on the next parameterized call.
        preparedStatement = null;
        preparedStatementQuery = null;
        // Makes MSSQL read date strings in year, month, day order regardless of the server's
        // language default.
        if (dbms == DbmsType.EXTERNAL_MSSQL) {
            statement.executeUpdate("SET DATEFORMAT YMD");
        }

        debugLogBuffer.append("connectTry() done. statement=").append(statement).append("\n");
    }

    /**
     * True gives a scroll-insensitive, read-only statement so results can move backwards and jump;
     * false gives a default forward-only one. Only parameterless queries and updates use it, and
     * the next connectTry replaces it again. On failure the error is logged and the old statement
     * stays.
     */
    public void setNavigableResultSet(boolean b) {
        try {
            if (b) {
                statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            } else {
                statement = connection.createStatement();
            }
        } catch (SQLException e) {
            Common.logException(e);
        }
    }

    /**
     * Routes MySQL and PostgreSQL data sources through the DB proxy socket factories. A MySQL
     * source already set for named pipes keeps that factory, and any other data source, such as
     * the MSSQL one, is left as it is.
     */
    private static void setDBProxySocketFactory(DataSource dataSource) throws SQLException {
        if (dataSource instanceof MysqlDataSource mysqlDS) {
            if (NamedPipeSocketFactory.class.getName().equals(mysqlDS.getSocketFactory())) {
                return;
            }
            mysqlDS.setSocketFactory(DBProxyMysqlSocketFactory.class.getName());
        } else if (dataSource instanceof PGSimpleDataSource pgDS) {
            pgDS.setSocketFactory(DBProxySocketFactory.class.getName());
        }
    }

    /**
     * Stores the config and factory, reads the debug flags and connects; a first connect failure
     * of any kind triggers one more attempt whose exception reaches the caller.
     */
    private SqlConnection(DbUsersCfg dbUsersCfg,
                          DataSourceFactory factory,
                          boolean forceStreaming) throws SQLException {
        debug = Configuration.get().getValueBoolean("SqlDebug");
        debugLogStackTrace = Configuration.get().getValueBoolean("SqlDebugStack");
        this.dbUsersCfg = dbUsersCfg;
        this.dataSourceFactory = factory;
        this.forceStreaming = forceStreaming;
        this.autoRetry = true;

        try {
            connectTry();
        } catch (Exception e) {
            connectTry();
        }
    }

    /**
     * Builds settings for database db through CoreDbCfgReader and honours forceStreaming, unlike
     * the two factories below, which always pass false.
     */
    public static SqlConnection createConnection(DbUsersCfg dbUsersCfg,
                                                 String db,
                                                 boolean forceStreaming) throws SQLException {
        DbCfgReader cfgReader = new CoreDbCfgReader(dbUsersCfg, db);
        return new SqlConnection(dbUsersCfg, new DataSourceFactory(cfgReader.host(), cfgReader.port(), cfgReader.user(), cfgReader.password(), cfgReader.database()), forceStreaming);
    }

    /**
     * Reads the settings with a null database and a false reader flag and returns a non-streaming
     * connection.
     */
    public static SqlConnection createTestConnection(DbUsersCfg dbUsersCfg) throws SQLException {
        DbCfgReader cfgReader = new CoreDbCfgReader(dbUsersCfg, null, false);
        return new SqlConnection(dbUsersCfg, new DataSourceFactory(cfgReader.host(), cfgReader.port(), cfgReader.user(), cfgReader.password(), cfgReader.database()), false);
    }

    /**
     * Takes the database name from the key formed by the service name plus .database, so a service
     * named reports reads reports.database.
     */
    public static SqlConnection createServiceDbConnection(DbUsersCfg cfg,
                                                          WebService service) throws SQLException {
        DbCfgReader cfgReader = new CoreDbCfgReader(cfg, cfg.getValue(service.getName() + ".database"), false);
        return new SqlConnection(cfg, new DataSourceFactory(cfgReader.host(), cfgReader.port(), cfgReader.user(), cfgReader.password(), cfgReader.database()), false);
    }

    /**
     * Returns false when no connection is open, as after close; otherwise asks the driver, with
     * the timeout in seconds as JDBC defines it.
     */
    public boolean validateConnection(int timeout) throws SQLException {
        if (connection == null) return false;
        return connection.isValid(timeout);
    }

    /**
     * Closes the prepared statement, the plain statement and the connection in that order,
     * ignoring close errors and nulling each field so connectTry can follow. A streaming MySQL
     * connection is first aborted on the I/O executor, which ends it without reading rows still
     * pending from an open streaming result.
     */
    public void close() {
        debugLogBuffer.append("close() entry. Stack: " + Common.getStackTraceForLog() + "\n");
        DbmsType dbms = dbUsersCfg.getDbmsType();

        if (forceStreaming && (dbms == DbmsType.INTERNAL_MYSQL || dbms == DbmsType.EXTERNAL_MYSQL)) {
            try {
                connection.abort(ExecutorProvider.ioBound());
            } catch (SQLException e) {
                Common.logException(e);
            }
        }
        if (preparedStatement != null) {
            try {
                preparedStatement.close();
            } catch (Exception e) {
            }
            preparedStatement = null;
            preparedStatementQuery = null;
        }

        if (statement != null) {
            try {
                statement.close();
            } catch (Exception e) {
            }
            statement = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        }
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    /**
     * Turns the single reconnect-and-retry in query, update and updateUnlogged on or off; with
     * debug on, the new value is printed.
     */
    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
        if (debug) {
            System.out.println("AUTO RETRY: " + autoRetry);
        }
    }

    /**
     * One attempt, no retry. Without parameters it uses the plain statement; otherwise it binds
     * them 1-based to the cached prepared statement. Strings are bound as bytes from
     * Common.strToBytes except on PostgreSQL, which uses setString, and booleans as 1 or 0, so the
     * arguments x, true, 5 bind the bytes of x, then 1, then 5. PostgreSQL results come back
     * wrapped in SqlPostgresResultSet.
     */
    private ResultSet queryTry(String query, Object... queryParams) throws SQLException {
        Instant start = Instant.now();
        // A null statement is only logged together with the trace buffer; the execute call below
        // then throws, and the caller's retry can reconnect.
        if (statement == null) {
            debugLogBuffer.append("queryTry(). statement==null!. Stack: ").append(Common.getStackTraceForLog()).append("\n");
            Common.log("Mysql statement==null in queryTry. debugLogBuffer=\n" + debugLogBuffer);
        }

        DbmsType dbms = dbUsersCfg.getDbmsType();
        if (queryParams == null || queryParams.length == 0) {
            ResultSet rs = statement.executeQuery(query);
            if (debug) {
                // Durations are nanoseconds divided by 1,000,000, so 2,500,000 ns is logged as 2.5
                // ms.
                debugLog("QUERY [" + query + "] execution time: " + Duration.between(start, Instant.now()).toNanos() / 1000_000D + " ms.");
            }
            if (dbms == DbmsType.EXTERNAL_POSTGRES) {
                rs = SqlPostgresResultSet.createPostgresResultSet(rs);
            }
            return rs;

        } else {
            // reuse the prepared statement while the query text stays the same
            if (preparedStatement != null && !query.equals(preparedStatementQuery)) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                }
                preparedStatement = null;
            }
            if (preparedStatement == null) {
                preparedStatement = connection.prepareStatement(query);
                preparedStatementQuery = query;
            }
            for (int i = 0; i < queryParams.length; i++) {
                Object paramObj = queryParams[i];
                if (paramObj instanceof String) {
                    if (dbms == DbmsType.EXTERNAL_POSTGRES) {
                        preparedStatement.setString(i + 1, (String) paramObj);
                    } else {
                        preparedStatement.setObject(i + 1, Common.strToBytes((String) paramObj));
                    }
                } else if (paramObj instanceof Boolean) {
                    preparedStatement.setInt(i + 1, ((Boolean) paramObj) ? 1 : 0);
                } else {
                    preparedStatement.setObject(i + 1, paramObj);
                }
            }
            Instant prepStart = Instant.now();
            ResultSet rs = preparedStatement.executeQuery();
            if (debug) {
                // Preparation time runs from entry to the execute call, binding included;
                // execution time covers executeQuery alone.
                debugLog("QUERY [" + query + "] preparation time: " + Duration.between(start, prepStart).toNanos() / 1000_000D + " ms. Execution time: " + Duration.between(prepStart, Instant.now()).toNanos() / 1000_000D);
            }
            if (dbms == DbmsType.EXTERNAL_POSTGRES) {
                rs = SqlPostgresResultSet.createPostgresResultSet(rs);
            }

            return rs;

        }
    }

    /**
     * On any exception it logs the query and, with autoRetry on, closes, reconnects and tries once
     * more, rethrowing that second failure; without autoRetry the first failure is rethrown. The
     * retry runs on a new connection set up by connectTry, outside any transaction or batch begun
     * on the old one.
     */
    public ResultSet query(String query, Object... queryParams) throws SQLException {
        if (debug) {
            debugLog("QUERY: " + query);
        }
        if (debugLogStackTrace) {
            debugLog(Common.getStackTraceForLog());
        }

        try {
            return queryTry(query, queryParams);
        } catch (Exception xE) {
            Common.log("SQL query failed (first time). Query=[" + query + "], xE=" + xE);
            if (debug) {
                debugLog("QUERY FAILED (first time). QUERY=[" + query + "], xE=" + xE);
            }
            if (!autoRetry) {
                throw xE;
            } else {
                try {
                    close();
                    connectTry();
                    return queryTry(query, queryParams);
                } catch (Exception xE2) {
                    Common.log("SQL query failed (second time). Query=[" + query + "], xE2=" + xE2);
                    if (debug) {
                        debugLog("QUERY FAILED (second time). QUERY=[" + query + "], xE2=" + xE2);
                    }
                    throw xE2;
                }
            }
        }
    }

    /**
     * Switches to manual commit and empties the plain statement's batch; statements added with
     * addBatch then run only on executeBatch and persist on commit or stopBatch.
     */
    public void startBatch() throws SQLException {
        connection.setAutoCommit(false);
        statement.clearBatch();
    }

    /**
     * Per JDBC, turning auto-commit back on commits any open transaction, so this ends a batch by
     * committing it.
     */
    public void stopBatch() throws SQLException {
        connection.setAutoCommit(true);
    }

    public void setAutoCommit(boolean value) throws SQLException {
        connection.setAutoCommit(value);
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }


    /**
     * Only queues the statement on the plain statement, so the logged time covers queueing, not
     * execution.
     */
    public void addBatch(String query) throws SQLException {
        Instant start = Instant.now();
        statement.addBatch(query);
        if (debug) {
            debugLog("UPDATE [" + query + "] execution time: " + Duration.between(start, Instant.now()).toNanos() / 1000_000D + " ms.");
        }
    }

    /**
     * Mirrors queryTry for statements that return no rows, with the same parameter binding and
     * cached prepared statement.
     */
    private void updateTry(String query, Object... queryParams) throws SQLException {
        if (statement == null) {
            debugLogBuffer.append("updateTry(). statement==null!. Stack: ").append(Common.getStackTraceForLog()).append("\n");
            Common.log("Mysql statement==null in updateTry. debugLogBuffer=\n" + debugLogBuffer);
        }

        Instant start = Instant.now();
        DbmsType dbms = dbUsersCfg.getDbmsType();
        if (queryParams == null || queryParams.length == 0) {
            statement.executeUpdate(query);
            if (debug) {
                debugLog("UPDATE [" + query + "] execution time: " + Duration.between(start, Instant.now()).toNanos() / 1000_000D + " ms.");
            }

        } else {
            if (preparedStatement != null && !query.equals(preparedStatementQuery)) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                }
                preparedStatement = null;
            }
            if (preparedStatement == null) {
                preparedStatement = connection.prepareStatement(query);
                preparedStatementQuery = query;
            }
            for (int i = 0; i < queryParams.length; i++) {
                Object paramObj = queryParams[i];
                if (paramObj instanceof String) {
                    if (dbms == DbmsType.EXTERNAL_POSTGRES) {
                        preparedStatement.setString(i + 1, (String) paramObj);
                    } else {
                        preparedStatement.setObject(i + 1, Common.strToBytes((String) paramObj));
                    }
                } else if (paramObj instanceof Boolean) {
                    preparedStatement.setInt(i + 1, ((Boolean) paramObj) ? 1 : 0);
                } else {
                    preparedStatement.setObject(i + 1, paramObj);
                }
            }

            Instant prepStart = Instant.now();
            preparedStatement.executeUpdate();
            if (debug) {
                debugLog("UPDATE [" + query + "] preparation time: " + Duration.between(start, prepStart).toNanos() / 1000_000D + " ms. Execution time: " + Duration.between(prepStart, Instant.now()).toNanos() / 1000_000D + " ms.");
            }
        }
    }

    private void executeBatchTry() throws SQLException {
        Instant start = Instant.now();
        statement.executeBatch();
        if (debug) {
            debugLog("BATCH execution time: " + Duration.between(start, Instant.now()).toNanos() / 1000_000D + " ms.");
        }
    }

    /**
     * Unlike query and update, a failed batch is only logged and rethrown; there is no reconnect,
     * which would discard the queued statements along with the statement holding them.
     */
    public void executeBatch() throws SQLException {

        if (debug) {
            debugLog("EXECUTE BATCH");
        }

        try {
            executeBatchTry();
        } catch (SQLException e) {
            Common.log("SQL execute batch failed (first time). xE=" + e);
            if (debug) {
                debugLog("EXECUTE BATCH FAILED (first time). xE=" + e);
            }
            throw e;
        }
    }

    /**
     * Same failure handling as query: log, then with autoRetry one close, reconnect and repeat,
     * rethrowing the second failure.
     */
    public void update(String query, Object... queryParams) throws SQLException {
        if (debug) {
            debugLog("UPDATE: " + query);
        }
        if (debugLogStackTrace) {
            debugLog(Common.getStackTraceForLog());
        }

        try {
            updateTry(query, queryParams);
        } catch (Exception xE) {
            Common.log("SQL update failed (first time). Query=[" + query + "], xE=" + xE);
            if (debug) {
                debugLog("UPDATE FAILED (first time). QUERY=[" + query + "], xE=" + xE);
            }
            if (!autoRetry) {
                throw xE;
            } else {
                try {
                    close();
                    connectTry();
                    updateTry(query, queryParams);
                } catch (Exception xE2) {
                    Common.log("SQL update failed (second time). Query=[" + query + "], xE2=" + xE2);
                    if (debug) {
                        debugLog("UPDATE FAILED (second time). QUERY=[" + query + "], xE2=" + xE2);
                    }
                    throw xE2;
                }
            }
        }
    }

    /**
     * Runs a parameterless update whose text stays out of the logs: a failure logs only the
     * exception, and with autoRetry it reconnects and tries once more, letting a second failure
     * propagate unlogged.
     */
    private void updateUnlogged(String query) throws SQLException {
        try {
            statement.executeUpdate(query);
        } catch (Exception xE) {
            Common.log("SQL update failed (first time). xE=" + xE);
            if (!autoRetry) {
                throw xE;
            }
            close();
            connectTry();
            statement.executeUpdate(query);
        }
    }

    /**
     * Writes each debug line both to standard output and to the application log, prefixed with
     * SQL.
     */
    private void debugLog(String s) {
        System.out.println("SQL. " + s);
        Common.log("SQL. " + s);
    }

    public int queryLastAutoId(String table) throws SQLException {
        DbmsType dbmsType = dbUsersCfg.getDbmsType();
        String query;
        if (dbmsType == DbmsType.INTERNAL_MYSQL || dbmsType == DbmsType.EXTERNAL_MYSQL) {
            query = "SELECT LAST_INSERT_ID() AS R";
        } else if (dbmsType == DbmsType.EXTERNAL_MSSQL) {
            query = "SELECT @@IDENTITY AS R";
        } else if (dbmsType == DbmsType.EXTERNAL_POSTGRES) {
            query = String.format("SELECT currval(pg_get_serial_sequence('%s','id')) AS R", table);
        } else {
            query = "SELECT GEN_ID(GENID_" + table + ",0) AS R FROM RDB$DATABASE";
        }
        ResultSet sqlRes = query(query);
        // Moves to the single result row; every branch names its value R.
        sqlRes.next();
        if (debug) {
            int i = sqlRes.getInt("R");
            System.out.println("LAST_ID: " + i);
        }

        return sqlRes.getInt("R");
    }

    /**
     * Joins SQL expressions exactly as given, with no quoting: MySQL gets CONCAT(a, b, c) and
     * every other type a || b || c. No arguments give CONCAT() for MySQL and an empty string
     * otherwise.
     */
    public String getConcatStr(String... value) {
        StringBuilder s;
        DbmsType eDbmsType = dbUsersCfg.getDbmsType();
        if (eDbmsType == DbmsType.INTERNAL_MYSQL || eDbmsType == DbmsType.EXTERNAL_MYSQL) {
            s = new StringBuilder("CONCAT(");
            for (int i = 0; i < value.length; i++) {
                s.append(value[i]);
                if (i != value.length - 1) {
                    s.append(", ");
                }
            }
            s.append(")");
        } else {
            s = new StringBuilder();
            for (int i = 0; i < value.length; i++) {
                s.append(value[i]);
                if (i != value.length - 1) {
                    s.append(" || ");
                }
            }
        }
        return s.toString();
    }

    /**
     * SHOW VARIABLES returns Variable_name and Value columns; the first row's Value is the version
     * string that initMysqlRoot checks for MariaDB.
     */
    public String getMysqlServerVersion() throws SQLException {
        ResultSet sqlRes = this.query("SHOW VARIABLES LIKE \"version\"");
        sqlRes.next();
        return sqlRes.getString("Value");
    }

    public void initMysqlRoot(String newPassword) throws SQLException {
        boolean isMariaDB = getMysqlServerVersion().contains("MariaDB");
        newPassword = PassTools.escapePassBackSlash(newPassword);
        newPassword = PassTools.escapePassDoubleQuote(newPassword);
        newPassword = PassTools.escapePassSingleQuote(newPassword);
        if (isMariaDB) {
            update("DROP USER IF EXISTS 'root'@'localhost'");
            update("DROP USER IF EXISTS 'root'@'127.0.0.1'");
            update("DROP USER IF EXISTS 'root'@'::1'");
            update("CREATE OR REPLACE USER 'root'");
            updateUnlogged("GRANT ALL PRIVILEGES ON *.* TO 'root' IDENTIFIED BY '" + newPassword + "' WITH GRANT OPTION");
            update("FLUSH PRIVILEGES");

        } else {
            updateUnlogged("GRANT ALL PRIVILEGES ON *.* TO 'root' IDENTIFIED BY '" + newPassword + "' WITH GRANT OPTION");
            update("FLUSH PRIVILEGES");
        }
    }

    /**
     * The connection is returned to the pool before the result set is read, so the caller reads a
     * result set whose connection may already be in use elsewhere. The result set keeps its
     * statement, which closes with it, and the connection takes a new one for its next query, so
     * another caller's query neither closes nor reuses it.
     */
    public static ResultSet staticQuery(String query, Object... queryParams) throws SQLException {
        SqlConnection connection = null;
        ResultSet sqlRes = null;
        try {
            connection = SqlPool.alloc();
            if (connection == null) {
                throw new SQLException(Common.getStr("Common.errorAccessingDb"));
            }
            sqlRes = connection.query(query, queryParams);
            // The statement closes itself when the caller closes the result set, since after the
            // swap below the connection no longer holds it.
            sqlRes.getStatement().closeOnCompletion();
            // Parameterless queries ran on the plain statement, which gets a fresh replacement;
            // parameterized ones ran on the cached prepared statement, whose reference is dropped
            // so the next call prepares its own.
            if (sqlRes.getStatement() == connection.statement) {
                connection.statement = connection.connection.createStatement();
            } else {
                connection.preparedStatement = null;
            }
        } finally {
            SqlPool.release(connection);
        }
        return sqlRes;
    }

    /**
     * Borrows a pooled connection for one update and releases it in finally, even when alloc
     * returned null and the SQLException was thrown.
     */
    public static void staticUpdate(String query, Object... queryParams) throws SQLException {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            if (connection == null) {
                throw new SQLException(Common.getStr("Common.errorAccessingDb"));
            }
            connection.update(query, queryParams);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Runs the insert and reads its generated id on the same pooled connection before releasing
     * it, so the id comes from this insert's session; tableName only feeds the PostgreSQL sequence
     * lookup and the generator name.
     */
    public static int staticInsert(String tableName, String query, Object... queryParams) throws SQLException {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            if (connection == null) {
                throw new SQLException(Common.getStr("Common.errorAccessingDb"));
            }
            connection.update(query, queryParams);
            return connection.queryLastAutoId(tableName);
        } finally {
            SqlPool.release(connection);
        }
    }
}
