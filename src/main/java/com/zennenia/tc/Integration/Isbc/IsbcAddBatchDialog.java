/*
 * Shows a small form that collects a batch id and a password and, only when the user confirms with
 * OK, passes both strings to IsbcAddingBatchDialog.execute with the same parent. The constructor
 * builds the layout. OK sets a result flag and disposes the dialog, while Cancel disposes it
 * without setting the flag. execute reads that flag and the two fields right after setVisible
 * returns, so the handoff depends on setVisible blocking until the dialog is closed.
 */
package com.zennenia.tc.Integration.Isbc;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class IsbcAddBatchDialog extends TCDialog {
	
	// ---------------------------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------------------------
	
	private JLabel
		m_BatchIdLabel;
	private JTextField
		m_BatchIdField;
	private JLabel
		m_PasswordLabel;
	private JTextField
		m_PasswordField;
	private JButton
		m_OkButton,
		m_CancelButton;

	/**
	 * Stays false unless onOkClick runs, so Cancel leaves it false and execute then starts no
	 * import.
	 */
	private boolean
		m_OkResult = false;
	
	
	private IsbcAddBatchDialog(JDialog xParent) {
		
		// Call superclass constructor -----------------------------------------

		super(xParent, Common.getStr("IsbcAddBatchDialog.Title"));


		// Setup this dialog ---------------------------------------------------

		setSize(390,190);
		center();
		// With a null layout, every component below is placed by setBounds in pixels inside the
		// 390x190 window.
		setLayout(null);

		
		m_BatchIdLabel = new JLabel(Common.getStr("IsbcAddBatchDialog.BatchId"));
		add(m_BatchIdLabel);
		m_BatchIdLabel.setBounds(20,10,100,20);
		
		m_BatchIdField = new TextFieldWithContextMenu();
		add(m_BatchIdField);
		m_BatchIdField.setBounds(120,10,80,20);

		m_PasswordLabel = new JLabel(Common.getStr("IsbcAddBatchDialog.Password"));
		add(m_PasswordLabel);
		m_PasswordLabel.setBounds(20,40,100,20);
		
		m_PasswordField = new TextFieldWithContextMenu();
		add(m_PasswordField);
		m_PasswordField.setBounds(120,40,80,20);
		
		m_OkButton = new JButton(Common.getStr("Common.ok"));
		add(m_OkButton);
		m_OkButton.setBounds(220,70,150,30);
		m_OkButton.addActionListener(e->onOkClick());
		
		m_CancelButton = new JButton(Common.getStr("Common.cancel"));
		add(m_CancelButton);
		m_CancelButton.setBounds(220,110,150,30);
		m_CancelButton.addActionListener(e->dispose());
	}
	
	/**
	 * The flag is set before dispose so that execute sees true once setVisible returns.
	 */
	private void onOkClick() {
		m_OkResult = true;
		
		dispose();
	}


	public static void execute(JDialog xParent) {
		
		// Create and show dialog ----------------------------------------------
		
		IsbcAddBatchDialog xInstance = new IsbcAddBatchDialog(xParent);
		
		xInstance.setVisible(true);
		
		if (xInstance.m_OkResult) {
			// The texts are passed exactly as entered, empty strings included, because nothing
			// here validates them.
			IsbcAddingBatchDialog.execute(xParent, xInstance.m_BatchIdField.getText(), xInstance.m_PasswordField.getText());
		}
	}

}
