/*
 * Checks every base table in the TC-DB-MAIN and TC-DB-LOG schemas on a background thread and
 * repairs the ones that do not report OK. It reports through the abstract onLog and onProgress
 * hooks. execute stops sphinxd first and simply succeeds when the DBMS is not MySQL. Otherwise it
 * lists the tables, runs CHECK TABLE and, where needed, REPAIR TABLE, then resets PERSONAL rows
 * that are their own parent. Unexpected repair messages go to onLog as alarming, with a title line
 * shown once before the first of them.
 */
package com.zennenia.tc.adminui.dbservice;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.StopSphinxdTask;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class RepairDbTask implements AutoCloseable {

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * The schema names contain hyphens, so they are always wrapped in backticks in the SQL.
     */
    private static final String[] databases = {"TC-DB-MAIN", "TC-DB-LOG"};

    /**
     * Set once by execute; a second execute call is rejected while this is non-null.
     */
    private CompletableFuture<Boolean> repairFuture = null;

    public abstract void onLog(String message, boolean isAlarming);

    public abstract void onProgress(double progress);

    /**
     * Declared final, like close(), so subclasses supply only the hooks.
     */
    public final synchronized Future<Boolean> execute(){
        if(repairFuture != null) throw new IllegalStateException("Repair future is not null!");
        if(AppTypeHolder.getAppType() != AppTypeHolder.AppType.ADMIN_UI &&
                AppTypeHolder.getAppType() != AppTypeHolder.AppType.ADMIN_UI_CMD) {
            throw new IllegalStateException("Unsupported app type: " + AppTypeHolder.getAppType().name());
        }

        repairFuture = new CompletableFuture<>();

        executorService.execute(() -> {
            ServiceState.State state = ServiceMonitor.get().getSphinxdState().getState();
            // sphinxd gets up to 10 seconds to stop, and a failure completes the future
            // exceptionally before any SQL runs.
            if (state != ServiceState.State.NOT_REGISTERED && state != ServiceState.State.SERVICE_STOPPED) {
                try(StopSphinxdTask stopSphinxdTask = new StopSphinxdTask()) {
                    if(!stopSphinxdTask.executeAndAwait(10L, TimeUnit.SECONDS)){
                        throw new IllegalStateException("Unable to stop sphinxd after executeAndAwait()");
                    }
                } catch (Exception ex){
                    repairFuture.completeExceptionally(ex);
                    return;
                }
            }

            SqlConnection.DbmsType dbms = SqlConnectionFactory.getDbmsType();
            // CHECK and REPAIR run only on MySQL; any other DBMS type completes with true without
            // doing anything.
            if ((dbms != SqlConnection.DbmsType.INTERNAL_MYSQL) && (dbms != SqlConnection.DbmsType.EXTERNAL_MYSQL)) {
                repairFuture.complete(true);
                return;
            }
            SqlConnection xConnection = null;
            List<String> tables = new ArrayList<>();
            boolean noMessages = true;
            try {
                // A dedicated connection rather than a pooled one, closed in the finally block.
                xConnection = SqlConnectionFactory.createSqlConnection();
                for (String db : databases) {
                    ResultSet rs = xConnection.query("SHOW FULL TABLES FROM `" + db + "` WHERE Table_type='BASE TABLE'");
                    // SHOW FULL TABLES names its column after the lowercased schema, for example
                    // Tables_in_tc-db-main.
                    String columnName = "Tables_in_" + db.toLowerCase();
                    while (rs.next()) {
                        tables.add("`" + db + "`." + rs.getString(columnName));
                    }
                }

                boolean needRepair;
                String msgType;
                String msgText;
                int processed = 0;
                for (String table : tables) {
                    ResultSet rs = xConnection.query("CHECK TABLE " + table);
                    // A table is assumed broken unless one of its result rows is status/OK.
                    needRepair = true;
                    while (rs.next()) {
                        msgType = rs.getString("Msg_type");
                        msgText = rs.getString("Msg_text");
                        Common.log("Check table [" + table + "] result row: [" + msgType + "], [" + msgText + "]");
                        if (msgType.equalsIgnoreCase("status") && msgText.equalsIgnoreCase("OK")) {
                            needRepair = false;
                        }
                    }
                    if (needRepair) {
                        rs = xConnection.query("REPAIR TABLE " + table);
                        while (rs.next()) {
                            String type = rs.getString("Msg_type");
                            String text = rs.getString("Msg_text");
                            // Status OK rows and the known harmless messages in the next check are
                            // written only to the application log, not shown to the user.
                            if ("status".equals(type) && "OK".equals(text)) continue;
                            if (!"The storage engine for the table doesn't support repair".equals(text) && !text.contains(" is not BASE TABLE") && !text.contains("logs_bit")) {
                                // noMessages makes the title line appear once for the whole run,
                                // before the first message shown.
                                if (noMessages) {
                                    onLog(Common.getStr("AdminUI.RepairDb.Log.ResultTitle"), false);
                                    noMessages = false;
                                }
                                onLog(String.format("%s: %s - %s", table, type, text), true);
                            }
                            Common.log("Table [" + table + "] repair result: type=[" + type + "], text=[" + text + "]");
                        }
                    }
                    processed++;
                    // Progress counts finished tables, so 3 of 12 tables gives 25.0; with no
                    // tables the loop never divides.
                    onProgress(100.0*processed/tables.size());
                }
                // Clears parent links that point at the row itself.
                xConnection.update("UPDATE PERSONAL SET PARENT_ID=0 WHERE ID=PARENT_ID");

                repairFuture.complete(true);
            } catch (Exception xE) {
                repairFuture.completeExceptionally(xE);
                return;
            } finally {
                if (xConnection != null) {
                    xConnection.close();
                }
            }
        });
        return repairFuture;
    }

    @Override
    public final void close() throws Exception {
        // cancel() has no effect on a future that is already complete, and shutdown() lets a
        // running task finish.
        repairFuture.cancel(true);
        executorService.shutdown();
    }
}
