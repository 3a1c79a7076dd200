/*
 * Shows the touch alarm panel as a modal, undecorated, always-on-top dialog covering the main
 * monitor, and passes card reader events to that panel. The constructor builds the dialog and
 * subscribes it to the desktop reader manager, so key reads and reader errors go straight to the
 * panel. run() blocks on the modal dialog until it is disposed, then ends the process.
 */
package com.zennenia.tc.misc.touchalm;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.platform.win32.DisplayMonitors;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.dralevel.reader.ReaderError;
import com.dralevel.reader.ReaderSubscriber;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class TouchAlmFullscreen extends JDialog implements ReaderSubscriber {

	private TouchAlmPanel panel;
	
	public TouchAlmFullscreen() {
		
		// If the monitor lookup fails, the error is swallowed and the dialog keeps its default
		// bounds.
		try {
			DisplayMonitors.Monitor m = DisplayMonitors.get().getMainMonitor();
			setBounds(m.getX(), m.getY(), m.getWidth(), m.getHeight());
		} catch (Exception e) {
		}
				
		this.setAlwaysOnTop(true);
		this.setUndecorated(true);
		this.setModal(true);

		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	
		this.setLayout(new BorderLayout());
		
		panel = new TouchAlmPanel();
		add(panel, BorderLayout.CENTER);

		
		DesktopReadersManager.get().addSubscriber(this);
	}
	
	
	public static void run() {
		TouchAlmFullscreen d = new TouchAlmFullscreen();
		// Because the dialog is modal, this call returns only after the dialog is closed and
		// disposed.
		d.setVisible(true);
		Common.exit(SystemExitCode.DEFAULT.getExitCode());
	}


	@Override
	public void desktopReaderProcessKey(String sKey, String sUid) {
		panel.onCardRead(sKey);
	}


	@Override
	public void desktopReaderProcessError(ReaderError error) {
		panel.onCardReadError(error.toString());
	}
}
