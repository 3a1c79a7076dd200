/*
 * Base class for modal dialogs. The constructors choose the owner and modality, and all of them
 * except the title-only one call init. init makes the dialog fixed-size and disposed on close, and
 * when the dialog closes it switches the owner's input method to the dialog's input locale. The
 * helper methods position the dialog relative to its owner or the screen, and pass messages to
 * Common.
 */
package com.zennenia.tc;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class TCDialog extends JDialog {

	private Window currentOwnerFrame;

	protected TCDialog(String title) {
		// The owner is MainWindow.get(). init is not called here, so this form stays resizable and
		// keeps JDialog's default close operation.
		super(MainWindow.get(), title, true);
	}

	protected TCDialog(Window ownerFrame, String title) {
		// For a Window owner the modality is JDialog's default modality type, rather than the
		// plain true flag the other constructors pass.
		super(ownerFrame, title, DEFAULT_MODALITY_TYPE);
		init(ownerFrame);
	}

	protected TCDialog(JFrame ownerFrame, String title) {
		super(ownerFrame, title, true);
		init(ownerFrame);
	}

	protected TCDialog(JDialog ownerFrame, String title) {
		super(ownerFrame, title, true);
		init(ownerFrame);
	}

	protected void init(java.awt.Window owner) {
		setResizable(false);
		currentOwnerFrame = owner;

		this.addWindowListener(new WindowAdapter() {
			// windowClosed fires only after dispose, which the DISPOSE_ON_CLOSE setting below
			// triggers when the window is closed.
			public void windowClosed(WindowEvent e) {
				if (currentOwnerFrame != null)
					currentOwnerFrame.getInputContext().selectInputMethod(getInputContext().getLocale());
			}
		});

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	public void center() {
		setLocationRelativeTo(getOwner());
	}

	protected void centerManual() {
		// Centers the dialog on its parent. For a parent at x=100 with width 800 and a dialog 400
		// wide, x = 100 + (800-400)/2 = 300.
		setLocation(getParent().getX() + (getParent().getWidth() - getWidth()) / 2,
				getParent().getY() + (getParent().getHeight() - getHeight()) / 2);
	}

	@Deprecated
	protected void centerPref() {
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension thisDim = getPreferredSize();
		setBounds(new Rectangle((int) ((screenDim.getWidth() - thisDim.getWidth()) / 2.0),
				(int) ((screenDim.getHeight() - thisDim.getHeight()) / 2.0), (int) thisDim.getWidth(),
				(int) thisDim.getHeight()));
	}

	/**
	 * The dialog takes the given fraction of the screen and is centered on it. With a 1920x1080
	 * screen and ratio 0.5, it gets size 960x540 at (480, 270).
	 */
	protected void centerAndResize(double ratio) {
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		setBounds(new Rectangle((int) ((screenDim.getWidth() - screenDim.getWidth() * ratio) / 2.0),
				(int) ((screenDim.getHeight() - screenDim.getHeight() * ratio) / 2.0),
				(int) (screenDim.getWidth() * ratio), (int) (screenDim.getHeight() * ratio)));
	}

	public void showError(String message) {
		Common.error(this, message);
	}

	public void showInfo(String message) {
		Common.info(this, message);
	}

}
