/*
 * Upgrades the application database one schema version at a time until it reaches 392, on a single
 * background thread, and reports progress and log lines through the abstract onLog/onProgress
 * hooks that a subclass supplies. execute() checks the compatibility version and DBMS, then queues
 * a worker. The worker may run a repair pass (0–50 %), reads DBVER, and for each next version runs
 * a resource SQL script and any matching custom action. After the loop it loads indication
 * profiles and, unless the application version starts with "1.1", checks and migrates per-service
 * databases. The returned future carries true, false (a custom action refused) or the exception
 * that stopped the work.
 */
package com.zennenia.tc.adminui.dbservice;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Main;
import com.zennenia.tc.adminui.ServiceDbsUtils;
import com.zennenia.tc.adminui.cli.database.DatabaseCommandHandler;
import com.zennenia.tc.adminui.dbservice.customupdate104.BadgesConverter;
import com.zennenia.tc.adminui.dbservice.customupdate159.FramesStorageConverter;
import com.zennenia.tc.adminui.dbservice.customupdate180.CustomUpdateProfilesMerge;
import com.zennenia.tc.adminui.dbservice.customupdate184.CustomUpdateExtDbSync184;
import com.zennenia.tc.adminui.dbservice.customupdate232.CustomUpdate232;
import com.zennenia.tc.adminui.dbservice.customupdate245.CustomUpdate245;
import com.zennenia.tc.adminui.dbservice.customupdate282.CustomUpdate282;
import com.zennenia.tc.adminui.dbservice.customupdate284.CustomUpdate284;
import com.zennenia.tc.adminui.dbservice.customupdate317.CustomUpdate317;
import com.zennenia.tc.adminui.dbservice.customupdate339.CustomUpdate339;
import com.zennenia.tc.adminui.dbservice.customupdate342.CustomUpdate342;
import com.zennenia.tc.adminui.dbservice.customupdate344.CustomUpdate344;
import com.zennenia.tc.adminui.dbservice.customupdate346.CustomUpdate346;
import com.zennenia.tc.adminui.dbservice.customupdate350.CustomUpdate350;
import com.zennenia.tc.adminui.dbservice.customupdate364.CustomUpdate364;
import com.zennenia.tc.adminui.dbservice.customupdate365.CustomUpdate365;
import com.zennenia.tc.adminui.dbservice.customupdate366.CustomUpdate366;
import com.zennenia.tc.adminui.dbservice.customupdate367.CustomUpdate367;
import com.zennenia.tc.adminui.dbservice.customupdate370.CustomUpdate370;
import com.zennenia.tc.adminui.dbservice.customupdate375.CustomUpdate375;
import com.zennenia.tc.adminui.dbservice.customupdate380.CustomUpdate380;
import com.zennenia.tc.adminui.dbservice.customupdate384.CustomUpdate384;
import com.zennenia.tc.adminui.dbservice.customupdate384.IncompatibleCustomUpdate384;
import com.zennenia.tc.adminui.dbservice.customupdate385.CustomUpdate385;
import com.zennenia.tc.adminui.dbservice.customupdate385.SberCustomUpdate385;
import com.zennenia.tc.adminui.dbservice.customupdate386.CustomUpdate386;
import com.zennenia.tc.adminui.dbservice.customupdate387.CustomUpdate387;
import com.zennenia.tc.adminui.dbservice.customupdate391.CustomUpdate391;
import com.zennenia.tc.adminui.dbservice.customupdate391.IncompatibleCustomUpdate391;
import com.zennenia.tc.adminui.dbservice.customupdate74.CCTVServer;
import com.zennenia.tc.adminui.dbservice.customupdate74.CCTVServersManager;
import com.zennenia.tc.adminui.dbservice.customupdate93.DevEmpIdxConverter;
import com.zennenia.tc.adminui.dbservice.defaultIndicationLoaders.IndicationProfilesLoader;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.SqlScriptExecutor;
import com.zennenia.tc.tools.bindings.BindingsHolder;
import com.zennenia.tc.web.WebService;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Each instance runs at most one update. A subclass supplies onLog and onProgress, which are
 * invoked from the executor's worker thread, not from the thread that called execute().
 */
public abstract class UpdateDbTask implements AutoCloseable {

  /**
   * Marks the step whose custom update has two variants. It is also the cut-off in isSberDatabase:
   * a database already at this version or above is never given the special Postgres handling.
   */
  private static final int ROLE_MODEL_DB_VERSION = 385;

  /**
   * A single thread means the whole upgrade, including the optional repair pass, runs serially on
   * one worker.
   */
  private final ExecutorService executorService = Executors.newSingleThreadExecutor();
  /**
   * Stays null until execute() runs and is then never reset, so a second execute() on the same
   * instance always throws. close() uses it to cancel.
   */
  private CompletableFuture<Boolean> updateFuture = null;

  /**
   * Returns true only when the DBMS is Postgres, DBVER is below 385 and a table named roles exists
   * in the configured schema. For example, DBVER 370 with roles present gives true, while DBVER
   * 385 returns false without querying pg_tables. The loop calls it again on every step, so the
   * answer follows whatever DBVER the database holds at that moment.
   */
  private static boolean isSberDatabase(SqlConnection connection) throws Exception {
    if (!SqlConnectionFactory.getDbmsType().isPostgres()) {
      return false;
    }
    if (getDbVer(connection) >= ROLE_MODEL_DB_VERSION) {
      return false;
    }
    String schema = SqlConnectionFactory.getDbSchema();
    // The configured schema name is formatted straight into the text block, and a single returned
    // row is enough to signal that the table exists.
    String query =
        """
            SELECT 1
            FROM pg_tables
            WHERE schemaname = '%s' AND tablename = 'roles'
            """
            .formatted(schema);
    try (ResultSet resultSet = connection.query(query)) {
      return resultSet.next();
    }
  }

