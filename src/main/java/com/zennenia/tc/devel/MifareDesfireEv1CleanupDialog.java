/*
 * A modal dialog that runs a Desfire EV1 card cleanup task on the desktop Mifare reader. execute
 * creates the task and the dialog, registers the dialog as the task's listener, hands the task to
 * the reader, and shows the dialog only if that handoff succeeds. The cancel button asks the task
 * to cancel. Every listener callback clears the task reference and closes the dialog; the timeout,
 * exception and success callbacks first show a message, and they queue their Swing work with
 * invokeLater, while cancel disposes directly.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.mifare.DesfireEv1.MifareDesfireEv1CleanupTask;
import com.dralevel.reader.pcsc.PcscCardReaderTaskListener;
import com.dralevel.reader.pcsc.PcscException;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class MifareDesfireEv1CleanupDialog extends TCDialog implements PcscCardReaderTaskListener {

	private JLabel label;
	private JButton button;

	private MifareDesfireEv1CleanupTask task;

	private MifareDesfireEv1CleanupDialog(JDialog owner, MifareDesfireEv1CleanupTask task) {
		super(owner, "");
		this.task = task;

		// The window frame cannot close the dialog; only a task outcome disposes it.
		// APPLICATION_MODAL makes setVisible in execute block until then.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setResizable(false);
		setSize(200, 100);
		center();
		setLayout(new GridBagLayout());

		label = new JLabel("bring the card");
		button = new JButton("cancel");
		button.setFocusPainted(false);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onButtonClicked();
			}

		});

		add(label, new GridBagConstraints(
			0, 0, 1, 1, 0, 0,
			GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(5, 5, 5, 5),
			0, 0));

		add(button, new GridBagConstraints(
			0, 1, 1, 1, 0, 0,
			GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL,
			new Insets(5, 5, 5, 5),
			0, 0));
	}

	private void onButtonClicked() {
		// The dialog is not closed here; that happens when onMifareCardReaderTaskCanceled is
		// called.
		task.cancel();
	}

	public static void execute(JDialog owner) {
		MifareDesfireEv1CleanupTask task = new MifareDesfireEv1CleanupTask();
		MifareDesfireEv1CleanupDialog dialog = new MifareDesfireEv1CleanupDialog(owner, task);
		// The dialog is registered before the task reaches the reader, so the reader already knows
		// the listener when it starts the task.
		task.addListener(dialog);
		try {
			DesktopReadersManager.get().getMifareCardReader().setMifareCardReaderTask(task);
		} catch (PcscException ex) {
			// If the reader rejects the task, the error is shown against the owner and the dialog
			// is never shown.
			Common.error(owner, ex.getMessage());
			return;
		}
		dialog.setVisible(true);
	}

	@Override
	public void onMifareCardReaderTaskTimeout() {
		task = null;
		// The error box and the dispose call are queued on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Common.error(MifareDesfireEv1CleanupDialog.this, "time out");
				dispose();
			}
		});
	}

	@Override
	public void onMifareCardReaderTaskException(final PcscException ex) {
		task = null;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Common.error(MifareDesfireEv1CleanupDialog.this, ex.getMessage());
				dispose();
			}
		});
	}

	@Override
	public void onMifareCardReaderTaskCanceled() {
		task = null;
		// Unlike the other callbacks, this one shows no message and disposes without invokeLater.
		dispose();
	}

	@Override
	public void onMifareCardReaderTaskSucceed() {
		task = null;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Common.info(MifareDesfireEv1CleanupDialog.this, "success");
				dispose();
			}
		});
	}
}
