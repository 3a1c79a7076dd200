/*
 * Starts the sphinxd service in an undecorated, non-cancelable progress dialog, then polls
 * ServiceMonitor every 500 ms until it reports running, error or stopped. The bar fills over a
 * 300-second window, and at the end of each window the user chooses whether to keep waiting. An
 * exit after start maps its code to a message, and both that case and a declined wait call stop().
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.platform.win32.WinError;
import com.zennenia.tc.platform.win32.WinTools;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class StartSphinxdDialog extends ProgressDialog {

    /**
     * Both constructors apply the same settings and differ only in the owner type.
     */
    public StartSphinxdDialog(javax.swing.JFrame p) {
        super(p, Common.getStr("AdminUI.StartSphinxd.Title"));
        setTextFieldVisible(false);
        setCancelable(false, null);
        setCloseAfterCompletion(true);
        setUndecorated(true);
    }
    public StartSphinxdDialog(javax.swing.JDialog p) {
        super(p, Common.getStr("AdminUI.StartSphinxd.Title"));
        setTextFieldVisible(false);
        setCancelable(false, null);
        setCloseAfterCompletion(true);
        setUndecorated(true);
    }

    @Override
    protected void progressProcess() {
        try {
            // start the sphinxd service
            ServiceCommon.get().startSphinxd();

        } catch (Exception e) {
            // Only a WinError with code 1075 and a known database service name produces a message
            // here; any other start failure ends the process silently.
            if (e instanceof WinError) {
                String dbServiceName = ServiceCommon.get().getDbServiceName();
                // 1075 = ERROR_SERVICE_DEPENDENCY_FAIL
                if (((WinError) e).getErrorCode() == 1075
                        && dbServiceName != null) {
                    Common.error(this, String.format(Common.getStr("AdminUI.StartSphinxd.Error.Depend"), dbServiceName));
                }
            }
            return;
        }

        // loop until service has shown to be started, has shown to be stopped again, or an error occurred
        long startTime = System.nanoTime();
        long timeout = 30 * 10 * 1000000000L; // wait 300 sec
        ServiceMonitor.get().clearSphinxdState();
        while (true) {
            ServiceState xState = ServiceMonitor.get().getSphinxdState();
            if (xState.getState() == ServiceState.State.SERVICE_RUNNING) {
                break;
            }
            if (xState.getState() == ServiceState.State.SERVICE_ERROR) {
                break; // break with message shown elsewhere
            }
            if (xState.getState() == ServiceState.State.SERVICE_STOPPED) {
                int iExitCode = xState.getExitCode();
                // && binds tighter than ||, so this matches 999 on Windows or 109 elsewhere; off
                // Windows, 109 therefore never reaches the numbered messages below.
                if (iExitCode == 999 && Common.getOsType() == OsType.WINDOWS || iExitCode == 109 && Common.getOsType() != OsType.WINDOWS) {
                        Common.error(this,  Common.getStr("AdminUI.error.sphinxd.start.hasp.generic"));                
                } else if (iExitCode >= 101 && iExitCode <= 110 ) {
                        Common.error(this,  Common.getStr("AdminUI.error.sphinxd.start.service." + iExitCode));
                } else {
                    Common.error(this,  Common.getStr("AdminUI.error.sphinxd.start.service.generic"));                
                }     
                // stop() blocks this thread for up to 10 seconds before the loop ends.
                stop();
                break;
            }
            // not started yet: wait for some time, but ask user for abort every #timeout# sec.
            long timeElap = System.nanoTime() - startTime;
            // Percent of the current wait window, e.g. 150 s into the 300-second window gives
            // 50.0; it can pass 100 on the last poll before the question.
            setProgressValue(100.0 * timeElap / timeout);
            if (timeElap > timeout) {
                if (!Common.askConfirm(this, Common.getStr("AdminUI.sd.confirmWaitMore.Text"),
                        Common.getStr("AdminUI.sd.confirmWaitMore.Title"))) {
                    stop();
                    break;
                }
                // Confirming restarts the window, so the bar begins again from zero.
                startTime = System.nanoTime();
            }
            try {
                Thread.currentThread().sleep(500);
            } catch (Exception xE) {
                Common.fatalError(this, "during sleep: " + xE);
            }
        }
    }

    public static void execute(JFrame xOwner) {
        // Windows 7 without SP1 is not supported
        if (Common.getOsType() == OsType.WINDOWS) {
            String ver = WinTools.getWindowsVersion();
            // A null version string skips the check and lets the dialog open.
            if (ver != null && ver.startsWith("6.1.7600")) {
                Common.error(xOwner, Common.getStr("AdminUI.sd.sp1isRequiredOnWin7"));
                return;
            }
        }
        StartSphinxdDialog xInstance = new StartSphinxdDialog(xOwner);
        xInstance.start();
    }

    /**
     * Waits up to 10 seconds for a fresh StopSphinxdTask to see the stopped state;
     * try-with-resources then closes the task, which shuts down its executor. A timeout or failure
     * is logged by the task and caught here, with no message to the user.
     */
    private void stop() {
        CompletableFuture<Boolean> executeFuture = new CompletableFuture<>();
        try (StopSphinxdTask stopSphinxdTask = new StopSphinxdTask()) {
            if (!stopSphinxdTask.executeAndAwait(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Unable to stop sphinxd after executeAndAwait()");
            }
        } catch (Exception ex) {
            executeFuture.completeExceptionally(ex);
        }
    }

}
