/*
 * Shows a wait dialog while a background thread watches an external process. The dialog closes
 * itself once the process has exited and an optional extra delay has passed. initCommon stores the
 * process and delay, builds the label and starts the thread running run(). The execute overloads
 * construct and show the dialog, with the delay defaulting to 0. The window's close button does
 * nothing, so only run() closes it.
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.io.InputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class PleaseWaitDialog
	extends TCDialog
	implements Runnable
{
	protected Process		process;
	protected int			additionalDelay = 0;

	protected void initCommon(Process waitForProcess, int delay) {
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		process = waitForProcess;
		additionalDelay = delay;
		setSize(600, 100);
		center();
		JLabel label = new JLabel(Common.getStr("AdminUI.PleaseWaitText"));
		label.setHorizontalAlignment(JLabel.CENTER);
		add(label);
		// The watcher starts during construction, before execute calls setVisible.
		Thread thread = new Thread(this);
		thread.start();
	}

	protected PleaseWaitDialog(JFrame owner, Process waitForProcess, int delay) {
		super(owner, Common.getStr("AdminUI.PleaseWaitTitle"));
		initCommon(waitForProcess, delay);
	}

	protected PleaseWaitDialog(JDialog owner, Process waitForProcess, int delay) {
		super(owner, Common.getStr("AdminUI.PleaseWaitTitle"));
		initCommon(waitForProcess, delay);
	}

	@Override
	public void run() {
		try {
			InputStream processInput = process.getInputStream();
			boolean isProcessTerminated = false;
			// The first poll happens after a fixed one-second pause.
			Thread.currentThread().sleep(1000);
			byte [] buffer = new byte[1024];
			while (! isProcessTerminated) {
				// Read unused process output to avoid locking
				int available = processInput.available();
				if (available > 0) {
					// Discards up to 1024 bytes per pass; output is never kept.
					processInput.read(buffer,
						/* offset = */ 0,
						/* length = */ Math.min(available, buffer.length)
					);
				}
				try {
					// exitValue throws IllegalThreadStateException while the process runs, so this
					// is a non-blocking poll repeated every 100 ms.
					final int exitCode = process.exitValue();
					if (exitCode != 0) {
						final StringBuilder sb = new StringBuilder();
						try (final InputStream is = process.getErrorStream()) {
							// Collects only the error output already available, one byte per char,
							// for the log.
							while (is.available() != 0) {
								sb.append((char)(is.read()));
							}
						}
						Common.log(String.format("Process finished with exit code = %d.\nError message:\n%s", exitCode, sb));
					}
					isProcessTerminated = true;
				} catch(IllegalThreadStateException ex) {
					// process is still running
					Thread.currentThread().sleep(100);
				}
			}
		} catch (Exception e) {
			Common.errorNoOwner("Exception: " + e);
		}
		try {
			if (additionalDelay != 0) {
				// The delay is in milliseconds; 2000 keeps the dialog up two more seconds after
				// the process ends.
				Thread.currentThread().sleep(additionalDelay);
			}
		} catch (Exception e) {
			Common.fatalError(this, "during sleep: " + e);
		}
		// Reached on every path, including after an exception in the polling loop.
		dispose();
	}

	public static void execute(JFrame owner, Process waitForProcess, int delay) {
		PleaseWaitDialog instance = new PleaseWaitDialog(owner, waitForProcess, delay);
		instance.setVisible(true);
	}

	public static void execute(JFrame owner, Process waitForProcess) {
		execute(owner, waitForProcess, 0);
	}

	public static void execute(JDialog owner, Process waitForProcess, int delay) {
		PleaseWaitDialog instance = new PleaseWaitDialog(owner, waitForProcess, delay);
		instance.setVisible(true);
	}

	public static void execute(JDialog owner, Process waitForProcess) {
		execute(owner, waitForProcess, 0);
	}
}
