/*
 * Shows a progress dialog that runs a database update: for the MySQL types it first runs the
 * repair diagnostic unless configuration suppresses it, then runs an UpdateDbTask whose log lines
 * and progress are routed into the dialog. The static execute methods build the dialog, call
 * start(), and return the result field, which is true only when the task's future yielded true.
 */
package com.zennenia.tc.adminui.dbservice;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class UpdateDbDialog extends ProgressDialog {

    /**
     * Set from the task's future; stays false when the update throws.
     */
    private boolean result = false;

    public UpdateDbDialog(JFrame xOwner) {
        super(xOwner, Common.getStr("AdminUI.Updatedb.Title"));
        setTextFieldVisible(true);
        // Not cancellable, and closes itself when done unless an alarming log line or an error
        // turns auto-close off.
        setCancelable(false, null);
        setCloseAfterCompletion(true);
    }

    public UpdateDbDialog(JDialog xOwner) {
        super(xOwner, Common.getStr("AdminUI.Updatedb.Title"));
        setTextFieldVisible(true);
        setCancelable(false, null);
        setCloseAfterCompletion(true);
    }

    @Override
    protected void progressProcess() {
        SqlConnection.DbmsType dbms = SqlConnectionFactory.getDbmsType();
        // Same supported DBMS types as the reset; any other type throws before progress starts.
        if ((dbms != SqlConnection.DbmsType.INTERNAL_MYSQL)
                && (dbms != SqlConnection.DbmsType.EXTERNAL_MYSQL)
                && (dbms != SqlConnection.DbmsType.EXTERNAL_MSSQL)
                && (dbms != SqlConnection.DbmsType.EXTERNAL_POSTGRES)) {
            throw new IllegalStateException(String.format(
                    Common.getStr("AdminUI.ResetDb.Log.NotSupported"), dbms));
        }

        // make a diag
        if (((dbms == SqlConnection.DbmsType.INTERNAL_MYSQL)
                || (dbms == SqlConnection.DbmsType.EXTERNAL_MYSQL))
                && !Configuration.get().getValueBoolean("AdminUI.SuppressDiagDbBeforeUpdate")) {
            // статус
            setProgressValue(0.0);
            addLogLine(Common.getStr("AdminUI.Updatedb.Log.RunningDiag"));
            RepairDialog.execute(this);
            setProgressValue(50.0);
        }

        UpdateDbTask updateDbTask = new UpdateDbTask() {
            @Override
            public void onLog(String msg, boolean isAlarming) {
                UpdateDbDialog.this.addLogLine(msg);
                if (isAlarming) {
                    // An alarming message keeps the dialog open so the user can read it.
                    UpdateDbDialog.this.setCloseAfterCompletion(false);
                }
            }

            @Override
            public void onProgress(double progress) {
                // Maps task progress 0 to 100 onto the dialog's 50 to 100 range: 0 gives 50, 40
                // gives 70, 100 gives 100.
                UpdateDbDialog.this.setProgressValue(50.0 * (1.0 + progress / 100.0));
            }
        };

        try {
            // get() blocks until the worker finishes; an exceptional completion arrives as an
            // ExecutionException and is logged here.
            result = updateDbTask.execute().get();
        } catch (Exception xE) {
            addLogLine(Common.getStr("AdminUI.Updatedb.Log.ErrorRunningUpdate") + " " + xE);
            setCloseAfterCompletion(false);
        } finally {
            try {
                // Cancels the future and shuts down the task's executor; errors from close are
                // ignored.
                updateDbTask.close();
            } catch (Exception ignored) {
            }
        }

        setProgressValue(100.0);
        // даём время прочитать сообщение прежде чем закрыть это диалоговое окно
        try {
            Thread.sleep(1000);
        } catch (Exception xE) {
            Common.fatalError(this, "during sleep: " + xE);
        }
    }

    public static boolean execute(JFrame xOwner) {
        UpdateDbDialog xInstance = new UpdateDbDialog(xOwner);
        xInstance.start();
        return xInstance.result;
    }

    public static boolean execute(JDialog xOwner) {
        UpdateDbDialog xInstance = new UpdateDbDialog(xOwner);
        xInstance.start();
        return xInstance.result;
    }

}
