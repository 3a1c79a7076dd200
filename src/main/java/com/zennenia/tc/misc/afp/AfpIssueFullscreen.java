/*
 * Shows an undecorated, modal dialog that covers the main monitor and holds an AfpIssuePanel.
 * run() builds and shows it, and ends the process with the default exit code once the dialog stops
 * blocking.
 */
package com.zennenia.tc.misc.afp;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.platform.win32.DisplayMonitors;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class AfpIssueFullscreen extends JDialog {
	private AfpIssuePanel panel;
	
	public AfpIssueFullscreen() {
		// If the monitor lookup throws, the dialog keeps its default bounds and is still built and
		// shown.
		try {
			DisplayMonitors.Monitor m = DisplayMonitors.get().getMainMonitor();
			this.setBounds(m.getX(), m.getY(), m.getWidth(), m.getHeight());
		} catch (Exception e) {
			
		}
		
		setUndecorated(true);
		setModal(true);		
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setLayout(new BorderLayout());
		
		panel = new AfpIssuePanel();
		add(panel,BorderLayout.CENTER);
		panel.onFocusGet();		
	}
	
	public static void run() {	
		AfpIssueFullscreen d = new AfpIssueFullscreen();
		// Because the dialog is modal, this call blocks until the dialog is hidden or disposed, so
		// the exit below runs only after that.
		d.setVisible(true); //modal
		Common.exit(SystemExitCode.DEFAULT.getExitCode());
	}
}
