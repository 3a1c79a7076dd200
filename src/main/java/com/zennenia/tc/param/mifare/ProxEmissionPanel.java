/*
 * Offers two buttons that only report an intent, for an initialization card or a programming card,
 * to a ProxEmissionIntentListener. When the owner answers through the matching IntentResolved
 * method with true, the panel creates a ProxEmissionTask, registers itself as the task's listener,
 * hands it to CardReader and shows a modal wait dialog. The reader's task callbacks close that
 * dialog on the event thread, clear the task and show a timeout, error or success message. The
 * task and dialog fields hold the one emission in progress.
 */
package com.zennenia.tc.param.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.reader.CardReader;
import com.zennenia.tc.reader.mifare.Classic.ProxEmissionTask;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCardReaderTaskListener;
import com.dralevel.reader.pcsc.PcscException;
import com.zennenia.tc.reader.mifare.MifareException;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ProxEmissionPanel extends JPanel implements PcscCardReaderTaskListener {
	
	/**
	 * Application-modal wait dialog whose window close control does nothing. The user can leave it
	 * only through its button, which cancels the task, and the panel disposes it when the task
	 * ends.
	 */
	private class ProxEmissionWaitDialog extends TCDialog {
		private JLabel label;
		private JButton button;
		
		protected ProxEmissionWaitDialog(JDialog dialog, final ProxEmissionTask task) {
			super(dialog, "");
			
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setResizable(false);
			setSize(200, 100);
			center();
			
			setLayout(new GridBagLayout());
			
			label = new JLabel(Common.getStr("MifareEditTab.ProxEmissionPanel.WaitDialog.Label"));

			button = new JButton(Common.getStr("MifareEditTab.ProxEmissionPanel.WaitDialog.Button"));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					task.cancel();
				}
			});
			
			add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
			add(button, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		}
	}
	
	/**
	 * Nothing is emitted when a button is pressed. Emission starts only when
	 * onInitializationCardEmissionIntentResolved or onProgrammingCardEmissionIntentResolved is
	 * called with true.
	 */
	public interface ProxEmissionIntentListener {
		public void onInitializationCardEmissionIntent();
		public void onProgrammingCardEmissionIntent();
	}
	
	private JButton issueInitializationCardButton;
	private JButton issueProgrammingCardButton;
	
	/**
	 * Both fields are set in the perform methods and cleared by the end-of-task handlers.
	 */
	private ProxEmissionTask task;
	private ProxEmissionWaitDialog dialog;

	private ProxEmissionIntentListener listener;
	
	public ProxEmissionPanel() {
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(Common.getStr("MifareEditTab.ProxEmissionPanel")));
		
		issueInitializationCardButton = new JButton(Common.getStr("MifareEditTab.ProxEmissionPanel.InitializationCard"));
		issueInitializationCardButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With no intent listener set, the button does nothing.
				if (listener != null)
					listener.onInitializationCardEmissionIntent();
			}
		});
		
		issueProgrammingCardButton = new JButton(Common.getStr("MifareEditTab.ProxEmissionPanel.ProgrammingCard"));
		issueProgrammingCardButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (listener != null)				
					listener.onProgrammingCardEmissionIntent();
			}
		});
		
		add(issueInitializationCardButton, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		add(issueProgrammingCardButton, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	}
	
	public void setIntentListener(ProxEmissionIntentListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The dialog field is assigned before the task reaches the reader, so a callback that arrives
	 * before setVisible still finds the dialog through disposeDialog.
	 */
	private void performInitializationCardEmission() {
		task = new ProxEmissionTask.ProxInitializationCardEmissionTask();
		task.addListener(this);
		ProxEmissionWaitDialog waitDialog = new ProxEmissionWaitDialog((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), task);
		dialog = waitDialog;
		
		try {
			CardReader.get().setProxEmissionTask(task);
		} catch (MifareException ex) {
			// If the reader rejects the task, the wait dialog is disposed before it is ever shown,
			// and the exception text is reported instead.
			dialog = null;
			waitDialog.dispose();
			Common.error((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), ex.toString());
			return;
		}
		
		// setVisible on an application-modal dialog blocks here until disposeDialog disposes the
		// dialog when the task ends.
		waitDialog.setVisible(true);
	}
	
	/**
	 * Follows the same flow as performInitializationCardEmission, using a programming-card task.
	 */
	private void performProgrammingCardEmission() {
		task = new ProxEmissionTask.ProxProgrammingCardEmissionTask();
		task.addListener(this);
		ProxEmissionWaitDialog waitDialog = new ProxEmissionWaitDialog((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), task);
		dialog = waitDialog;
		
		try {
			CardReader.get().setProxEmissionTask(task);
		} catch (MifareException ex) {
			dialog = null;
			waitDialog.dispose();
			Common.error((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this), ex.toString());
			return;
		}
		
		waitDialog.setVisible(true);
	}

	/**
	 * The reader reports through PcscCardReaderTaskListener; each callback is passed on to the
	 * matching handler below.
	 */
	@Override
	public void onMifareCardReaderTaskTimeout() {
		onTimeout();
	}

	@Override
	public void onMifareCardReaderTaskException(PcscException e) {
		// A DescribedPcscException is shown as the localized string for its error identifier. Any
		// other exception uses its message, and String.valueOf turns a null message into the text
		// null.
		onException(new MifareException(e instanceof DescribedPcscException
				? Common.getStr(((DescribedPcscException) e).getErrorIdentifier()) : String.valueOf(e.getMessage())));
	}

	@Override
	public void onMifareCardReaderTaskCanceled() {
		onCanceled();
	}

	@Override
	public void onMifareCardReaderTaskSucceed() {
		onSucceed();
	}

	/**
	 * Reads and clears the dialog field first, so a second end-of-task callback finds null and
	 * disposes nothing. The dispose itself is posted to the Swing event thread.
	 */
	private void disposeDialog() {
		final ProxEmissionWaitDialog waitDialog = dialog;
		dialog = null;
		if (waitDialog != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					waitDialog.dispose();
				}
			});
		}
	}

	public void onTimeout() {
		disposeDialog();
		
		task = null;

		// Posted after the dispose was queued, so the error box appears only once the wait dialog
		// is gone.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Common.error((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, ProxEmissionPanel.this),
						Common.getStr("MifareEditTab.ProxEmissionPanel.TaskTimeout"));
			}
		});
	}

	public void onException(final MifareException ex) {
		disposeDialog();
		
		task = null;

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Common.error((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, ProxEmissionPanel.this), ex.getMessage());
			}
		});
	}

	public void onSucceed() {
		disposeDialog();
		
		task = null;

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Common.info((JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, ProxEmissionPanel.this),
						Common.getStr("MifareEditTab.ProxEmissionPanel.TaskSucceed"));
			}
		});
	}

	/**
	 * Unlike the other outcomes, cancellation closes the dialog and clears the task without
	 * showing any message.
	 */
	public void onCanceled() {
		disposeDialog();
		
		task = null;
	}
	
	/**
	 * Asks for the parent's current width at a fixed height of 90, and for 0 by 0 while the panel
	 * has no parent.
	 */
	@Override
	public Dimension getPreferredSize() {
		Container parent = getParent();
		if (parent == null)
			return new Dimension(0, 0);
		
		return new Dimension(parent.getWidth(), 90);
	}

	/**
	 * A false answer leaves the panel idle. A true answer starts the initialization-card emission,
	 * which blocks on the modal wait dialog.
	 */
	public void onInitializationCardEmissionIntentResolved(boolean result) {
		if (!result)
			return;
		
		performInitializationCardEmission();
	}

	/**
	 * Same as the initialization case, but for the programming card.
	 */
	public void onProgrammingCardEmissionIntentResolved(boolean result) {
		if (!result)
			return;
		
		performProgrammingCardEmission();		
	}
}
