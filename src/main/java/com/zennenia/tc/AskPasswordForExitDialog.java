/*
 * Asks the active user for the exit password while the Cancel button counts down and hides the
 * dialog when it reaches zero. A background thread ticks once a second under timeoutMutex,
 * updating the Cancel label, decrementing the countdown and re-enabling OK after a wrong entry.
 * Editing the field or entering a wrong password resets the countdown. execute shows the dialog
 * and returns true only when OK was accepted and the field still matches the user's exit password.
 */
package com.zennenia.tc;

import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.users.ActiveUser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AskPasswordForExitDialog extends TCDialog {

    //===============================
    //  data section
    //-------------------------------
    private static int windowWidth = 500;
    private static int windowHeight = 120;
    private static int autoCancelTimeout = 15;
    /**
     * After a wrong password the thread first drops this from 1 to 0 and re-enables OK on the next
     * tick, so OK stays off for one to two seconds.
     */
    private static int disableOkTimeout = 1;
    private RestrictedPasswordField passwdField;
    private JButton cancelButton;
    private JButton okButton;
    private boolean isOk;
    private JLabel warningLabel;

    private int cancelTimeout;
    private int okTimeout;
    /**
     * Guards cancelTimeout and okTimeout, which both the Swing listeners and the countdown thread
     * change.
     */
    private final Object timeoutMutex = new Object();

    //-----------------------------
    //----- construction/destruction related
    //-----------------------------
    private AskPasswordForExitDialog(JFrame parent) {
	super(parent, Common.getStr("AskPasswordForExitDialog.Name"));
	isOk = false;

	setResizable(false);
	setSize(windowWidth, windowHeight);
	center();
	setLayout(null);

	int y = 5;	// reuse

	JLabel label = new JLabel(Common.getStr(
		    "AskPasswordForExitDialog.PleaseInputPasswordForExit"));
	label.setBounds(10, y, 230, 20);
	add(label);

	passwdField = new RestrictedPasswordField(32);
	passwdField.setBounds(250, y, 230, 20);
	// Each edit restarts the countdown and hides the warning; cancelButton and warningLabel are
	// assigned further down, before any edit can fire this listener.
	passwdField.getDocument().addDocumentListener(new DocumentListener() {
	    @Override
	    public void insertUpdate(DocumentEvent e) {
		synchronized (timeoutMutex) {
		    cancelTimeout = autoCancelTimeout;
		    cancelButton.setText(Common.getStr("Common.cancel") + " (" + cancelTimeout + ")");
		    cancelButton.validate();
		}
		warningLabel.setVisible(false);
	    }
	    @Override
	    public void removeUpdate(DocumentEvent e) {
		synchronized (timeoutMutex) {
		    cancelTimeout = autoCancelTimeout;
		    cancelButton.setText(Common.getStr("Common.cancel") + " (" + cancelTimeout + ")");
		    cancelButton.validate();
		}
		warningLabel.setVisible(false);
	    }
	    @Override
	    public void changedUpdate(DocumentEvent e) {
		synchronized (timeoutMutex) {
		    cancelTimeout = autoCancelTimeout;
		    cancelButton.setText(Common.getStr("Common.cancel") + " (" + cancelTimeout + ")");
		    cancelButton.validate();
		}
		warningLabel.setVisible(false);
	    }
	});
	add(passwdField);
	y += 25;

	warningLabel = new JLabel(Common.getStr("AskPasswordForExitDialog.WrongPassword"));
	warningLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
	warningLabel.setBounds(250, y, 230, 20);
	warningLabel.setVisible(false);
	add(warningLabel);
	y += 25;

	okButton = new JButton(Common.getStr("Common.ok"));
	okButton.setBounds(windowWidth - 340, y, 155, 25);
	okButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Only a match sets isOk and hides the dialog; a mismatch shows the warning, disables OK
		// and restarts both counters.
		if (ActiveUser.getUser().getPasswordForExit().equals( new String(passwdField.getPassword()) )) {
		    isOk = true;
		    setVisible(false);
		} else {
		    warningLabel.setVisible(true);
		    okButton.setEnabled(false);
		    synchronized (timeoutMutex) {
			okTimeout = disableOkTimeout;
			cancelTimeout = autoCancelTimeout;
			cancelButton.setText(Common.getStr("Common.cancel") + " (" + cancelTimeout + ")");
		    }
		}
	    }
	});
	add(okButton);

	cancelButton = new JButton(Common.getStr("Common.cancel") + " (" + autoCancelTimeout + ")");
	cancelButton.setBounds(windowWidth - 175, y, 155, 25);
	add(cancelButton);
	cancelButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		setVisible(false);
	    }
	});

	// Pressing Enter triggers OK.
	getRootPane().setDefaultButton(okButton);

	cancelTimeout = autoCancelTimeout;
	okTimeout = 0;
	Thread timeoutThread = new Thread() {
	    @Override
	    public void run() {
		try {
		    while (true) {
			synchronized (timeoutMutex) {
			    // After a reset to 15 the label shows 15, 14 and so on down to 1 on successive
			    // ticks; the tick that finds 0 hides the dialog and ends the thread.
			    if (cancelTimeout <= 0) {
				setVisible(false);
				return;
			    } else {
				cancelButton.setText(
					Common.getStr("Common.cancel") + " (" +
					cancelTimeout + ")");
				cancelButton.validate();
				--cancelTimeout;
				if (okTimeout <= 0) {
				    okButton.setEnabled(true);
				    okButton.validate();
				} else {
				    --okTimeout;
				}
			    }
			}
			Thread.sleep(1000);
		    }
		} catch (InterruptedException e) {}
	    }
	};
	timeoutThread.start();
    }
    //-----------------------------
    //----- implementation
    //-----------------------------
    static public boolean execute(JFrame xOwner) {
	AskPasswordForExitDialog xInstance = new AskPasswordForExitDialog(xOwner);
	xInstance.setVisible(true);
	// The password is compared again before returning true; a mismatch at this point reports the
	// error and returns false.
	if (!xInstance.isOk)
	    return false;
	if (ActiveUser.getUser().getPasswordForExit()
		.equals(new String(xInstance.passwdField.getPassword()))) {
	    return true;
	}
	Common.error(xOwner, Common.getStr("AskPasswordForExitDialog.WrongPassword"));
	return false;
    }
}
