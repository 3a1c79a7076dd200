/*
 * Shows a modal dialog that runs one employee's lock key actualization process and appends its
 * progress messages to a read-only text area. execute builds the dialog, gets the process from the
 * manager, starts it with the dialog as listener, then shows the dialog. A single button has two
 * roles, chosen by its current label: while it reads as the interrupt label it interrupts the
 * process, and once a done or interrupted event relabels it OK it closes the dialog.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.personal.lockkey.LockKeyActualizationProcess;
import com.zennenia.tc.personal.lockkey.LockKeyActualizationProcessEvent;
import com.zennenia.tc.personal.lockkey.LockKeyActualizationProcessEventListener;
import com.zennenia.tc.personal.lockkey.LockKeyManager;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LockKeyActualizationProcessDialog extends TCDialog implements LockKeyActualizationProcessEventListener {

	private static final String INTERRUPT = Common.getStr("PersonalTab.LockKeyActualizationProcessDialog.interrupt");
	private static final String OK = Common.getStr("PersonalTab.LockKeyActualizationProcessDialog.ok");
	private static final String PROCESS_DONE = Common.getStr("PersonalTab.LockKeyActualizationProcessDialog.ProcessDone");
	private static final String PROCESS_INTERRUPTED = Common.getStr("PersonalTab.LockKeyActualizationProcessDialog.ProcessInterrupted");
	
	private JButton button;
	private JTextArea area;
	private JScrollPane scroll;
	
	/**
	 * Cleared after an interrupt, so later clicks or a window close do not interrupt the same
	 * process again.
	 */
	private LockKeyActualizationProcess process;

	private LockKeyActualizationProcessDialog() {
		super(MainWindow.get(), "");
		setResizable(false);
		setSize(600, 400);
		center();
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setLayout(new GridBagLayout());
		area = new JTextArea();
		area.setEditable(false);
		scroll = new JScrollPane(area);
		button = new JButton(INTERRUPT);
		button.setFocusPainted(false);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The label is the mode switch; the event handler below changes it from INTERRUPT
				// to OK.
				if (INTERRUPT.equals(button.getText())) {
					if (null == process) {
						return;
					}
					process.interrupt();
					// Until the interrupted event relabels the button, further clicks now return
					// early.
					process = null;
				} else if (OK.equals(button.getText())) {
					dispose();
				}
			}
		});
		add(scroll, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		add(button, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
		// Closing the window interrupts a running process the same way the button does.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (null == process) {
					return;
				}
				process.interrupt();
				process = null;
			}
		});
	}

	public static void execute(int emp) {
		LockKeyActualizationProcessDialog dialog = new LockKeyActualizationProcessDialog();
		
		LockKeyActualizationProcess process = LockKeyManager.get().getEmpKeyActualizationProcess(emp);
		// The process is started before setVisible because showing an application-modal dialog
		// blocks this call until dispose.
		dialog.setAndStartActualizationProcess(process);
		
		dialog.setVisible(true);
	}

	private void setAndStartActualizationProcess(LockKeyActualizationProcess process) {
		this.process = process;
		this.process.start(this);
	}

	@Override
	public void onActualizationProcessEvent(LockKeyActualizationProcessEvent event) {
		String code = event.getCode();
		if ("process_done_code".equals(code)) {
			// A newline is added only when the area already has text, so the first line has no
			// leading blank line.
			area.append((area.getText().length() == 0 ? "" : "\n") + PROCESS_DONE);
			button.setText(OK);
		} else if ("process_interrupted_code".equals(code)) {
			area.append((area.getText().length() == 0 ? "" : "\n") + PROCESS_INTERRUPTED);
			button.setText(OK);
		} else if ("task_message_code".equals(code)) {
			String message = (String) event.getParameter("task_message_key");
			// A message event without the message parameter is ignored.
			if (null == message) {
				return;
			}
			area.append((area.getText().length() == 0 ? "" : "\n") + message);
		}
	}
}
