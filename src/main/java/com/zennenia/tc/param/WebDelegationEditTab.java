/*
 * Swing settings tab that edits web delegation settings: two URLs, an unknowns-only flag and
 * optional login credentials, all read from and written to Globals keys. The constructor places
 * components at fixed pixel positions and wires every text field and check box to
 * notifyChangeListeners so the parent tab container sees edits. cfgToPanel loads stored values and
 * then syncs credential visibility, while panelToCfg writes them back. When the log URL differs
 * from the stored one, panelToCfg also records the current highest log ID from the log database.
 * validateData accepts any input.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WebDelegationEditTab extends ParamEditTab {

	/**
	 * Tab title, resolved once from resources when the class loads.
	 */
	public static String NAME = Common.getStr("WebDelegationEditTab.Title");

	private JTextField urlDelegationField;
	private JTextField urlPassDeliveryField;
	private JCheckBox unknownsOnlyCheck;
	private JCheckBox authCheck;
	private JLabel login;
	private JTextField loginField;
	private JLabel password;
	private JPasswordField passwordField;

	/*--------------------------------------------------------------------*/

	public WebDelegationEditTab() {
		setLayout(null);
		// One listener is shared by all four text fields; inserts and removals notify change
		// listeners, while attribute-only changes are ignored.
		DocumentListener xDL = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				notifyChangeListeners();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				notifyChangeListeners();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		};
		// Each row moves y down by 25, so rows sit at 10, 35, 60, 85, 110 and 135; labels start at
		// x=10 and fields at x=160.
		int y = 10;
		JLabel xUrlDelegationLabel = new JLabel(Common.getStr("WebDelegationEditTab.UrlDelegation"));
		xUrlDelegationLabel.setBounds(10, y, 150, 20);
		add(xUrlDelegationLabel);

		urlDelegationField = new TextFieldWithContextMenu();
		urlDelegationField.setBounds(160, y, 300, 20);
		add(urlDelegationField);
		urlDelegationField.getDocument().addDocumentListener(xDL);
		/*-------------------*/
		JLabel xUrlPassDeliveryLabel = new JLabel(Common.getStr("WebDelegationEditTab.UrlPassDelivery"));
		y += 25;
		xUrlPassDeliveryLabel.setBounds(10, y, 150, 20);
		add(xUrlPassDeliveryLabel);

		urlPassDeliveryField = new TextFieldWithContextMenu();
		urlPassDeliveryField.setBounds(160, y, 300, 20);
		add(urlPassDeliveryField);
		urlPassDeliveryField.getDocument().addDocumentListener(xDL);
		/*-------------------*/
		unknownsOnlyCheck = new JCheckBox(Common.getStr("WebDelegationEditTab.UnknownsOnly"));
		y += 25;
		unknownsOnlyCheck.setBounds(10, y, 500, 20);
		unknownsOnlyCheck.addActionListener(e -> notifyChangeListeners());
		add(unknownsOnlyCheck);
		/*-------------------*/
		authCheck = new JCheckBox(Common.getStr("WebDelegationEditTab.Auth"));
		y += 25;
		authCheck.setBounds(10, y, 300, 20);
		add(authCheck);
		// Toggling authentication shows or hides the credential rows and notifies listeners
		// through onAuthSelection.
		authCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onAuthSelection();
			}
		});
		/*-------------------*/
		login = new JLabel(Common.getStr("WebDelegationEditTab.Login"));
		y += 25;
		login.setBounds(10, y, 150, 20);
		add(login);

		loginField = new TextFieldWithContextMenu();
		loginField.setBounds(160, y, 300, 20);
		add(loginField);
		loginField.getDocument().addDocumentListener(xDL);
		/*-------------------*/
		password = new JLabel(Common.getStr("WebDelegationEditTab.Password"));
		y += 25;
		password.setBounds(10, y, 150, 20);
		add(password);

		// The password field is a plain JPasswordField, but its document still feeds the shared
		// change listener.
		passwordField = new JPasswordField();
		passwordField.setBounds(160, y, 300, 20);
		add(passwordField);
		passwordField.getDocument().addDocumentListener(xDL);
		/*-------------------*/
	}// WebDelegationEditTab

	/*------------------------------------------------------------------------*/

	@Override
	public void panelToCfg() {
		// Compared before any write, because the setString on WEBDEL_LOGURL below overwrites the
		// stored value; checking afterwards would always give false.
		boolean logUrlChanged = !urlPassDeliveryField.getText().equals(Globals.get().getString("WEBDEL_LOGURL"));

		Globals.get().setString("WEBDEL_SERVURL", urlDelegationField.getText());
		Globals.get().setString("WEBDEL_LOGURL", urlPassDeliveryField.getText());
		// Stored as 1 or 0; cfgToPanel treats any positive value as enabled.
		Globals.get().setInt("WEBDEL_AUTH_ENABLED", authCheck.isSelected() ? 1 : 0);
		Globals.get().setString("WEBDEL_AUTH_LOGIN", loginField.getText());
		Globals.get().setString("WEBDEL_AUTH_PASS", new String(passwordField.getPassword()));
		// cfgToPanel checks only for the exact text UNKNOWNS_ONLY, so any other stored value shows
		// as unchecked.
		Globals.get().setString("WEBDEL_TYPE", unknownsOnlyCheck.isSelected() ? "UNKNOWNS_ONLY" : "ALL");

		if (logUrlChanged) {
			// Stores 0 when the log table is empty or the query fails, because getLastLogId
			// returns its default then.
			Globals.get().setInt("WEBDEL_LOG_LASTID", getLastLogId());
		}
	}// panelToCfg

	/*------------------------------------------------------------------------*/

	@Override
	public void cfgToPanel() {
		urlDelegationField.setText(Globals.get().getString("WEBDEL_SERVURL"));
		urlPassDeliveryField.setText(Globals.get().getString("WEBDEL_LOGURL"));

		authCheck.setSelected(Globals.get().getInt("WEBDEL_AUTH_ENABLED") > 0);
		loginField.setText(Globals.get().getString("WEBDEL_AUTH_LOGIN"));
		passwordField.setText(Globals.get().getString("WEBDEL_AUTH_PASS"));

		unknownsOnlyCheck.setSelected("UNKNOWNS_ONLY".equals(Globals.get().getString("WEBDEL_TYPE")));
		// setSelected fires no ActionEvent, so this call is needed to make the credential rows
		// follow the loaded flag; it also notifies listeners.
		onAuthSelection();
	}// cfgToPanel

	/*------------------------------------------------------------------------*/

	@Override
	public boolean validateData() {
		return true;
	}// validateData

	/*------------------------------------------------------------------------*/

	private void onAuthSelection() {
		notifyChangeListeners();
		login.setVisible(authCheck.isSelected());
		loginField.setVisible(authCheck.isSelected());
		password.setVisible(authCheck.isSelected());
		passwordField.setVisible(authCheck.isSelected());
	}// onAuthSelection

	/*------------------------------------------------------------------------*/

	/*  Get last log ID from database  */
	private int getLastLogId() {
		int iLastId = 0;
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlConnectionFactory.createSqlConnection("TC-DB-LOG");
			ResultSet xSqlRes = xSqlConnection.query("SELECT MAX(ID) AS R FROM LOGS");
			if (xSqlRes.next()) {
				iLastId = xSqlRes.getInt("R");
			}
		} catch (SQLException xSQLE) {
			Common.logException(xSQLE);
		} finally {
			if (xSqlConnection != null) {
				xSqlConnection.close();
				xSqlConnection = null;
			}
		}
		return iLastId;
	}// getLastLogId

	/*------------------------------------------------------------------------*/

}// WebDelegationEditTab