  /**
   * Any compatibility version above zero marks the database for the rewind in
   * prepareIncompatibleDatabase.
   */
  private static boolean isIncompatibleDatabase() {
    return ServiceMonitor.get().getCompatibilityVer() > 0;
  }

  /**
   * Selects the steps that take the incompatible variants. Compatibility version 1 covers only 384
   * and 386, version 3 covers 384, 386, 389 and 391, and every other value, including 2, covers
   * none. For those steps the MySQL/Postgres script path gets the "incompatible/" prefix, and
   * steps 384, 386 and 391 switch their custom action.
   */
  private static boolean isIncompatibleDatabaseUpdate(int updateNumber) {
    int compatibilityVer = ServiceMonitor.get().getCompatibilityVer();
    boolean isFirstVer =
        compatibilityVer == 1 && Set.of(384, 386).contains(updateNumber);
    boolean isThirdVer =
        compatibilityVer == 3 && Set.of(384, 386, 389, 391).contains(updateNumber);
    return isFirstVer || isThirdVer;
  }

  /**
   * Forcing DBVER to 371 makes the upgrade loop start at step 372 for databases that pass
   * isSberDatabase.
   */
  private static void prepareSberDatabase(SqlConnection connection) throws SQLException {
    // Выставляем версию БД, с которой выполняется миграция на RoleModel.
    // Передаем управление миграцией в руки обновлятора.
    connection.update("UPDATE PARAMI SET PARAMVALUE=371 WHERE NAME='DBVER'");
  }

  /**
   * Rewinds DBVER to 382 so that steps 383 onward are replayed. This runs after
   * prepareSberDatabase, so when both conditions hold, this write decides where the loop starts.
   */
  private static void prepareIncompatibleDatabase(SqlConnection connection) throws SQLException {
    connection.update(
        "UPDATE PARAMI SET PARAMVALUE=382 WHERE NAME='DBVER'"); // need careful upgrade from 382.
  }

