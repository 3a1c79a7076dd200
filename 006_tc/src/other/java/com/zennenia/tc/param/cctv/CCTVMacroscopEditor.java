/*
 * Builds a fixed-position form for a Macroscop-type CCTV server, with IP, HTTP port, login and
 * password fields plus an auto-direction checkbox. Text edits go to the inherited
 * textFieldListener and checkbox clicks go to comboBoxListener. cfgToPanel loads values from the
 * edited server, or from the manager's default Macroscop server when the type differs. panelToCfg
 * stores the checkbox in param2 as "1" or "0". validateTab checks only the IP and port, which the
 * parse in panelToCfg requires.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.tools.validation.IPValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Macroscop server params tab
 */
public class CCTVMacroscopEditor extends CCTVServerParamsEditor {

	private JTextField m_xIpAddressField;
	private JTextField m_xPortField;
	private JTextField m_xLoginField;
	private JPasswordField m_xPasswordField;
	private IPValueTextFieldValidator m_xIpValidator;
	private PortValueTextFieldValidator m_xPortValidator;
	private JCheckBox m_xUseAutoDirection;

	public CCTVMacroscopEditor(CCTVServer xServer) {
		super(xServer);
		setLayout(null);

		// y tracks the next row's top edge. Text rows take 25 px and the taller checkbox row takes
		// 45 px.
		int y = 5;
		JLabel xIpAddressLabel = new JLabel(
				Common.getStr("CCTVServerEditor.ipAddress"));
		xIpAddressLabel.setBounds(5, y, 200, 20);
		add(xIpAddressLabel);
		m_xIpAddressField = new JTextField();
		m_xIpAddressField.setBounds(205, y, 160, 20);
		add(m_xIpAddressField);
		m_xIpAddressField.getDocument().addDocumentListener(textFieldListener);
		m_xIpValidator = new IPValueTextFieldValidator();
		m_xIpValidator.bindTo(m_xIpAddressField);
		y += 25;
		
		JLabel xPortLabel = new JLabel(
				Common.getStr("CCTVServerEditor.portHttp"));
		xPortLabel.setBounds(5, y, 200, 20);
		add(xPortLabel);
		m_xPortField = new JTextField();
		m_xPortField.setBounds(205, y, 160, 20);
		add(m_xPortField);
		m_xPortField.getDocument().addDocumentListener(textFieldListener);
		m_xPortValidator = new PortValueTextFieldValidator();
		m_xPortValidator.bindTo(m_xPortField);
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

		// The checkbox is 40 px tall and starts at x 0 instead of 5, so its row advances y by 45
		// rather than 25.
		m_xUseAutoDirection = new JCheckBox();
		m_xUseAutoDirection.setBounds(0, y, 400, 40);
		// An action listener is used here because a checkbox has no document. Toggling it counts
		// as an edit just as typing in a field does.
		m_xUseAutoDirection.addActionListener(comboBoxListener);
		m_xUseAutoDirection.setText(Common.getStr("MacroscopParamsPanel.UseAutoDirection"));
		add(m_xUseAutoDirection);
		y += 45;
		
		JLabel settingsActLabel = new JLabel(
				Common.getStr("CCTVServerEditor.SettingsAct.allSystem"));
		settingsActLabel.setBounds(5, y, 300, 20);
		add(settingsActLabel);
		y += 25;

		// Height works out to 5 + 4 * 25 + 45 + 25 = 175.
		setSize(365, y);
		
	}

	@Override
	public boolean validateTab() {
		// The checkbox needs no validation, and login and password are accepted as typed.
		return m_xIpValidator.validate() && m_xPortValidator.validate();
	}

	@Override
	public void cfgToPanel() {
		CCTVServer xServer = server;
		if(server.getServerType() != CCTVServer.CCTVServerType.MACROSCOP)
			xServer = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.MACROSCOP);
		m_xIpAddressField.setText(xServer.getIP());
		m_xPortField.setText(String.valueOf(xServer.getPort()));
		m_xLoginField.setText(xServer.getLogin());
		m_xPasswordField.setText(xServer.getPasswd());
		// Only the exact string "1" checks the box. Null, "0" or any other param2 value leaves it
		// unchecked.
		m_xUseAutoDirection.setSelected("1".equals(xServer.getParam2()));
	}

	@Override
	public void panelToCfg() {
		server.setIP(m_xIpAddressField.getText());
		// parseInt fails on empty or non-numeric text, so validateTab must succeed first.
		server.setPort(Integer.parseInt(m_xPortField.getText()));
		server.setLogin(m_xLoginField.getText());
		server.setPasswd(new String(m_xPasswordField.getPassword()));
		// Writes "1" for checked and "0" otherwise, which matches the "1" test in cfgToPanel.
		server.setParam2(m_xUseAutoDirection.isSelected() ? "1" : "0");
	}

}
