/*
 * Swing settings tab for email sending: SMTP host, port, sender, password and an SSL flag.
 * cfgToPanel copies the stored values from Globals into the fields, and panelToCfg writes them
 * back. validateTab checks the port through a validator bound to the port field. Typing in any
 * text field or clicking the checkbox goes through fireChanges, which sets a modified flag and
 * notifies the change listener.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EmailParamEditTab extends ParamEditTab {

	/**
	 * Set by fireChanges and never cleared in this class. Because setText fires document events,
	 * cfgToPanel loading non-empty values also sets it.
	 */
	private boolean m_bEmailParamsAreChanged = false;
	private JTextField m_xSmtpServerNameField;
	private JTextField m_xSmtpServerPortField;
	private PortValueTextFieldValidator m_xPortValidator;

	private JCheckBox m_xUseSsl;
	
	private JTextField m_xSenderField;
	private JPasswordField m_xPasswordField;

	public EmailParamEditTab() {
		super(Common.getStr("EmailParamEditTab.Title"));
		initComponents();
	}
	
	private void initComponents() {
		// Null layout: every component is placed with absolute bounds, labels at x 10 and fields
		// at x 210, rows 25 pixels apart.
		setLayout(null);
		
		ActionListener xActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireChanges();
			}
		};
		
		DocumentListener xDocumentListener = new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				fireChanges();
			}
			
			public void insertUpdate(DocumentEvent e) {
				fireChanges();
			}
			
			// Plain text documents fire changedUpdate only for attribute changes, so insert and
			// remove events are enough to catch edits.
			public void changedUpdate(DocumentEvent e) {
			}
		};
		
		JLabel xSmtpServerNameLabel = new JLabel(Common.getStr("EmailParamEditTab.SmtpServer.Host"));
		xSmtpServerNameLabel.setBounds(10, 5, 200, 20);
		add(xSmtpServerNameLabel);
		
		m_xSmtpServerNameField = new JTextField();
		m_xSmtpServerNameField.setBounds(210, 5, 330, 20);
		add(m_xSmtpServerNameField);
		m_xSmtpServerNameField.getDocument().addDocumentListener(xDocumentListener);
		
		JLabel xSmtpServerPortLabel = new JLabel(Common.getStr("EmailParamEditTab.SmtpServer.Port"));
		xSmtpServerPortLabel.setBounds(10, 30, 200, 20);
		add(xSmtpServerPortLabel);
		
		m_xSmtpServerPortField = new JTextField();
		m_xSmtpServerPortField.setBounds(210, 30, 330, 20);
		add(m_xSmtpServerPortField);
		m_xSmtpServerPortField.getDocument().addDocumentListener(xDocumentListener);
		
		// Kept as a field so validateTab can ask it whether the port text is acceptable.
		m_xPortValidator = new PortValueTextFieldValidator();
		m_xPortValidator.bindTo(m_xSmtpServerPortField);
		
		JLabel xSenderLabel = new JLabel(Common.getStr("EmailParamEditTab.Sender"));
		xSenderLabel.setBounds(10, 55, 200, 20);
		add(xSenderLabel);
		
		m_xSenderField = new JTextField();
		m_xSenderField.setBounds(210, 55, 330, 20);
		add(m_xSenderField);
		m_xSenderField.getDocument().addDocumentListener(xDocumentListener);

		JLabel xPasswordLabel = new JLabel(Common.getStr("EmailParamEditTab.Password"));
		xPasswordLabel.setBounds(10, 80, 200, 20);
		add(xPasswordLabel);
		
		m_xPasswordField = new JPasswordField();
		m_xPasswordField.setBounds(210, 80, 330, 20);
		add(m_xPasswordField);
		m_xPasswordField.getDocument().addDocumentListener(xDocumentListener);
		
		m_xUseSsl = new JCheckBox(Common.getStr("EmailParamEditTab.SmtpServer.UseSsl"));
		m_xUseSsl.setBounds(5, 105, 230, 20);
		add(m_xUseSsl);
		m_xUseSsl.addActionListener(xActionListener);
	}
	
	private void fireChanges() {
		m_bEmailParamsAreChanged = true;
		notifyChangeListener();
	}

	public boolean isTabEnabled() {
		// The tab is enabled only while module 15 is reported as activated.
		return ModuleManager.get().isModuleActivated(15);
	}
	
	@Override
	public void cfgToPanel() {
		m_xSmtpServerNameField.setText(Globals.get().getString("EMAIL_SMTP_HOST"));
		m_xSmtpServerPortField.setText(Integer.toString(Globals.get().getInt("EMAIL_SMTP_PORT")));
		// SSL is stored as an int: exactly 1 checks the box, and any other value leaves it
		// unchecked.
		m_xUseSsl.setSelected(Globals.get().getInt("EMAIL_SMTP_SSL")==1);
		m_xSenderField.setText(Globals.get().getString("EMAIL_SENDER"));
		m_xPasswordField.setText(Globals.get().getString("EMAIL_SMTP_PASSWORD"));
	}
	
	@Override
	public void panelToCfg() {
		Globals.get().setString("EMAIL_SMTP_HOST", m_xSmtpServerNameField.getText());
		// parseInt throws NumberFormatException on empty or non-numeric text, so the port must
		// already have passed validateTab.
		Globals.get().setInt("EMAIL_SMTP_PORT", Integer.parseInt(m_xSmtpServerPortField.getText()));
		Globals.get().setInt("EMAIL_SMTP_SSL", m_xUseSsl.isSelected()?1:0);
		Globals.get().setString("EMAIL_SENDER", m_xSenderField.getText());
		// getPassword returns a char array, which is turned into a String for storage.
		Globals.get().setString("EMAIL_SMTP_PASSWORD", new String(m_xPasswordField.getPassword()));
	}
	
	@Override
	public boolean validateTab() {
		// On a rejected port, shows the localized message and returns false.
		if(!m_xPortValidator.validate()) 
		{
			Common.info(this, Common.getStr("EmailParamEditTab.SmtpServer.WrongPort"));
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean isModified()
	{
		return m_bEmailParamsAreChanged;
	}
}
