/*
 * Runs a database reset on a single background thread and reports the outcome through the Future
 * returned by execute(). The worker stops sphinxd if it is registered and running, rebuilds the
 * core database from the bundled init script for the configured DBMS, then, unless the version
 * string starts with 1.1, resets and migrates each web service database and migrates the proxy
 * database when its status is not OK. Progress and log lines go to the overridable onProgress and
 * onLog hooks. Each instance runs once, and close() cancels the future and shuts the executor
 * down.
 */
package com.zennenia.tc.adminui.dbservice;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.Main;
import com.zennenia.tc.adminui.ServiceDbsUtils;
import com.zennenia.tc.adminui.SoundDbImport;
import com.zennenia.tc.adminui.StopSphinxdTask;
import com.zennenia.tc.adminui.dbservice.defaultIndicationLoaders.DefaultIndicationActionsLoader;
import com.zennenia.tc.adminui.dbservice.defaultIndicationLoaders.IndicationActionsLoader;
import com.zennenia.tc.adminui.dbservice.defaultIndicationLoaders.IndicationProfilesLoader;
import com.zennenia.tc.adminui.dbservice.localizationupdate.LocalizationUpdate;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.tools.SqlScriptExecutor;
import com.zennenia.tc.web.WebService;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ResetDbTask implements AutoCloseable {

    private final ExecutorService executorService;
    /**
     * Set once by execute() and completed on the worker thread, either by resetCoreDb on a core
     * failure or at the end of the run; a non-null value is what makes a second execute() throw.
     */
    private CompletableFuture<Boolean> executeFuture;

    public ResetDbTask() {
        this.executorService = Executors.newSingleThreadExecutor();
        this.executeFuture = null;
    }

    /**
     * Synchronized so two concurrent callers cannot both pass the null check; only the admin UI
     * app types (GUI or command line) may run a reset, and any other type throws before work is
     * queued.
     */
    public synchronized Future<Boolean> execute() {
        if (executeFuture != null) {
            throw new IllegalStateException("Future is not null!");
        }
        if ((AppTypeHolder.getAppType() != AppTypeHolder.AppType.ADMIN_UI) &&
                (AppTypeHolder.getAppType() != AppTypeHolder.AppType.ADMIN_UI_CMD)) {
            throw new IllegalStateException("Unsupported app type: " + AppTypeHolder.getAppType().name());
        }
        executeFuture = new CompletableFuture<>();
        // Runs on the single worker thread; each failure completes executeFuture exceptionally and
        // returns, and success completes it with true.
        executorService.execute(() -> {
            double deltaProgress = 0.0;
            onProgress(deltaProgress);

            // если sphinxd запущен - останавливаем
            {
                // Any state other than not registered or stopped counts as running, so sphinxd is
                // stopped first; if it does not stop within 10 seconds the reset fails before the
                // database is touched.
                ServiceState.State state = ServiceMonitor.get().getSphinxdState().getState();
                if (state != ServiceState.State.NOT_REGISTERED &&
                        state != ServiceState.State.SERVICE_STOPPED) {
                    try (StopSphinxdTask stopSphinxdTask = new StopSphinxdTask()) {
                        if (!stopSphinxdTask.executeAndAwait(10, TimeUnit.SECONDS)) {
                            throw new IllegalStateException("Unable to stop sphinxd after executeAndAwait()");
                        }
                    } catch (Exception ex) {
                        executeFuture.completeExceptionally(ex);
                        return;
                    }
                }
            }

            // логгируем информацию о начале сброса
            onLog(Common.getStr("AdminUI.ResetDb.Services.Log", "core"), false);

            // resetCoreDb reports its failures by completing the future itself and returning
            // normally, so the future is checked and the steps below are skipped after a core
            // failure.
            resetCoreDb();
            if (executeFuture.isDone()) {
                return;
            }

            try {
                // если версия продукта 1.1 - выходим после сброса ядра
                // если версия новее - ядро и прокси + остальные сервисы
                if (!Main.getVersionStr().startsWith("1.1")) {
                    deltaProgress += 50.0;
                    onProgress(deltaProgress);

                    // загружаем конфиг с данными по сервисам
                    DbUsersCfg usersCfg = new DbUsersCfg();
                    usersCfg.loadFromCfg();
                    ServiceDbsUtils usersDb = new ServiceDbsUtils(usersCfg);

                    // The remaining 50 percent is split evenly across web services; with five
                    // services serviceDelta is 10, and because progress is reported before each
                    // increment the values are 50, 60, 70, 80, 90, then 100 after the loop.
                    double serviceDelta = (100.0 - deltaProgress) / WebService.values().length;
                    // сбрасываем все сервисные базы последовательно
                    for (WebService s : WebService.values()) {
                        onLog(Common.getStr("AdminUI.ResetDb.Services.Log", s.getName()), false);
                        onProgress(deltaProgress);
                        deltaProgress += serviceDelta;

                        usersDb.resetServiceDB(s);

                        // после того, как сбросили - сразу же применяем обновления
                        onLog(Common.getStr("AdminUI.Updatedb.Services.Log", s.getName()), false);
                        // A positive return code is logged as an alarming migration error, but the
                        // loop goes on with the next service and the task still completes with
                        // true.
                        int rc = usersDb.migrateServiceDb(s);
                        if (rc > 0) {
                            onLog(Common.getStr("AdminUI.Updatedb.Services.Error", s.getName()), true);
                        }
                    }
                    // The proxy database is migrated only when its status check reports something
                    // other than OK.
                    if (usersDb.checkProxyDbStatus() != ServiceDbsUtils.ServiceDbStatus.OK) {
                        onLog(Common.getStr("AdminUI.Updatedb.Services.Log", "proxy-service"), false);
                        int rc = usersDb.migrateProxyServiceDb();
                        if (rc > 0) {
                            onLog(Common.getStr("AdminUI.Updatedb.Services.Error", "proxy-service"), true);
                        }
                    }
                }
            } catch (Exception ex) {
                executeFuture.completeExceptionally(ex);
                return;
            }

            onProgress(100.0);
            executeFuture.complete(true);
        });
        return executeFuture;
    }

    /**
     * Rebuilds the core database and reports failures by completing executeFuture exceptionally
     * instead of throwing, which is why the caller checks isDone() afterwards; only the MySQL
     * (internal or external), MSSQL and Postgres types are accepted.
     */
    private void resetCoreDb() {
        try {
            SqlConnection.DbmsType dbms = SqlConnectionFactory.getDbmsType();
            if ((dbms != SqlConnection.DbmsType.INTERNAL_MYSQL) && (dbms != SqlConnection.DbmsType.EXTERNAL_MYSQL) &&
                    (dbms != SqlConnection.DbmsType.EXTERNAL_MSSQL) && (dbms != SqlConnection.DbmsType.EXTERNAL_POSTGRES)) {
                executeFuture.completeExceptionally(
                        new IllegalStateException(String.format(Common.getStr("AdminUI.ResetDb.Log.NotSupported"), dbms)));
                return;
            }

            // при необходимости удаляем / создаём базу
            SqlConnection xConnection = null;
            try {
                xConnection = SqlConnectionFactory.createSqlConnectionBlank();
                if (dbms.isPostgres()) {
                    DbUsersCfg cfg = new DbUsersCfg();
                    cfg.loadFromCfg();
                    String pgSchema = cfg.getValue("postgres.schema");
                    String pgLogin = cfg.getValue("postgres.login");

                    try {
                        // Drops the configured schema with all its objects and recreates it in one
                        // update of three statements, then grants the configured login full rights
                        // on it.
                        xConnection.update("DROP SCHEMA IF EXISTS " + pgSchema + " CASCADE;" +
                                "CREATE SCHEMA " + pgSchema + ";" +
                                "GRANT ALL ON SCHEMA " + pgSchema + " TO " + pgLogin + ";");
                    } catch (Exception e) {
                        executeFuture.completeExceptionally(new Exception(Common.getStr("AdminUI.ResetDb.Log.ErrorDropDB") + "\n" + e.getMessage()));
                        return;
                    }
                } if (dbms == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
                    String dbName = SqlConnectionFactory.getDbName();
                    // MSSQL needs an explicit database name; a null or empty name fails the reset
                    // before anything is created.
                    if ((dbName == null) || (dbName.isEmpty())) {
                        executeFuture.completeExceptionally(
                                new Exception(Common.getStr("AdminUI.ResetDb.Log.DbNameNotSpecified")));
                        return;
                    }
                    try {
                        // A failed create is ignored; if the database is then missing, the USE
                        // statement below throws and the outer catch fails the reset.
                        xConnection.update("IF NOT EXISTS (SELECT * FROM sys.databases WHERE name = '" +
                                dbName + "') CREATE DATABASE " + dbName);
                    } catch (Exception e) {
                        // nothing to do here
                    }
                    // выбираем базу
                    xConnection.update("USE " + dbName);
                }

                // определяем тип DBMS
                String initName;
                // Picks the init script by DBMS, for example EXTERNAL_MSSQL gives
                // resources/sql/mssql-init.sql, loaded from the classpath.
                if ((dbms == SqlConnection.DbmsType.EXTERNAL_MYSQL) || (dbms == SqlConnection.DbmsType.INTERNAL_MYSQL)) {
                    initName = "mysql";
                } else if (dbms == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
                    initName = "mssql";
                } else if (dbms == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
                    initName = "postgres";
                } else {
                    throw new IllegalStateException("Unsupported dbms: " + dbms.name());
                }
                initName += "-init.sql";

                URL xScriptUrl = getClass().getClassLoader().getResource("resources/sql/" + initName);
                SqlScriptExecutor.execute(xConnection, xScriptUrl);
                // Sounds are imported only after the init script has built the schema, and the map
                // they return is passed to both action loaders, so this order must be kept.
                Map<String, Integer> importedSounds = SoundDbImport.importSounds(xConnection, SoundDbImport.STANDARD_SOUNDS);
                IndicationProfilesLoader.execute(xConnection, true);
                DefaultIndicationActionsLoader.execute(xConnection, importedSounds);
                IndicationActionsLoader.loadActionsWithoutProfiles(xConnection, importedSounds);

                // локализуем скрипты
                if (Common.getLocaleCode() != 1) {
                    LocalizationUpdate.execute(xConnection);
                }
            } catch (Exception ex) {
                executeFuture.completeExceptionally(ex);
                return;
            } finally {
                // Closes the connection on every path, including the early returns inside the try.
                if (xConnection != null) {
                    xConnection.close();
                }
            }

            // если это встроенный MySQL то пароль нужно правильно выставить
            if (dbms == SqlConnection.DbmsType.INTERNAL_MYSQL) {
                // Runs only after the blank connection is closed and uses a regular connection;
                // exceptions here are not caught locally and reach the outer catch, which fails
                // the task.
                SqlConnection dbConnection = null;
                try {
                    DbUsersCfg xDbUsersCfg = new DbUsersCfg();
                    xDbUsersCfg.loadFromCfg();
                    dbConnection = SqlConnectionFactory.createSqlConnection();
                    dbConnection.initMysqlRoot(xDbUsersCfg.getPass(SqlConnection.DbmsType.INTERNAL_MYSQL));
                } finally {
                    if (dbConnection != null) {
                        dbConnection.close();
                    }
                }
                // The password update uses its own connection, again closed in finally.
                if (Common.isMinPassLenIs6()) {
                    // устанавливаем пароль включённых пользователей в "sphinx"
                    SqlConnection xCommonDbConnection = null;
                    try {
                        xCommonDbConnection = SqlConnectionFactory.createSqlConnection();
                        xCommonDbConnection.update("UPDATE PERSONAL SET USER_PASSWORD='sphinx' WHERE USER_ENABLED=1");
                    } finally {
                        if (xCommonDbConnection != null) {
                            xCommonDbConnection.close();
                        }
                    }
                }
            }
        } catch (Exception xE) {
            executeFuture.completeExceptionally(xE);
        }
    }

    /**
     * Checks whether a database or schema with the given name exists through a parameterized
     * EXISTS query; only MySQL and Postgres are handled, any other type throws, and an empty
     * result set yields false.
     */
    private boolean checkIfExists(SqlConnection connection, String database) throws SQLException {
        SqlConnection.DbmsType type = SqlConnectionFactory.getDbmsType();

        String query;
        switch (type) {
            case INTERNAL_MYSQL:
            case EXTERNAL_MYSQL:
                query = "select exists(select schema_name from information_schema.schemata where schema_name = ?)";
                break;
            case EXTERNAL_POSTGRES:
                query = "select exists(select datname from pg_catalog.pg_database where datname = ?)";
                break;
            default:
                throw new IllegalStateException("Unsupported db type: " + type);
        }

        try (ResultSet rs = connection.query(query, database)) {
            return(rs.next() && rs.getBoolean(1));
        }
    }

    /**
     * No-op hook called from the worker thread with values from 0 to 100; subclasses override it
     * to show progress.
     */
    public void onProgress(double progress) {
    }

    /**
     * No-op hook called from the worker thread; isAlarming marks error lines such as failed
     * migrations.
     */
    public void onLog(String message, boolean isAlarming) {
    }

    @Override
    public void close() throws Exception {
        // Cancelling a CompletableFuture completes it with a CancellationException but does not
        // interrupt the worker, and shutdown() lets a started reset run to its end while refusing
        // new tasks.
        executeFuture.cancel(true);
        executorService.shutdown();
    }

}
