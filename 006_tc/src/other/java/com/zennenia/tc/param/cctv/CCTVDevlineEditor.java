/*
 * Builds a fixed-position form for a Devline-type CCTV server, with fields for IP, web port,
 * archive port, login and password. Each field's document reports edits to the inherited
 * textFieldListener. cfgToPanel fills the fields from the edited server, or from the manager's
 * default Devline server when the edited one has another type. panelToCfg writes the fields back,
 * keeping the archive port as text in param1. validateTab checks only the IP and the two ports,
 * and panelToCfg depends on that check because it parses the web port.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.tools.validation.IPValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * DevLine server params tab
 */
public class CCTVDevlineEditor extends CCTVServerParamsEditor {

	private JTextField m_xIpAddressField;
	private JTextField m_xPortWebField;
	private JTextField m_xPortArchiveField;
	private IPValueTextFieldValidator m_xIpValidator;
	private PortValueTextFieldValidator m_xPortWebValidator;
	private PortValueTextFieldValidator m_xPortArchiveValidator;
	private JTextField m_xLoginField;
	private JPasswordField m_xPasswordField;

	public CCTVDevlineEditor(CCTVServer xServer) {
		super(xServer);
		setLayout(null);

		// y is the top of the current row. Each row is 20 px high plus a 5 px gap, so y advances
		// by 25, and its final value becomes the panel height.
		int y = 5;
		JLabel xIpAddressLabel = new JLabel(
				Common.getStr("CCTVServerEditor.ipAddress"));
		xIpAddressLabel.setBounds(5, y, 200, 20);
		add(xIpAddressLabel);
		m_xIpAddressField = new JTextField();
		m_xIpAddressField.setBounds(205, y, 160, 20);
		add(m_xIpAddressField);
		// The listener is attached before the validator is bound, so each keystroke reaches the
		// inherited change handling whether or not the text is valid.
		m_xIpAddressField.getDocument().addDocumentListener(textFieldListener);
		m_xIpValidator = new IPValueTextFieldValidator();
		m_xIpValidator.bindTo(m_xIpAddressField);
		y += 25;

		JLabel xPortWebLabel = new JLabel(
				Common.getStr("CCTVServerEditor.portHttpWeb"));
		xPortWebLabel.setBounds(5, y, 200, 20);
		add(xPortWebLabel);
		m_xPortWebField = new JTextField();
		m_xPortWebField.setBounds(205, y, 50, 20);
		add(m_xPortWebField);
		m_xPortWebField.getDocument().addDocumentListener(textFieldListener);
		m_xPortWebValidator = new PortValueTextFieldValidator();
		m_xPortWebValidator.bindTo(m_xPortWebField);
		y += 25;
		
		JLabel xPortArchiveLabel = new JLabel(
				Common.getStr("CCTVServerEditor.portArchive"));
		xPortArchiveLabel.setBounds(5, y, 200, 20);
		add(xPortArchiveLabel);
		m_xPortArchiveField = new JTextField();
		m_xPortArchiveField.setBounds(205, y, 50, 20);
		add(m_xPortArchiveField);
		m_xPortArchiveField.getDocument().addDocumentListener(textFieldListener);
		m_xPortArchiveValidator = new PortValueTextFieldValidator();
		m_xPortArchiveValidator.bindTo(m_xPortArchiveField);
		y += 25;
		
		JLabel xLoginLabel = new JLabel(
				Common.getStr("CCTVServerEditor.login"));
		xLoginLabel.setBounds(5, y, 200, 20);
		add(xLoginLabel);
		m_xLoginField = new JTextField();
		m_xLoginField.setBounds(205, y, 160, 20);
		add(m_xLoginField);
		m_xLoginField.getDocument().addDocumentListener(textFieldListener);
		y += 25;
		
		JLabel xPasswordLabel = new JLabel(
				Common.getStr("CCTVServerEditor.passwd"));
		xPasswordLabel.setBounds(5, y, 200, 20);
		add(xPasswordLabel);
		m_xPasswordField = new JPasswordField();
		m_xPasswordField.setBounds(205, y, 160, 20);
		add(m_xPasswordField);
		m_xPasswordField.getDocument().addDocumentListener(textFieldListener);
		y += 25;

		JLabel settingsActLabel = new JLabel(
				Common.getStr("CCTVServerEditor.SettingsAct.allSystem"));
		// The note label is wider (300 px) than the field labels because it spans the row without
		// an input next to it.
		settingsActLabel.setBounds(5, y, 300, 20);
		add(settingsActLabel);
		y += 25;

		// Five field rows plus the note row give a height of 5 + 6 * 25 = 155.
		setSize(365, y);
	}

	@Override
	public void panelToCfg() {
		server.setIP(m_xIpAddressField.getText());
		// Integer.parseInt throws NumberFormatException on empty or non-numeric text, so
		// validateTab must have passed before this runs.
		server.setPort(Integer.parseInt(m_xPortWebField.getText()));
		server.setLogin(m_xLoginField.getText());
		server.setPasswd(new String(m_xPasswordField.getPassword()));	
		// The archive port is stored unparsed as the param1 string, so it keeps whatever text the
		// validator accepted.
		server.setParam1(m_xPortArchiveField.getText());
	}

	@Override
	public void cfgToPanel() {
		CCTVServer xServer = server;
		// For a server of another type, the Devline defaults are only shown here. The server
		// itself changes type-specific values only when panelToCfg runs.
		if(server.getServerType() != CCTVServer.CCTVServerType.DEVLINE)
			xServer = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.DEVLINE);
		m_xIpAddressField.setText(xServer.getIP());
		m_xPortWebField.setText(String.valueOf(xServer.getPort()));
		m_xLoginField.setText(xServer.getLogin());
		m_xPasswordField.setText(xServer.getPasswd());
		m_xPortArchiveField.setText(xServer.getParam1());
	}

	@Override
	public boolean validateTab() {
		// The && short-circuits, so the first failing validator stops the check. Login and
		// password are never validated and may be empty.
		return m_xIpValidator.validate() && m_xPortWebValidator.validate() && m_xPortArchiveValidator.validate();
	}

}
