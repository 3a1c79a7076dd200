/*
 * Runs core database initialization and then per-service migrations as one job on a single
 * background thread, reporting through progress and log hooks that a subclass can override.
 * execute() checks the app type and creates the shared future. It then submits the job, which
 * stops sphinxd if it is running, calls initCoreDb() and migrates each WebService database and,
 * when needed, the proxy database. initCoreDb() picks an init SQL script by DBMS type, loads
 * standard sounds, indication profiles and actions, and for internal MySQL runs extra root and
 * password steps. Failures inside the job complete the shared future exceptionally instead of
 * throwing, and the job checks the future to know when to stop.
 */
package com.zennenia.tc.adminui.dbservice;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.Main;
import com.zennenia.tc.adminui.ServiceDbsUtils;
import com.zennenia.tc.adminui.SoundDbImport;
import com.zennenia.tc.adminui.StopSphinxdTask;
import com.zennenia.tc.adminui.cli.database.DatabaseCommandHandler;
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
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class InitDbTask implements AutoCloseable {

  /**
   * A single worker thread, so the whole job runs in order on one thread, separate from the
   * caller.
   */
  private final ExecutorService executorService = Executors.newSingleThreadExecutor();
  /**
   * Set once by execute() and written only from the worker afterwards, by complete or
   * completeExceptionally.
   */
  private CompletableFuture<Boolean> executeFuture = null;

  /**
   * Can be called only once per instance: a second call throws even after the first run has
   * finished. Returns at once. The future completes with true on success and exceptionally on a
   * failure in a step that catches its error.
   */
  public synchronized Future<Boolean> execute() {
    if (executeFuture != null) {
      throw new IllegalStateException("Future is not null!");
    }
    if (AppTypeHolder.getAppType() != AppTypeHolder.AppType.ADMIN_UI
      && AppTypeHolder.getAppType() != AppTypeHolder.AppType.ADMIN_UI_CMD
    ) {
      throw new IllegalStateException("Unsupported app type: " + AppTypeHolder.getAppType().name());
    }
    executeFuture = new CompletableFuture<>();
    executorService.execute(() -> {
      double progress = 0.0;
      onProgress(progress);
      // sphinxd is stopped unless it is not registered or already stopped. Waiting is capped at 10
      // seconds, and a timeout becomes an exception that fails the future.
      final ServiceState.State state = ServiceMonitor.get().getSphinxdState().getState();
      if (state != ServiceState.State.NOT_REGISTERED && state != ServiceState.State.SERVICE_STOPPED) {
        try (final StopSphinxdTask stopSphinxdTask = new StopSphinxdTask()) {
          if (!stopSphinxdTask.executeAndAwait(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Unable to stop sphinxd after executeAndAwait()");
          }
        } catch (Exception ex) {
          executeFuture.completeExceptionally(ex);
          return;
        }
      }
      onLog(Common.getStr("AdminUI.InitDb.Services.Log", "core"), false);
      // initCoreDb reports failures by completing the future exceptionally, so the future is
      // checked and the migration below is skipped after a core failure.
      initCoreDb();
      if (executeFuture.isDone()) {
        return;
      }
      try {
        // When the version string starts with "1.1" this block is skipped, so progress jumps from
        // 0 straight to 100.
        if (!Main.getVersionStr().startsWith("1.1")) {
          progress += 50.0;
          onProgress(progress);
          final var serviceDbsUtils = new ServiceDbsUtils(DatabaseCommandHandler.config);
          // The remaining 50 points are split evenly over the services, and each value is reported
          // before it is increased. With 5 services the step is 10, giving 50, 60, 70, 80, 90 and
          // then 100 at the end.
          final double progressInc = (100.0 - progress) / WebService.values().length;
          for (final WebService service : WebService.values()) {
            onLog(Common.getStr("AdminUI.Updatedb.Services.Log", service.getName()), false);
            // A positive return is only logged as an error, and the loop goes on to the next
            // service without failing the task.
            if (serviceDbsUtils.migrateServiceDb(service) > 0) {
              onLog(Common.getStr("AdminUI.Updatedb.Services.Error", service.getName()), true);
            }
            onProgress(progress);
            progress += progressInc;
          }
          // The proxy database is migrated only when its status check is not OK. Its errors are
          // likewise only logged.
          if (serviceDbsUtils.checkProxyDbStatus() != ServiceDbsUtils.ServiceDbStatus.OK) {
            onLog(Common.getStr("AdminUI.Updatedb.Services.Log", "proxy-service"), false);
            if (serviceDbsUtils.migrateProxyServiceDb() > 0) {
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

  private void initCoreDb() {
    try {
      final SqlConnection.DbmsType xDbmsType = SqlConnectionFactory.getDbmsType();
      // Any other DBMS type fails the future with a localized message that has the type formatted
      // into it.
      if (xDbmsType != SqlConnection.DbmsType.INTERNAL_MYSQL
        && xDbmsType != SqlConnection.DbmsType.EXTERNAL_MYSQL
        && xDbmsType != SqlConnection.DbmsType.EXTERNAL_MSSQL
        && xDbmsType != SqlConnection.DbmsType.EXTERNAL_POSTGRES
      ) {
        executeFuture.completeExceptionally(new IllegalStateException(
          String.format(Common.getStr("AdminUI.ResetDb.Log.NotSupported"), xDbmsType)
        ));
        return;
      }
      SqlConnection xConnection = null;

      try {
        xConnection = SqlConnectionFactory.createSqlConnectionBlank();
        // For MSSQL the database is created if it is absent and then selected with USE, so the
        // init script below runs inside it. A null or empty name fails the task.
        if (xDbmsType == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
          final var dbName = SqlConnectionFactory.getDbName();
          if (dbName == null || dbName.isEmpty()) {
            executeFuture.completeExceptionally(new Exception(Common.getStr("AdminUI.ResetDb.Log.DbNameNotSpecified")));
            return;
          }
          // Any error from the conditional create is ignored, so the USE statement decides whether
          // the run goes on.
          try {
            xConnection.update(
              "IF NOT EXISTS (SELECT * FROM sys.databases WHERE name = '" + dbName + "')"
                + " CREATE DATABASE " + dbName
            );
          } catch (Exception ex) {
            // do nothing
          }
          xConnection.update("USE " + dbName);
        }

        final String initScriptName;
        if (xDbmsType == SqlConnection.DbmsType.EXTERNAL_MYSQL
          || xDbmsType == SqlConnection.DbmsType.INTERNAL_MYSQL
        ) {
          initScriptName = "mysql";
        } else if (xDbmsType == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
          initScriptName = "mssql";
        } else if (xDbmsType == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
          initScriptName = "postgres";
        } else {
          throw new IllegalStateException("Unsupported dbms: " + xDbmsType.name());
        }

        // For example, EXTERNAL_POSTGRES loads "resources/sql/postgres-init.sql" from the
        // classpath.
        final String resourcesPath = "resources/sql/" + initScriptName + "-init.sql";
        final URL xScriptUrl = getClass().getClassLoader().getResource(resourcesPath);
        SqlScriptExecutor.execute(xConnection, xScriptUrl);
        // import Standard sounds

        final Map<String, Integer> importedSounds = SoundDbImport.importSounds(xConnection, SoundDbImport.STANDARD_SOUNDS);

        IndicationProfilesLoader.execute(xConnection, true);

        // import Standard actions
        DefaultIndicationActionsLoader.execute(xConnection, importedSounds);
        IndicationActionsLoader.loadActionsWithoutProfiles(xConnection, importedSounds);
        if (Common.getLocaleCode() != 1) {
          LocalizationUpdate.execute(xConnection);
        }
      } catch (Exception ex) {
        executeFuture.completeExceptionally(ex);
        return;
      } finally {
        if (xConnection != null) {
          xConnection.close();
        }
      }
      // These steps run only after the core load has succeeded. Their exceptions reach the outer
      // catch and fail the future.
      if (xDbmsType == SqlConnection.DbmsType.INTERNAL_MYSQL) {
        SqlConnection dbConnection = null;
        try {
          final DbUsersCfg xDbUsersCfg = new DbUsersCfg();
          xDbUsersCfg.loadFromCfg();
          dbConnection = SqlConnectionFactory.createSqlConnection();
          dbConnection.initMysqlRoot(xDbUsersCfg.getPass(SqlConnection.DbmsType.INTERNAL_MYSQL));
        } finally {
          if (dbConnection != null) {
            dbConnection.close();
          }
        }

        // This update runs on a new connection and sets USER_PASSWORD for every enabled PERSONAL
        // row.
        if (Common.isMinPassLenIs6()) {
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
    } catch (final Exception xE) {
      executeFuture.completeExceptionally(xE);
    }
  }

  /**
   * Does nothing here. It is called on the worker thread with values from 0.0 to 100.0.
   */
  public void onProgress(final double progress) {

  }

  /**
   * Does nothing here. It is called on the worker thread, and isAlarming is true for migration
   * error lines.
   */
  public void onLog(final String message, final boolean isAlarming) {

  }

  @Override
  public void close() throws Exception {
    // Cancelling a CompletableFuture does not interrupt the running job. It only completes the
    // future with a CancellationException, and shutdown() stops the executor from taking new jobs.
    executeFuture.cancel(true);
    executorService.shutdown();
  }
}
