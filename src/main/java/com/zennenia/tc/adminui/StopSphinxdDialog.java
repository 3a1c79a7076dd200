/*
 * Stops the sphinxd service in a progress dialog by running a StopSphinxdTask and watching the
 * Future it returns. The dialog polls every 500 ms, fills the bar over a 10-second window and asks
 * at each window's end whether to keep waiting. Declining cancels the future, and leaving the try
 * block closes the task, which interrupts its polling thread.
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;

import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class StopSphinxdDialog extends ProgressDialog {

    public StopSphinxdDialog(JFrame xP) {
        super(xP, Common.getStr("AdminUI.StopSphinxd.Title"));
        setTextFieldVisible(false);
        setCancelable(false, null);
        setCloseAfterCompletion(true);
        setUndecorated(true);
    }

    public StopSphinxdDialog(JDialog xP) {
        super(xP, Common.getStr("AdminUI.StopSphinxd.Title"));
        setTextFieldVisible(false);
        setCancelable(false, null);
        setCloseAfterCompletion(true);
        setUndecorated(true);
    }

    @Override
    protected void progressProcess() {
        try (final StopSphinxdTask stopSphinxdTask = new StopSphinxdTask()) {
            // stop the service
            Future<Boolean> stopFuture = stopSphinxdTask.execute();
            // loop until service has shown to be stopped
            long startTime = System.nanoTime();
            long timeout = 10000000000L; // wait 10 sec
            // get() runs only once the future is done, so it never blocks; an exceptional or
            // cancelled completion makes it throw, which ends the loop in the outer catch.
            while (!stopFuture.isDone() || !stopFuture.get()) {
                // not stopped yet: wait for some time, but ask user for abort every #timeout# sec.
                long timeElapsed = System.nanoTime() - startTime;
                setProgressValue(100.0 * timeElapsed / timeout);
                if (timeElapsed > timeout) {
                    if (Common.askConfirm(this, Common.getStr("AdminUI.sd.confirmWaitMore.Text.Stop"),
                            Common.getStr("AdminUI.sd.confirmWaitMore.Title"))) {
                        startTime = System.nanoTime();
                    } else {
                        // cancel(true) on a CompletableFuture does not interrupt the worker; the
                        // polling thread ends when the try block closes the task.
                        stopFuture.cancel(true);
                        return;
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (Exception xE) {
                    Common.fatalError(this, "during sleep: " + xE);
                    // After cancelling, the next loop check throws CancellationException from
                    // get(), and the failure is logged below.
                    stopFuture.cancel(true);
                }
            }
        } catch (Exception ex) {
            Common.logException("Unable to stop sphinxd.", ex);
        }
    }

    public static void execute(JFrame xOwner) {
        StopSphinxdDialog xInstance = new StopSphinxdDialog(xOwner);
        xInstance.start();
    }

    public static void execute(JDialog xOwner) {
        StopSphinxdDialog xInstance = new StopSphinxdDialog(xOwner);
        xInstance.start();
    }
}