  /**
   * synchronized together with the null check guarantees that only one future is ever created per
   * instance. The validation failures below are thrown on the caller's thread before any work is
   * queued. Otherwise the future is returned at once and is completed later by the worker.
   */
  public final synchronized Future<Boolean> execute() {
    if (updateFuture != null) {
      throw new IllegalStateException("Update future is not null!");
    }
    // check that compatibility version allow to update from database version
    if (!ServiceMonitor.get().isCompatibilityVersionSupported()) {
      throw new IllegalStateException(
          "Update from this DB version is not supported on this software version!");
    }
    // check that DBMS supports
    SqlConnection.DbmsType dbms = SqlConnectionFactory.getDbmsType();
    // Only these four DBMS types are accepted. Any other type is rejected with a localized message
    // that contains the type.
    if (dbms != SqlConnection.DbmsType.INTERNAL_MYSQL
        && dbms != SqlConnection.DbmsType.EXTERNAL_MYSQL
        && dbms != SqlConnection.DbmsType.EXTERNAL_MSSQL
        && dbms != SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
      throw new IllegalStateException(
          String.format(Common.getStr("AdminUI.ResetDb.Log.NotSupported"), dbms));
    }

    // The future is assigned before the task is queued so that close() can cancel it even while
    // the worker is still waiting to start.
    updateFuture = new CompletableFuture<>();
    executorService.execute(
        () -> {
          // The repair pass runs only for MySQL variants, only in the command-line admin app, and
          // only when the SuppressDiagDbBeforeUpdate setting is false. RepairDbTaskImpl halves its
          // progress, so the repair fills 0–50 %. The update itself always begins at 50 % whether
          // or not the repair ran.
          if ((dbms == SqlConnection.DbmsType.INTERNAL_MYSQL
                  || dbms == SqlConnection.DbmsType.EXTERNAL_MYSQL)
              && !Configuration.get().getValueBoolean("AdminUI.SuppressDiagDbBeforeUpdate")
              && AppTypeHolder.getAppType() == AppTypeHolder.AppType.ADMIN_UI_CMD) {

            // run diagnostic and repair database before database updating
            onProgress(0.0);
            onLog(Common.getStr("AdminUI.Updatedb.Log.RunningDiag"), false);
            // get() blocks until the repair finishes, so the update never overlaps it. A failed
            // repair is only logged, and the update goes ahead.
            try (RepairDbTaskImpl repairDbTask = new RepairDbTaskImpl(this)) {
              repairDbTask.execute().get();
            } catch (Exception ex) {
              Common.logException("Repair task failed", ex);
            }
            onProgress(50.0);
          }
          // One connection serves every script and custom action that takes it as an argument. The
          // finally block closes it on every path.
          SqlConnection xConnection = null;
          try {
            xConnection = SqlConnectionFactory.createSqlConnection();
            boolean sberDatabase;
            // The check runs before any rewind. prepareSberDatabase sets DBVER to 371, which also
            // stays below 385.
            sberDatabase = isSberDatabase(xConnection);
            if (sberDatabase) {
              Common.logMethod("preparing contoso database");
              prepareSberDatabase(xConnection);
            }
            if (isIncompatibleDatabase()) {
              Common.logMethod("preparing incompatible database");
              prepareIncompatibleDatabase(xConnection);
            }

            // Read after the optional rewinds, so this is the version the loop actually starts
            // from.
            int iDbVer = getDbVer(xConnection);
            double dProgress = 50;
            // Splits the remaining 50 points evenly across the steps. For example, DBVER 372 means
            // 20 steps of 2.5 % each. At exactly 392 the step is 0, which avoids dividing by zero.
            // A version above 392 gives a negative step, but the loop body then never runs.
            double dProgressStep = (392 == iDbVer) ? 0 : (100.0 - dProgress) / (392 - iDbVer);
            // 392 is the target version and also appears in the step calculation above. Each step
            // n+1 needs a script resource named for it.
            while (iDbVer < 392) {
              int iNextDbVer = iDbVer + 1;
              // run update script
              onLog(
                  String.format(
                      Common.getStr("AdminUI.Updatedb.Log.RunningUpdate"), iDbVer, iNextDbVer),
                  false);
              onProgress(dProgress);
              // These versions only add an extra "optimizing" log line. Their scripts and custom
              // actions run the same way as any other step.
              if (iNextDbVer == 223
                  || iNextDbVer == 230
                  || iNextDbVer == 239
                  || iNextDbVer == 245
                  || iNextDbVer == 247
                  || iNextDbVer == 357) {
                onLog(Common.getStr("AdminUI.Updatedb.Log.OptimizingDb"), false);
              }
              // Re-evaluated per step because DBVER in the database may have changed since the
              // previous check.
              sberDatabase = isSberDatabase(xConnection);
              if (sberDatabase) {
                Common.logMethod("performing custom update " + iNextDbVer + " for contoso");
              }
              boolean incompatibleDatabaseUpdate = isIncompatibleDatabaseUpdate(iNextDbVer);
              if (incompatibleDatabaseUpdate) {
                Common.logMethod(
                    "performing custom update " + iNextDbVer + " for incompatible database");
              }
              // The roles-table flag takes precedence over everything else and gives
              // "sber/postgres". For example, Postgres on step 384 with compatibility version 1
              // gives "incompatible/postgres". MSSQL never receives the incompatible prefix.
              String prefixName;
              if (sberDatabase) {
                prefixName = "sber/postgres";
              } else if (dbms == SqlConnection.DbmsType.EXTERNAL_MYSQL
                  || dbms == SqlConnection.DbmsType.INTERNAL_MYSQL) {
                prefixName = "mysql";
                if (incompatibleDatabaseUpdate) {
                  prefixName = "incompatible/" + prefixName;
                }
              } else if (dbms == SqlConnection.DbmsType.EXTERNAL_MSSQL) {
                prefixName = "mssql";
              } else if (dbms == SqlConnection.DbmsType.EXTERNAL_POSTGRES) {
                prefixName = "postgres";
                if (incompatibleDatabaseUpdate) {
                  prefixName = "incompatible/" + prefixName;
                }
              } else {
                throw new IllegalStateException("Unsupported dbms: " + dbms.name());
              }
              // The prefix is joined into the format string, and %04d zero-pads the version. Step
              // 27 on MySQL therefore resolves "resources/sql/mysql-update-0027.sql" through the
              // class loader.
              URL xScriptUrl =
                  getClass()
                      .getClassLoader()
                      .getResource(
                          String.format("resources/sql/" + prefixName + "-update-%04d.sql", iNextDbVer));
              // The script always runs before the custom action of the same step, so the action
              // sees the schema that the script produced.
              SqlScriptExecutor.execute(xConnection, xScriptUrl);

              // Stays true for steps without a boolean custom action. Void actions can stop the
              // upgrade only by throwing (74 and 159 can), which sends control to the outer catch
              // and completes the future exceptionally.
              boolean succ = true;
              // process custom actions
              if (iNextDbVer == 27) {
                customAction27(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 74) {
                customAction74(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 93) {
                customAction93(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 104) {
                customAction104(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 159) {
                customAction159(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 180) {
                succ = customAction180(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 184) {
                succ = customAction184(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 232) {
                succ = customAction232(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 245) {
                succ = customAction245(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 282) {
                customAction282(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 284) {
                succ = customAction284(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 317) {
                succ = customAction317(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 339) {
                succ = customAction339(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 342) {
                succ = customAction342(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 344) {
                succ = customAction344(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 346) {
                succ = customAction346(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 350) {
                succ = customAction350(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 364) {
                succ = customUpdate364(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 365) {
                succ = customUpdate365(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 366) {
                succ = customUpdate366(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 367) {
                succ = customUpdate367(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 370) {
                succ = customUpdate370(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 375) {
                succ = customUpdate375(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 380) {
                succ = customUpdate380(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 384) {
                succ =
                    customUpdate384(
                        xConnection,
                        dProgress,
                        dProgress + dProgressStep,
                        incompatibleDatabaseUpdate);
              } else if (iNextDbVer == ROLE_MODEL_DB_VERSION) {
                succ =
                    customUpdate385(xConnection, dProgress, dProgress + dProgressStep, sberDatabase);
              } else if (iNextDbVer == 386) {
                succ =
                    customUpdate386(
                        xConnection,
                        dProgress,
                        dProgress + dProgressStep,
                        incompatibleDatabaseUpdate);
              } else if (iNextDbVer == 387) {
                succ = customUpdate387(xConnection, dProgress, dProgress + dProgressStep);
              } else if (iNextDbVer == 391) {
                succ =
                    customUpdate391(
                        xConnection,
                        dProgress,
                        dProgress + dProgressStep,
                        incompatibleDatabaseUpdate);
              }

              // A refused step completes the future with false and leaves the loop. The
              // indication-profile and service-database steps below still run afterwards. The
              // later complete(true) has no effect, because a CompletableFuture keeps its first
              // completion.
              if (!succ) {
                updateFuture.complete(false);
                break;
              }

              // The version advances only after both the script and the custom action of this step
              // have succeeded.
              iDbVer = iNextDbVer;
              dProgress += dProgressStep;
            }

            // Runs whether or not the loop stopped early. A failure inside the loader is only
            // logged.
            onLog(Common.getStr("AdminUI.Updatedb.Log.RunningIndicationProfilesLoading"), false);
            indicationProfilesLoading(xConnection, dProgress, dProgress + dProgressStep);

            if (!Main.getVersionStr().startsWith("1.1")) {
              ServiceDbsUtils serviceDbsUtils;
              // The command-line app reuses the database handler's static configuration, while
              // other app types load DbUsersCfg from the configuration.
              if (AppTypeHolder.getAppType() == AppTypeHolder.AppType.ADMIN_UI_CMD) {
                serviceDbsUtils = new ServiceDbsUtils(DatabaseCommandHandler.config);
              } else {
                DbUsersCfg config = new DbUsersCfg();
                config.loadFromCfg();
                serviceDbsUtils = new ServiceDbsUtils(config);
              }
              onProgress(99);
              // For each web service: OK does nothing; ERROR logs a warning, resets that service's
              // database and then migrates it; any other non-OK status only migrates. A positive
              // migrate result is logged as a warning, and the overall result stays true.
              for (WebService service : WebService.values()) {
                ServiceDbsUtils.ServiceDbStatus status =
                    serviceDbsUtils.checkServiceDbStatus(service);
                if (status != ServiceDbsUtils.ServiceDbStatus.OK) {
                  if (status == ServiceDbsUtils.ServiceDbStatus.ERROR) {
                    onLog(
                        Common.getStr("AdminUI.Updatedb.Services.ConnectionError", service.getName()),
                        true);
                    serviceDbsUtils.resetServiceDB(service);
                  }
                  onLog(Common.getStr("AdminUI.Updatedb.Services.Log", service.getName()), false);
                  if (serviceDbsUtils.migrateServiceDb(service) > 0) {
                    onLog(Common.getStr("AdminUI.Updatedb.Services.Error", service.getName()), true);
                  }
                }
              }
              // The proxy service gets the same migrate-and-warn handling without the reset step.
              if (serviceDbsUtils.checkProxyDbStatus() != ServiceDbsUtils.ServiceDbStatus.OK) {
                onLog(Common.getStr("AdminUI.Updatedb.Services.Log", "proxy-service"), false);
                if (serviceDbsUtils.migrateProxyServiceDb() > 0) {
                  onLog(Common.getStr("AdminUI.Updatedb.Services.Error", "proxy-service"), true);
                }
              }
            }

            // Takes effect only if nothing earlier completed the future.
            updateFuture.complete(true);
          } catch (Exception ex) {
            // Catches failures from connection setup, DBVER reads, scripts and throwing custom
            // actions, and hands them to the caller through the future.
            updateFuture.completeExceptionally(ex);
          } finally {
            if (xConnection != null) {
              xConnection.close();
            }
          }
        });

    return updateFuture;
  }

  /**
   * CompletableFuture.cancel does not interrupt the worker, and shutdown() lets a running task
   * finish. A running upgrade therefore continues, but its completions are ignored once the future
   * is cancelled.
   */
  @Override
  public final void close() throws Exception {
    if (updateFuture != null) {
      updateFuture.cancel(true);
    }
    executorService.shutdown();
  }

  /**
   * Reads DBVER from the PARAMVALUE column, and on any failure retries with the VALUE column. The
   * code assumes the DBVER row exists. If the fallback query also fails, the exception propagates
   * to the caller.
   */
  private static int getDbVer(SqlConnection xConnection) throws Exception {
    int dbVer;
    try {
      ResultSet xSqlRes = xConnection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='DBVER'");
      xSqlRes.next();
      dbVer = xSqlRes.getInt("PARAMVALUE");
      xSqlRes.close();
    } catch (Exception xE) {
      // old column name
      ResultSet xSqlRes = xConnection.query("SELECT VALUE FROM PARAMI WHERE NAME='DBVER'");
      xSqlRes.next();
      dbVer = xSqlRes.getInt("VALUE");
      xSqlRes.close();
    }
    return dbVer;
  }

  /**
   * Works in two independent phases. First it binds every device id to each AVAILABLE access rule
   * with POWERIDX below 15. Then it backfills EMPHINT/DEVHINT for every LOGS row on a separate log
   * connection. Errors in either phase are only logged, so this step never stops the upgrade.
   */
  private void customAction27(
      SqlConnection xConnection, double dProgressMin, double dProgressMax) {
    onLog(Common.getStr("AdminUI.Updatedb.Log.OptimizingDb"), false);
    try {
      Set<Integer> devs = new HashSet<>();
      ResultSet xSqlRes = xConnection.query("SELECT ID FROM DEVICES");
      Integer devId;
      while (xSqlRes.next()) {
        devId = xSqlRes.getInt("ID");
        devs.add(devId);
      }
      xSqlRes.close();
      Set<Integer> rulesIdSet =
          DbCommonRequests.readSetFromDb(
              "SELECT ID FROM ACCESSRULES WHERE POWERIDX<15 AND STATUS='AVAILABLE'");
      for (Integer ruleId : rulesIdSet) {
        BindingsHolder.set(BindingsHolder.Type.RULE_DEVS, ruleId, devs);
      }

    } catch (Exception xE) {
      onLog(
          Common.getStr("AdminUI.Updatedb.Log.ErrorRunningUpdate") + " " + xE);
    }

    SqlConnection xLogConnection = null;
    try {
      // The LOGS table is reached through the connection named "TC-DB-LOG", not through the main
      // upgrade connection.
      xLogConnection = SqlConnectionFactory.createSqlConnection("TC-DB-LOG");
      ResultSet xSqlRes = xLogConnection.query("SELECT COUNT(*) FROM LOGS");
      xSqlRes.next();
      int iTotalCount = xSqlRes.getInt("COUNT(*)");
      xSqlRes.close();
      int iProcessedCount = 0;
      // Rows are handled in batches of 10000. The LogRec buffer is allocated once and reused for
      // every batch, and iCount limits the writes to the rows filled in the current batch.
      int iProcessingGroupLen = 10000;
      class LogRec {
        String sTime;
        String sSubtime;
        int iEmpHint;
        int iApHint;
      }
      LogRec[] xData = new LogRec[iProcessingGroupLen];
      for (int i = 0; i < iProcessingGroupLen; i++) {
        xData[i] = new LogRec();
      }
      // One-element arrays act as out-parameters for extractHints. They are reset to 0 for each
      // row, so a row with null LOGDATA is written back with both hints at 0.
      Integer[] iTmpEmpHint = new Integer[1];
      Integer[] iTmpApHint = new Integer[1];
      // For example, 25000 rows read batches at offsets 0, 10000 and 20000, reporting 0, 0.4 and
      // 0.8 of the step range. The third batch pushes the count to 30000, which is clamped to
      // 25000, ending the loop. An empty table skips the loop, which also avoids dividing by zero.
      while (iProcessedCount < iTotalCount) {
        onProgress(dProgressMin + (dProgressMax - dProgressMin) * ((double) iProcessedCount / iTotalCount));
        // Uses LIMIT offset,count paging, ordered only by whatever order the database returns.
        xSqlRes =
            xLogConnection.query(
                "SELECT TIME,SUBTIME,LOGDATA FROM LOGS LIMIT "
                    + iProcessedCount
                    + ","
                    + iProcessingGroupLen);
        int iCount = 0;
        while (xSqlRes.next()) {
          xData[iCount].sTime = xSqlRes.getString("TIME");
          xData[iCount].sSubtime = xSqlRes.getString("SUBTIME");
          iTmpEmpHint[0] = 0;
          iTmpApHint[0] = 0;
          byte[] bData = xSqlRes.getBytes("LOGDATA");
          if (bData != null) {
            UpdateLogHelper.extractHints(xSqlRes.getBytes("LOGDATA"), iTmpEmpHint, iTmpApHint);
          }
          xData[iCount].iEmpHint = iTmpEmpHint[0];
          xData[iCount].iApHint = iTmpApHint[0];
          iCount++;
        }
        xSqlRes.close();
        // insert data
        for (int i = 0; i < iCount; i++) {
          // Each log row is addressed by its TIME and SUBTIME pair.
          String sQuery =
              "UPDATE LOGS SET EMPHINT="
                  + xData[i].iEmpHint
                  + ",DEVHINT="
                  + xData[i].iApHint
                  + " WHERE TIME='"
                  + xData[i].sTime
                  + "' AND SUBTIME="
                  + xData[i].sSubtime;
          xLogConnection.update(sQuery);
        }

        iProcessedCount += iProcessingGroupLen;
        if (iProcessedCount > iTotalCount) {
          iProcessedCount = iTotalCount;
        }
      }
    } catch (Exception xE) {
      onLog(
          Common.getStr("AdminUI.Updatedb.Log.ErrorRunningUpdate") + " " + xE);
    } finally {
      if (xLogConnection != null) {
        xLogConnection.close();
      }
    }
  }

  /**
   * Moves video-server settings from Globals into CCTVServersManager, one server for each kind
   * whose *_ENABLED flag is non-zero, and saves them. It then rewrites camera references in four
   * table/prefix pairs into *SERVER_ID values and removes the old type columns and parameters. Any
   * exception is logged and rethrown as IllegalStateException, which fails the whole upgrade.
   */
  private void customAction74(SqlConnection xConnection, double dProgressMin, double dProgressMax) {
    Globals global = Globals.get();
    try {
      if (global.getInt("TRASSIR_ENABLED") != 0) {
        String host = global.getString("TRASSIR_HOST");
        int httpPort = global.getInt("TRASSIR_PORT_HTTP");
        int eventsPort = global.getInt("TRASSIR_PORT_EVENTS");
        String login = global.getString("TRASSIR_LOGIN");
        String passwd = global.getString("TRASSIR_PASS");
        CCTVServer newServer =
            CCTVServersManager.get()
                .addServer(
                    Common.getStr("CCTVServerType.Name.TRASSIR"), CCTVServer.CCTVServerType.TRASSIR);
        newServer.setIP(host);
        newServer.setPort(httpPort);
        newServer.setParam1(String.valueOf(eventsPort));
        newServer.setLogin(login);
        newServer.setPasswd(passwd);
      }

      if (global.getInt("INTELLECT_ENABLED") != 0) {
        String host = global.getString("INTELLECT_HOST");
        int iidkPort = global.getInt("INTELLECT_PORT_IIDK");
        String iidkId = global.getString("INTELLECT_IIDK_ID");
        CCTVServer newServer =
            CCTVServersManager.get()
                .addServer(
                    Common.getStr("CCTVServerType.Name.INTELLECT"),
                    CCTVServer.CCTVServerType.INTELLECT);
        newServer.setIP(host);
        newServer.setPort(iidkPort);
        newServer.setParam1(iidkId);
      }

      if (global.getInt("DOMINATIONAVTO_ENABLED") != 0) {
        String host = global.getString("DOMINATIONAVTO_HOST");
        int port = global.getInt("DOMINATIONAVTO_PORT");
        String passwd = global.getString("DOMINATIONAVTO_PASS");
        CCTVServer newServer =
            CCTVServersManager.get()
                .addServer(
                    Common.getStr("CCTVServerType.Name.DOMINATION_AVTO"),
                    CCTVServer.CCTVServerType.DOMINATION_AVTO);
        newServer.setIP(host);
        newServer.setPort(port);
        newServer.setPasswd(passwd);
      }

      if (global.getInt("EWCLID_ENABLED") != 0) {
        CCTVServersManager.get()
            .addServer(
                Common.getStr("CCTVServerType.Name.EWCLID"), CCTVServer.CCTVServerType.EWCLID);
      }

      // Saved before CCTVSERVERS is queried, so the id lookups below can find the rows just
      // created.
      CCTVServersManager.get().saveToSql(xConnection);

      // Types without a configured server map to NOT_SELECTED. When several servers share a type,
      // the first by NAME wins.
      int notSelectedId = CCTVServer.CCTVServerType.NOT_SELECTED.getId();
      int trassirId = notSelectedId;
      int intellectId = notSelectedId;
      int ewclidId = notSelectedId;

      ResultSet xSqlRes =
          xConnection.query("SELECT ID FROM CCTVSERVERS WHERE TYPE = 'TRASSIR' ORDER BY NAME");
      if (xSqlRes.next()) {
        trassirId = xSqlRes.getInt("ID");
      }

      xSqlRes = xConnection.query("SELECT ID FROM CCTVSERVERS WHERE TYPE = 'INTELLECT' ORDER BY NAME");
      if (xSqlRes.next()) {
        intellectId = xSqlRes.getInt("ID");
      }

      xSqlRes = xConnection.query("SELECT ID FROM CCTVSERVERS WHERE TYPE = 'EWCLID' ORDER BY NAME");
      if (xSqlRes.next()) {
        ewclidId = xSqlRes.getInt("ID");
      }

      // Servers of this type are not taken from Globals. They are created per distinct host and
      // port found in the camera rows. When the type is disabled, such rows keep NOT_SELECTED.
      boolean dominationEnabled = false;
      int dominationClientPort = 0;
      String dominationLogin = "";
      String dominationPasswd = "";

      if (global.getInt("DOMINATION_ENABLED") != 0) {
        dominationEnabled = true;
        dominationClientPort = global.getInt("DOMINATION_CLIENT_PORT");
        dominationLogin = global.getString("DOMINATION_CLIENT_LOGIN");
        dominationPasswd = global.getString("DOMINATION_CLIENT_PASS");
      }

      // table[i] pairs with prefix[i]. DEVICES appears twice because it holds two camera column
      // sets.
      String[] table = {"DEVICES", "DEVICES", "MONITEMS", "PLANOBJECTS"};
      String[] prefix = {"CAMA_", "CAMB_", "VIDEOCHANNEL_", "CAM_"};

      for (int i = 0; i < table.length; i++) {
        Vector<Integer> id = new Vector<>();
        Vector<String> type = new Vector<>();
        Vector<String> param1 = new Vector<>();
        Vector<String> param2 = new Vector<>();
        // For i = 0 this builds "SELECT ID, CAMA_TYPE, CAMA_PARAM1, CAMA_PARAM2 FROM DEVICES".
        StringBuilder query = new StringBuilder();
        query
            .append("SELECT ID, ")
            .append(prefix[i])
            .append("TYPE, ")
            .append(prefix[i])
            .append("PARAM1, ")
            .append(prefix[i])
            .append("PARAM2 ")
            .append("FROM ")
            .append(table[i]);
        xSqlRes = xConnection.query(query.toString());
        while (xSqlRes.next()) {
          id.add(xSqlRes.getInt("ID"));
          type.add(xSqlRes.getString(prefix[i] + "TYPE"));
          param1.add(xSqlRes.getString(prefix[i] + "PARAM1"));
          param2.add(xSqlRes.getString(prefix[i] + "PARAM2"));
        }
        // A row whose type matches none of the branches below keeps NOT_SELECTED as its server id.
        for (int j = 0; j < id.size(); j++) {
          int idx = notSelectedId;
          if (type.get(j).equals("DOMINATION")) {
            if (dominationEnabled) {
              String host = param1.get(j);
              int port = 0;
              try {
                // PARAM2 holds the port. Text that is not a number leaves the port at 0.
                port = Integer.valueOf(param2.get(j));
              } catch (NumberFormatException ignored) {
              }

              // An existing server with the same host and port is reused, so repeated cameras
              // share one row.
              ResultSet result =
                  xConnection.query(
                      "SELECT ID FROM CCTVSERVERS WHERE TYPE = 'DOMINATION' AND IP = ? AND PORT = "
                          + port,
                      host);
              if (result.next()) {
                idx = result.getInt("ID");
              } else {
                // The new server is named "host:port", takes the global client login and password,
                // and stores the client port in PARAM1. Its id comes from queryLastAutoId.
                xConnection.update(
                    "INSERT INTO CCTVSERVERS (NAME, TYPE, IP, PORT, LOGIN, PASSWD, PARAM1) VALUES (?, 'DOMINATION', ?, "
                        + port
                        + ", ?, ?, "
                        + dominationClientPort
                        + ")",
                    host + ":" + port,
                    host,
                    dominationLogin,
                    dominationPasswd);
                idx = xConnection.queryLastAutoId("CCTVSERVERS");
              }
            }
          } else if (type.get(j).equals("INTELLECT")) {
            idx = intellectId;
          } else if (type.get(j).equals("TRASSIR")) {
            idx = trassirId;
          } else if (type.get(j).equals("EWCLID")) {
            idx = ewclidId;
          }
          xConnection.update(
              "UPDATE "
                  + table[i]
                  + " SET "
                  + prefix[i]
                  + "SERVER_ID = "
                  + idx
                  + " WHERE ID = "
                  + String.valueOf(id.get(j)));
        }
      }

      // The old type columns are dropped only after every row has been remapped, because the loop
      // above reads them.
      xConnection.update("ALTER TABLE DEVICES DROP COLUMN CAMA_TYPE, DROP COLUMN CAMB_TYPE");
      xConnection.update("ALTER TABLE MONITEMS DROP COLUMN VIDEOCHANNEL_TYPE");
      xConnection.update("ALTER TABLE PLANOBJECTS DROP COLUMN CAM_TYPE");
      // Deletes the now-migrated string and integer settings so that they are not read again.
      xConnection.update(
          "DELETE FROM PARAMB WHERE NAME IN ("
              + "'DOMINATION_CLIENT_LOGIN', "
              + "'DOMINATION_CLIENT_PASS', "
              + "'DOMINATION_CLIENT_HOST', "
              + "'TRASSIR_LOGIN', "
              + "'TRASSIR_PASS', "
              + "'TRASSIR_HOST', "
              + "'INTELLECT_HOST', "
              + "'INTELLECT_IIDK_ID', "
              + "'DOMINATIONAVTO_HOST', "
              + "'DOMINATIONAVTO_PASS')");
      xConnection.update(
          "DELETE FROM PARAMI WHERE NAME IN ("
              + "'DOMINATION_ENABLED', "
              + "'DOMINATION_CLIENT_PORT', "
              + "'TRASSIR_ENABLED', "
              + "'TRASSIR_PORT_HTTP', "
              + "'TRASSIR_PORT_EVENTS', "
              + "'INTELLECT_ENABLED', "
              + "'INTELLECT_PORT_IIDK', "
              + "'EWCLID_ENABLED', "
              + "'DOMINATIONAVTO_ENABLED', "
              + "'DOMINATIONAVTO_PORT')");

    } catch (Exception xE) {
      Common.log(Common.getStackTraceForLogImpl(xE.getStackTrace()));
      onLog(
          Common.getStr("AdminUI.Updatedb.Log.ErrorRunningUpdate") + " " + xE);
      throw new IllegalStateException(xE);
    }
  }

  /**
   * Delegates entirely to DevEmpIdxConverter. The connection and progress range are not passed on.
   */
  private void customAction93(SqlConnection xConnection, double dProgressMin, double dProgressMax) {
    onLog(Common.getStr("AdminUI.Updatedb.Log.OptimizingDb"), false);
    DevEmpIdxConverter.execute(false);
  }

  private void customAction104(SqlConnection xConnection, double dProgressMin, double dProgressMax) {
    BadgesConverter.execute(false);
  }

  /**
   * The converter reports progress from 0 to 100, and FramesStorageConverterImpl maps it into this
   * step's range. Exceptions propagate and fail the upgrade.
   */
  private void customAction159(SqlConnection xConnection, double dProgressMin, double dProgressMax)
      throws Exception {
    FramesStorageConverterImpl instance = new FramesStorageConverterImpl(this, xConnection, dProgressMin, dProgressMax);
    instance.execute();
  }

  /**
   * A false result from the merge logs a warning and returns false, which stops the upgrade loop
   * with a false result. Steps 184, 232, 245 and 284 follow the same pattern.
   */
  private boolean customAction180(SqlConnection xConnection, double dProgressMin, double dProgressMax)
      throws Exception {
    onLog(Common.getStr("AdminUI.Updatedb.Log.OptimizingDb"), false);
    if (!CustomUpdateProfilesMerge.execute()) {
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdate180HasFailed"));
      return false;
    }
    return true;
  }

  private boolean customAction184(SqlConnection xConnection, double dProgressMin, double dProgressMax)
      throws Exception {
    onLog(Common.getStr("AdminUI.Updatedb.Log.OptimizingDb"), false);
    if (!CustomUpdateExtDbSync184.execute()) {
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdate184HasFailed"));
      return false;
    }
    return true;
  }

  private boolean customAction232(SqlConnection xConnection, double dProgressMin, double dProgressMax)
      throws Exception {
    if (!CustomUpdate232.execute()) {
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdate232HasFailed"));
      return false;
    }
    return true;
  }

  private boolean customAction245(SqlConnection xConnection, double dProgressMin, double dProgressMax)
      throws Exception {
    if (!CustomUpdate245.execute()) {
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdate245HasFailed"));
      return false;
    }
    return true;
  }

  /**
   * Returns nothing, so only an exception from CustomUpdate282 can stop the upgrade.
   */
  private void customAction282(SqlConnection xConnection, double dProgressMin, double dProgressMax)
      throws Exception {
    CustomUpdate282.execute();
  }

  private boolean customAction284(SqlConnection xConnection, double dProgressMin, double dProgressMax)
      throws Exception {
    if (!CustomUpdate284.execute()) {
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdate284HasFailed"));
      return false;
    }
    return true;
  }

  /**
   * From this step on, custom updates take the connection. Any exception is logged and turned into
   * false, so these steps stop the loop cleanly instead of failing the future exceptionally.
   */
  private boolean customAction317(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate317.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate317 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdate317HasFailed"));
      return false;
    }
  }

  private boolean customAction339(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate339.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate339 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdate339HasFailed"));
      return false;
    }
  }

  private boolean customAction342(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate342.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate342 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdate342HasFailed"));
      return false;
    }
  }

  private boolean customAction344(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate344.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate344 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdate344HasFailed"));
      return false;
    }
  }

  private boolean customAction346(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate346.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate346 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdate346HasFailed"));
      return false;
    }
  }

  private boolean customAction350(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate350.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate350 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdate350HasFailed"));
      return false;
    }
  }

  /**
   * From this step on, a failure shows one generic localized message instead of a per-step key.
   */
  private boolean customUpdate364(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate364.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate364 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdateHasFailed"));
      return false;
    }
  }

  private boolean customUpdate365(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate365.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate365 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdateHasFailed"));
      return false;
    }
  }

  private boolean customUpdate366(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate366.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate366 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdateHasFailed"));
      return false;
    }
  }

  private boolean customUpdate367(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate367.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate367 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdateHasFailed"));
      return false;
    }
  }

  private boolean customUpdate370(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate370.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate370 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdateHasFailed"));
      return false;
    }
  }

  private boolean customUpdate375(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate375.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate375 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdateHasFailed"));
      return false;
    }
  }

  private boolean customUpdate380(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate380.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate380 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdateHasFailed"));
      return false;
    }
  }

  /**
   * The flag comes from isIncompatibleDatabaseUpdate, so compatibility versions 1 and 3 both take
   * the incompatible variant here.
   */
  private boolean customUpdate384(
      SqlConnection connection,
      double dProgressMin,
      double dProgressMax,
      boolean incompatibleDatabaseUpdate) {
    try {
      if (incompatibleDatabaseUpdate) {
        IncompatibleCustomUpdate384.execute(connection);
      } else {
        CustomUpdate384.execute(connection);
      }
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate384 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdateHasFailed"));
      return false;
    }
  }

  /**
   * The flag is the roles-table result from isSberDatabase for this step and picks which
   * role-model variant runs.
   */
  private boolean customUpdate385(
      SqlConnection connection,
      double dProgressMin,
      double dProgressMax,
      boolean sberDatabase) {
    try {
      if (sberDatabase) {
        SberCustomUpdate385.execute(connection);
      } else {
        CustomUpdate385.execute(connection);
      }
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate385 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdateHasFailed"));
      return false;
    }
  }

  /**
   * For an incompatible update this step consists only of the incompatible-prefixed script and
   * succeeds without custom code.
   */
  private boolean customUpdate386(
      SqlConnection connection,
      double dProgressMin,
      double dProgressMax,
      boolean incompatibleDatabaseUpdate) {
    try {
      if (!incompatibleDatabaseUpdate) {
        CustomUpdate386.execute(connection);
      } // nothing to do for incompatible update;
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate386 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdateHasFailed"));
      return false;
    }
  }

  private boolean customUpdate387(SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      CustomUpdate387.execute(connection);
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate387 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdateHasFailed"));
      return false;
    }
  }

  /**
   * Only compatibility version 3 selects the incompatible variant for this step.
   */
  private boolean customUpdate391(
      SqlConnection connection,
      double dProgressMin,
      double dProgressMax,
      boolean incompatibleDatabaseUpdate) {
    try {
      if (incompatibleDatabaseUpdate) {
        IncompatibleCustomUpdate391.execute(connection);
      } else {
        CustomUpdate391.execute(connection);
      }
      return true;
    } catch (Exception ex) {
      Common.logException("CustomUpdate391 was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.CustomUpdateHasFailed"));
      return false;
    }
  }

  /**
   * Errors are logged as a warning and swallowed, so loading profiles never changes the upgrade
   * result.
   */
  private void indicationProfilesLoading(
          SqlConnection connection, double dProgressMin, double dProgressMax) {
    try {
      IndicationProfilesLoader.execute(connection, false);
    } catch (Exception ex) {
      Common.logException("IndicationProfilesLoading was failed.", ex);
      onLog(Common.getStr("AdminUI.Updatedb.Log.IndicationProfilesLoadingHasFailed"));
    }
  }

  /**
   * The single-argument form always reports the message as a warning.
   */
  private void onLog(String msg) {
    onLog(msg, true);
  }

  /**
   * Called from the worker thread; implementations receive progress as a percentage from 0 to 100.
   */
  public abstract void onLog(String msg, boolean isWarning);
  public abstract void onProgress(double progress);

  /**
   * Forwards log lines from the repair task unchanged and halves its progress, so a repair going
   * from 0 to 100 fills 0–50 of the upgrade bar.
   */
  private static final class RepairDbTaskImpl extends RepairDbTask {

    private final UpdateDbTask updateDbTask;

    RepairDbTaskImpl(UpdateDbTask updateDbTask) {
      this.updateDbTask = updateDbTask;
    }

    @Override
    public void onLog(String msg, boolean isWaring) {
      updateDbTask.onLog(msg, isWaring);
    }

    @Override
    public void onProgress(double progress) {
      updateDbTask.onProgress(progress / 2);
    }
  }

  /**
   * Bridges the frames converter's callbacks to this task. Progress from 0 to 100 is mapped into
   * the step's [min, max] range. For example, min 60, max 62.5 and progress 40 give 61.
   */
  private static final class FramesStorageConverterImpl extends FramesStorageConverter {

    private final UpdateDbTask updateDbTask;
    private final double minProgress;
    private final double maxProgress;

    FramesStorageConverterImpl(UpdateDbTask updateDbTask,
                               SqlConnection connection,
                               double minProgress,
                               double maxProgress) {
      super(connection);
      this.updateDbTask = updateDbTask;
      this.minProgress = minProgress;
      this.maxProgress = maxProgress;
    }

    @Override
    public void onLog(String msg) {
      // Converter messages are always forwarded as non-warnings.
      updateDbTask.onLog(msg, false);
    }

    @Override
    public void onProgress(double progress) {
      updateDbTask.onProgress(minProgress
              + (maxProgress - minProgress) * progress / 100);
    }
  }
}
