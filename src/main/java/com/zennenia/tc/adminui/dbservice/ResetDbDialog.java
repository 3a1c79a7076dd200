/*
 * Progress dialog that runs ResetDbTask and stores its boolean outcome in result. progressProcess
 * stops sphinxd through StopSphinxdDialog only in the ADMIN_UI app type and returns early if that
 * fails. It then waits on the task's future, shows the task's log lines and progress, and holds
 * the finished state for one second.
 */
package com.zennenia.tc.adminui.dbservice;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.adminui.StopSphinxdDialog;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;

import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class ResetDbDialog
        extends ProgressDialog {

    /**
     * Stays false unless the task's future returns true, so it is also false when sphinxd could
     * not be stopped or the task failed.
     */
    private boolean result = false;

    public ResetDbDialog(
            JFrame xOwner) {
        super(xOwner, Common.getStr("AdminUI.ResetDb.Title"));
        setTextFieldVisible(true);
        // Not cancelable, unlike the repair dialog.
        setCancelable(false, null);
        setCloseAfterCompletion(true);
    }

    public ResetDbDialog(
            JDialog xOwner) {
        super(xOwner, Common.getStr("AdminUI.ResetDb.Title"));
        setTextFieldVisible(true);
        setCancelable(false, null);
        setCloseAfterCompletion(true);
    }

    @Override
    protected void progressProcess() {
        ServiceState.State state = ServiceMonitor.get().getSphinxdState().getState();
        if (state != ServiceState.State.NOT_REGISTERED && state != ServiceState.State.SERVICE_STOPPED) {
            // In ADMIN_UI_CMD no stop is attempted here, and the reset task runs whatever state
            // sphinxd is in.
            if(AppTypeHolder.getAppType() == AppTypeHolder.AppType.ADMIN_UI) {
                StopSphinxdDialog.execute(this);
                if (ServiceMonitor.get().getSphinxdState().getState() != ServiceState.State.SERVICE_STOPPED) return;
            }
        }

        // try-with-resources closes the task once get() returns or throws.
        try(ResetDbTask resetDbTask = new ResetDbTask(){
            @Override
            public void onProgress(double progress) {
                setProgressValue(progress);
            }

            @Override
            public void onLog(String message, boolean isAlarming) {
                addLogLine(message);
            }
        }) {
            Future<Boolean> resetFuture = resetDbTask.execute();
            result = resetFuture.get();
        } catch (Exception xE) {
            addLogLine(Common.getStr("AdminUI.ResetDb.Log.ErrorRunningReset") + " " + xE);
            // Keeps the dialog open so the error line stays visible.
            setCloseAfterCompletion(false);
        }
        setProgressValue(100.0);
        try {
            // Pauses one second after progress reaches 100, before progressProcess returns; any
            // exception during the pause is reported as a fatal error.
            Thread.currentThread().sleep(1000);
        } catch (Exception xE) {
            Common.fatalError(this, "during sleep: " + xE);
        }
    }

    /**
     * Executes the dialog.
     *
     * @param xOwner Owner frame.
     * @return True, if succeeded, false if failed.
     */
    public static boolean execute(
            JFrame xOwner) {
        // Initialize progress dialog
        ResetDbDialog xInstance = new ResetDbDialog(xOwner);
        // result is read after start(); it holds the task's value only if progressProcess has
        // finished by then.
        xInstance.start();
        return xInstance.result;
    }

    /**
     * Executes the dialog.
     *
     * @param xOwner Owner dialog.
     * @return True, if succeeded, false if failed.
     */
    public static boolean execute(
            JDialog xOwner) {
        // Initialize progress dialog
        ResetDbDialog xInstance = new ResetDbDialog(xOwner);
        xInstance.start();
        return xInstance.result;
    }

}
