/*
 * Modal dialog that asks for a new password twice. execute builds and shows it, which blocks until
 * the dialog is disposed, then reads okOutcome and passOutcome as set by onOk or onCancel. onOk
 * closes the dialog only when both fields match and validatePass accepts the text; otherwise it
 * shows a message and the dialog stays open. An accepted password is copied into the caller's
 * StringBuffer.
 */
package com.zennenia.tc.users;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

/**
 * Dialog to enter a new password.
 */
public class ChangePassFrame extends TCDialog {
	/**
	 * Flag of user's desicion.
	 */
	protected boolean okOutcome=false;
	/**
	 * Resulting password.
	 */
	String passOutcome;
	
	/**
	 * Password fields.
	 */
	protected JPasswordField 
		passEdit1,
		passEdit2;
	/**
	 * Maximal allowed length of password.
	 */
	protected int maxPassLen;

	/**
	 * Construct dialog.
	 */
	protected ChangePassFrame(JFrame xOwner,int iMaxPassLen) {
		//parent constructor
		super(xOwner,Common.getStr("ChangePass.Title"));
		setSize(350,140);
		center();
		maxPassLen=iMaxPassLen;
		
		// With no layout manager each component is placed by its setBounds, so changing the size
		// above means moving the bounds below.
		setLayout(null);
		
		JLabel xPassLabel1;
		getContentPane().add(xPassLabel1=new JLabel(Common.getStr("ChangePass.NewPass")));
		xPassLabel1.setBounds(10,10,90,20);
		xPassLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
		
		JLabel xPassLabel2;
		getContentPane().add(xPassLabel2=new JLabel(Common.getStr("ChangePass.RepeatIt")));
		xPassLabel2.setBounds(10,40,90,20);
		xPassLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
		
		passEdit1=new JPasswordField(15);
		getContentPane().add(passEdit1);
		passEdit1.setBounds(110,10,220,20);

		passEdit2=new JPasswordField(15);
		getContentPane().add(passEdit2);
		passEdit2.setBounds(110,40,220,20);
		
		JButton xOkButton=new JButton(Common.getStr("Common.ok"));
		getContentPane().add(xOkButton);
		xOkButton.setBounds(110,70,105,25);
		xOkButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent xEvent) {
					onOk();
				}
			}
		);
		
		JButton xCancelButton=new JButton(Common.getStr("Common.cancel"));
		getContentPane().add(xCancelButton);
		xCancelButton.setBounds(225,70,105,25);
		xCancelButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent xEvent) {
					onCancel();
				}
			}
		);
		
		//ok => enter key
		getRootPane().setDefaultButton(xOkButton);

		// Closing the window counts as cancel, so execute returns false.
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent xWindowEvent) {
					onCancel();
				}
			}
		);
	}

	/**
	 * Check the password.
	 */
	protected boolean validatePass(String s) {
		//length is less or equal then maxPassLen and there are only letters, digits and underscores
		return 
			(s.length()<=maxPassLen) && 
			Pattern.matches("[a-zA-Z0-9_]*",s);
	}
	/**
	 * Get the info message on valid password.
	 */
	protected String getPassValidationMsg() {
		// The badPass string is a format with maxPassLen as its argument, for example 8.
		return String.format(Common.getStr("ChangePass.badPass"), maxPassLen);
	}
	
	/**
	 * Ok key pressed.
	 */
	protected void onOk() {
		String
			sPass1=new String(passEdit1.getPassword()),
			sPass2=new String(passEdit2.getPassword());
		// Matching is checked before validity. "abc" and "abd" get the match message, while "a b"
		// typed twice gets the validation message because of the space.
		if (sPass1.equals(sPass2)==false)
			Common.info(this,Common.getStr("ChangePass.passShouldMatch"));
		else if (validatePass(sPass1)==false)
			Common.info(this,getPassValidationMsg());
		else {
			// Two empty fields are accepted, because the pattern allows zero characters and a
			// length of 0 is within the limit.
			okOutcome=true;
			passOutcome=sPass1;
			// Disposing ends the modal setVisible call in execute, which then reads the outcome.
			dispose();
		}
	}
	
	/**
	 * Cancel key pressed.
	 */
	protected void onCancel() {
		// Clears the flag in case an earlier path set it, so execute reports cancel.
		okOutcome=false;
		dispose();
	}
	
	/**
	 * Execute dialog.
	 */
	public static boolean execute(JFrame xOwner,StringBuffer sPass,int iMaxPassLen) {
		ChangePassFrame xChangePassFrame=new ChangePassFrame(xOwner,iMaxPassLen);
			//set visible - this is modal
		xChangePassFrame.setVisible(true);
		if (xChangePassFrame.okOutcome) {
			// Together with the next line this replaces the whole buffer. For example, "old123"
			// with password "abc" becomes "old" and then "abc". On cancel the buffer is left
			// untouched.
			sPass.setLength(xChangePassFrame.passOutcome.length());
			sPass.replace(0,sPass.length(),xChangePassFrame.passOutcome);
			return true;
		}
		else return false;
	}
}
