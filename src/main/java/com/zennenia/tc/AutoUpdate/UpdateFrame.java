/*
 * Window that asks whether to install the update to a given version. execute shows it and blocks
 * the caller on the frame's monitor until close notifies it; closing the window, the No/Cancel
 * button and the updater's end all call close. Yes waits until the admin UI process is no longer
 * listed, then starts the Updater and switches to a progress view. The Updater reports back
 * through the UpdateListener callbacks, which apply their changes on the Swing event thread with
 * invokeAndWait.
 */
package com.zennenia.tc.AutoUpdate;

import com.zennenia.tc.Common;
import com.zennenia.tc.SphinxSplashScreen;
import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class UpdateFrame extends JFrame implements UpdateListener {
	private JPanel			progressPanel;
	private JProgressBar	progressBar;
	private JTextArea		progressText;

	private JButton			yesButton;
	private JButton			noButton;
	private JPanel			buttonPanel;
	private Updater			updater;

	public UpdateFrame(String versionToUpdate) {
		super();
		setLayout(new BorderLayout());
		setTitle(Common.getStr("AutoUpdate.Title"));
		setResizable(false);
		// The size must be set first, because the centering below reads it back through getSize.
		setSize(500,200);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				close();
			}

			@Override
			public void windowClosed(WindowEvent event) {
				close();
			}
		});
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension thisDim = getSize();
		// Example: a 1920x1080 screen and the 500x200 frame give x=710 and y=440.
		setBounds(new Rectangle((int)((screenDim.getWidth() - thisDim.getWidth()) / 2),(int)((screenDim.getHeight() - thisDim.getHeight()) / 2),(int)thisDim.getWidth(),
				(int)thisDim.getHeight()));
		progressPanel = new JPanel();
		progressPanel.setBorder(BorderFactory.createEmptyBorder(20,5,5,5));
		progressPanel.setLayout(new BorderLayout());
		progressBar = new JProgressBar();
		// The indeterminate bar stays hidden until Yes starts the update.
		progressBar.setIndeterminate(true);
		progressBar.setVisible(false);
		progressPanel.add(progressBar,BorderLayout.NORTH);
		progressText = new TextAreaWithContextMenu(Common.getStr("AutoUpdate.Info"));
		// The text area takes the panel's background so it reads as plain text rather than an
		// input field.
		progressText.setBackground(progressPanel.getBackground());
		progressText.setLineWrap(true);
		progressText.setWrapStyleWord(true);
		JScrollPane scrollPane = new JScrollPane(progressText);
		scrollPane.setBackground(progressPanel.getBackground());
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		progressPanel.add(scrollPane,BorderLayout.CENTER);
		add(progressPanel,BorderLayout.CENTER);
		yesButton = new JButton(Common.getStr("AutoUpdate.YesButton"));
		yesButton.setFocusPainted(false);
		yesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Do not start the update while the admin UI is still running
				while (true)
					try {
						Process process = Runtime.getRuntime().exec("tasklist.exe");
						BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
						boolean isFind = false;
						String line;
						while ((line = reader.readLine()) != null) {
							// Each line is re-encoded with the platform default charset and
							// decoded as Cp866 before it is matched against the localized
							// executable name.
							String decodeLine = new String(line.getBytes(),"Cp866");
							if (decodeLine.contains(Common.getStr("Setup.LangString.StartAdminUiLocalized") + ".exe")) {
								isFind = true;
								break;
							}
						}
						reader.close();
						// If the admin UI is found, declining the prompt returns without updating,
						// and confirming loops to check the process list again.
						if (isFind)
							if (!Common.askImportantConfirm(progressPanel,Common.getStr("Setup.LangString.UpdateWindowError") + Common.getStr("Setup.LangString.StartAdminUiLocalized"),
									Common.getStr("Common.error")))
								return;
							else
								continue;
						// Reached only when the admin UI is not running.
						break;
					}
					catch (IOException ex) {
						Common.logException(ex);
						// A failure to run or read the process list ends the whole application.
						System.exit(SystemExitCode.DEFAULT.getExitCode());
					}
				updater.start();
				progressBar.setVisible(true);
				yesButton.setVisible(false);
				// The No button becomes Cancel, but its listener still only calls close.
				noButton.setText(Common.getStr("AutoUpdate.CancelButton"));
			}
		});
		noButton = new JButton(Common.getStr("AutoUpdate.NoButton"));
		noButton.setFocusPainted(false);
		noButton.addActionListener(e -> {
			close();
		});
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(yesButton);
		buttonPanel.add(noButton);
		add(buttonPanel,BorderLayout.SOUTH);
		// The updater is created now but does nothing until Yes calls start.
		updater = new Updater(versionToUpdate);
		updater.addUpdateProgressListener(this);
	}

	public void execute() {
		SphinxSplashScreen.hideSplash();
		setVisible(true);
		toFront();
		requestFocus();
		// Blocks until close() is called
		try {
			synchronized (this) {
				wait();
			}
		}
		catch (Exception ex) {
			Common.logException(ex);
		}
		// dispose fires windowClosed, which calls close again when nothing is waiting any more.
		dispose();
	}

	/**
	 * Only wakes execute; it neither disposes the window nor stops the updater.
	 */
	private void close() {
		try {
			synchronized (this) {
				notifyAll();
			}
		}
		catch (Exception ex) {
			Common.logException(ex);
		}
	}

	@Override
	public void updateOperationChanged(String operationName) {
		// The calling thread waits until the new text has been set on the event thread.
		Common.invokeAndWait(() -> {
			progressText.setText(operationName);
		});
	}

	@Override
	public void updateErrorOccurred(String message) {
		// After an error the window stays open, with the bar hidden and the message shown in place
		// of the progress text.
		Common.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisible(false);
				progressText.setText(message);
				repaint();
			}
		});
	}

	@Override
	public void updateEnded() {
		// The end of the update unblocks execute, which then disposes the window.
		close();
	}
}
