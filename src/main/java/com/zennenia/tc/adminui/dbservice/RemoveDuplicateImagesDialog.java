/*
 * Progress dialog that runs a RemoveDuplicateImagesTask and shows its progress and log lines.
 * progressProcess() first stops sphinxd through StopSphinxdDialog when running as ADMIN_UI. It
 * then runs the task through an anonymous subclass whose hooks forward progress and messages to
 * the dialog and close the task once termination is requested. The static execute() methods build
 * the dialog, call start() and then read the result field.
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

public class RemoveDuplicateImagesDialog extends ProgressDialog {

  /**
   * Stays false unless the task's future yields true. A skipped run, an error or an interrupt
   * leaves it false.
   */
  private boolean result = false;

  public RemoveDuplicateImagesDialog(final JFrame ownerFrame) {
    super(ownerFrame, Common.getStr("AdminUI.Mysql.Service.Advanced.RemoveDuplicateImages.TitleDialog"));

    setTextFieldVisible(true);
    setCancelable(true, null);
    setCloseAfterCompletion(false);
  }

  public RemoveDuplicateImagesDialog(final JDialog ownerDialog) {
    super(ownerDialog, Common.getStr("AdminUI.Mysql.Service.Advanced.RemoveDuplicateImages.TitleDialog"));

    setTextFieldVisible(true);
    setCancelable(true, null);
    setCloseAfterCompletion(false);
  }

  @Override
  protected void progressProcess() {
    // Only the ADMIN_UI app type stops sphinxd here. If it is still not stopped afterwards, the
    // method returns without running the task.
    final ServiceState.State state = ServiceMonitor.get().getSphinxdState().getState();
    if (state != ServiceState.State.NOT_REGISTERED
      && state != ServiceState.State.SERVICE_STOPPED
      && AppTypeHolder.getAppType() == AppTypeHolder.AppType.ADMIN_UI
    ) {
      StopSphinxdDialog.execute(this);
      if (ServiceMonitor.get().getSphinxdState().getState() != ServiceState.State.SERVICE_STOPPED) {
        return;
      }
    }
    try (final RemoveDuplicateImagesTask removeDuplicateTask = new RemoveDuplicateImagesTask() {

      @Override
      public void onProgress(final double progress) {
        RemoveDuplicateImagesDialog.this.setProgressValue(progress);
        // A termination request is noticed only when the task reports progress. It is then logged
        // and the task is closed.
        if (RemoveDuplicateImagesDialog.this.toBeTerminated()) {
          try {
            onLog(Common.getStr("AdminUI.Mysql.Service.Advanced.RemoveDuplicateImages.Log.Interrupt"), true);
            close();
          } catch (final Exception ex) {
            Common.logException(ex);
          }
        }
      }

      @Override
      public void onLog(final String message, final boolean isAlarming) {
        RemoveDuplicateImagesDialog.this.addLogLine(message);
        // An alarming line keeps the dialog open after completion, so the message stays readable.
        if (isAlarming) {
          RemoveDuplicateImagesDialog.this.setCloseAfterCompletion(false);
        }
      }
    }) {
      // get() blocks this thread until the task finishes. An exceptional completion falls into the
      // catch below and is logged with the exception text.
      final Future<Boolean> rditFuture = removeDuplicateTask.execute();
      result = rditFuture.get();
    } catch (final Exception xE) {
      addLogLine(Common.getStr("AdminUI.ResetDb.Log.ErrorRunningReset") + " " + xE);
      setCloseAfterCompletion(false);
    }
    // Progress is forced to 100 and held for one second whether the task succeeded or failed.
    setProgressValue(100.0);
    try {
      Thread.currentThread().sleep(1000);
    } catch (final Exception xE) {
      Common.fatalError(this, "during sleep: " + xE);
    }
  }

  public static boolean execute(final JFrame xOwner) {
    final RemoveDuplicateImagesDialog xInstance = new RemoveDuplicateImagesDialog(xOwner);
    xInstance.start();
    return xInstance.result;
  }

  public static boolean execute(final JDialog xOwner) {
    final RemoveDuplicateImagesDialog xInstance = new RemoveDuplicateImagesDialog(xOwner);
    xInstance.start();
    return xInstance.result;
  }

}
