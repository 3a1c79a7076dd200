/*
 * Shows a small modal prompt asking the user to bring a card while a DESFire EV1 cleanup task runs
 * on the desktop Mifare reader. execute builds the task, registers the dialog as its listener,
 * hands the task to the reader and only then shows the dialog. The Cancel button asks the task to
 * cancel. The task's callbacks report the outcome (timeout, error, cancel or success) and close
 * the dialog, and each callback first clears the shared task field.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.mifare.DesfireEv1.MifareDesfireEv1CleanupTask;
import com.zennenia.tc.reader.mifare.MifareCardReaderTaskListener;
import com.zennenia.tc.reader.mifare.MifareException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class MifareDesfireEv1CleanupDialog extends TCDialog implements MifareCardReaderTaskListener {

  private JLabel              label;
  private JButton             button;
  private MifareDesfireEv1CleanupTask  task;

  /**
   * The window's close button is disabled, so the dialog can only close through one of the task
   * callbacks below.
   */
  private MifareDesfireEv1CleanupDialog(JDialog owner, MifareDesfireEv1CleanupTask task) {
    super(owner, "");

    this.task = task;

    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    setModalityType(ModalityType.APPLICATION_MODAL);
    setResizable(false);
    setSize(200, 100);
    center();

    setLayout(new GridBagLayout());

    label = new JLabel("bring the card");
    button = new JButton("cancel");
    button.setFocusPainted(false);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onButtonClicked();
      }
    });

    add(label, new GridBagConstraints(0, 0, 1, 1, 0., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                      new Insets( 5, 5, 5, 5 ), 0, 0));
    add(button, new GridBagConstraints(0, 1, 1, 1, 0., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                      new Insets( 5, 5, 5, 5 ), 0, 0));
  }

  private void onButtonClicked() {
    // Nothing here disposes the dialog; for a cancel, only onMifareCardReaderTaskCanceled does
    // that.
    task.cancel();
  }

  public static void execute(JDialog owner) {
    MifareDesfireEv1CleanupTask task = new MifareDesfireEv1CleanupTask();
    MifareDesfireEv1CleanupDialog dialog = new MifareDesfireEv1CleanupDialog(owner, task);
    // The listener is attached before the reader receives the task, so callbacks from the reader
    // reach this dialog.
    task.addListener(dialog);

    try {
      DesktopReadersManager.get().getMifareCardReader().setMifareCardReaderTask(task);
    } catch(MifareException exception) {
      // If the reader rejects the task, the error is shown over the owner and the dialog is never
      // made visible.
      exception.showToUser(owner);
      return;
    }

    // The dialog is application-modal, so this call returns only after a callback has disposed it.
    dialog.setVisible(true);
  }

  public void onMifareCardReaderTaskTimeout() {
    task = null;

    // The message box and dispose are queued with invokeLater so they run on the Swing event
    // thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Common.error(MifareDesfireEv1CleanupDialog.this, "time out");
        MifareDesfireEv1CleanupDialog.this.dispose();
      }
    });
  }

  public void onMifareCardReaderTaskException(final MifareException ex) {
    task = null;

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ex.showToUser(MifareDesfireEv1CleanupDialog.this);
        MifareDesfireEv1CleanupDialog.this.dispose();
      }
    });
  }

  public void onMifareCardReaderTaskCanceled() {
    task = null;

    // Unlike the other outcomes, a cancel shows no message and disposes directly, without
    // invokeLater.
    dispose();
  }

  public void onMifareCardReaderTaskSucceed() {
    task = null;

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Common.info(MifareDesfireEv1CleanupDialog.this, "success");
        MifareDesfireEv1CleanupDialog.this.dispose();
      }
    });
  }

}
