/*
 * Edits outgoing SMTP settings and, through an embedded IncomingEmailSettingsControl,
 * incoming-mail settings; all values are keys in the Globals settings store. cfgToPanel fills the
 * fields from Globals and then calls updateControlsState so the layout matches the authentication
 * checkbox; panelToCfg writes the fields back. Every input reports changes through one shared
 * action listener and one document listener, and both are also handed to the incoming control. The
 * test button validates, saves the on-screen values with panelToCfg, and then opens a dialog that
 * sends a test message, so the test uses exactly what is shown.
 */
package com.zennenia.tc.param.email;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.SigurComboBoxTooltips;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.EMailsValidator;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

/**
 * Таб для настройки отправки email
 */
public class EmailParamEditTab extends ParamEditTab {
	/**
	 * Localized title, looked up once when the class loads.
	 */
	public static String NAME = Common.getStr("EmailParamEditTab.Title");
	private final JTextField smtpServerNameField;
	private final NumberTextField smtpServerPortField;
	private final JLabel secureConnectionTypeLabel;
	/**
	 * Its selected index, not the enum value, is what gets stored.
	 */
	private final SigurComboBoxTooltips<SecureConnectionType> secureConnectionTypeComboBox;
	private final HelpButton connectionTypeHelp;
	private final JTextField senderField;
	/**
	 * Bound to the sender field; validateData consults it only when that field is not blank.
	 */
	private final EMailsValidator senderValidator;
	private final JCheckBox authCheck;
	private final JLabel userNameLabel;
	private final JTextField userNameField;
	private final JLabel passwordLabel;
	private final JPasswordField passwordField;
	private final JButton testButton;
	private final IncomingEmailSettingsControl iesControl;

	// Типы защищенного соединения
	private enum SecureConnectionType {
		/**
		 * Declaration order matters: the combo box lists values() in this order and its index is
		 * stored as EMAIL_SMTP_SSL, so STARTTLS is 0 and SSL is 1, and reordering would change
		 * what stored values mean.
		 */
		STARTTLS,
		SSL
	}

	public EmailParamEditTab() {
		// Absolute positioning: every component gets explicit bounds, which updateControlsState
		// later moves.
		setLayout(null);
		// Listeners to notify, if something changed
		ActionListener actionListener = e -> notifyChangeListeners();
		// Both listeners only forward to notifyChangeListeners; they are shared by all inputs here
		// and in the incoming control.
		DocumentListener documentListener = new Common.DocumentListenerAdapter(e -> notifyChangeListeners());

		JLabel outgoingSettingsLabel = new JLabel(Common.getStr("EmailParamEditTab.OutgoingSettingsTitle"));
		outgoingSettingsLabel.setBounds(10, 5, 300, 20);
		add(outgoingSettingsLabel);

		JLabel smtpServerNameLabel = new JLabel(Common.getStr("EmailParamEditTab.SmtpServer.Host"));
		smtpServerNameLabel.setBounds(10, 30, 200, 20);
		add(smtpServerNameLabel);
		smtpServerNameField = new TextFieldWithContextMenu();
		smtpServerNameField.setBounds(210, 30, 330, 20);
		smtpServerNameField.getDocument().addDocumentListener(documentListener);
		add(smtpServerNameField);

		JLabel smtpServerPortLabel = new JLabel(Common.getStr("EmailParamEditTab.SmtpServer.Port"));
		smtpServerPortLabel.setBounds(10, 55, 200, 20);
		add(smtpServerPortLabel);
		smtpServerPortField = NumberTextField.getPortTextField();
		smtpServerPortField.setBounds(210, 55, 330, 20);
		smtpServerPortField.getDocument().addDocumentListener(documentListener);
		add(smtpServerPortField);

		JLabel senderLabel = new JLabel(Common.getStr("EmailParamEditTab.Sender"));
		senderLabel.setBounds(10, 80, 200, 20);
		add(senderLabel);
		senderField = new TextFieldWithContextMenu();
		senderField.setBounds(210, 80, 330, 20);
		senderField.getDocument().addDocumentListener(documentListener);
		add(senderField);
		senderValidator = new EMailsValidator(false);
		senderValidator.bindTo(senderField);

		authCheck = new JCheckBox(Common.getStr("EmailParamEditTab.Auth"));
		authCheck.setBounds(5, 105, 330, 20);
		authCheck.addActionListener(actionListener);
		// A second listener on the same checkbox: the first reports the change, this one reflows
		// the layout.
		authCheck.addActionListener(e -> updateControlsState());
		add(authCheck);

		userNameLabel = new JLabel(Common.getStr("EmailParamEditTab.UserName"));
		userNameLabel.setBounds(10, 130, 200, 20);
		add(userNameLabel);
		userNameField = new TextFieldWithContextMenu();
		userNameField.setBounds(210, 130, 330, 20);
		userNameField.getDocument().addDocumentListener(documentListener);
		add(userNameField);

		passwordLabel = new JLabel(Common.getStr("EmailParamEditTab.Password"));
		passwordLabel.setBounds(10, 155, 200, 20);
		add(passwordLabel);
		passwordField = new JPasswordField();
		passwordField.setBounds(210, 155, 330, 20);
		passwordField.getDocument().addDocumentListener(documentListener);
		add(passwordField);

		// These starting positions assume authentication is on; cfgToPanel calls
		// updateControlsState, which corrects them.
		secureConnectionTypeLabel = new JLabel(Common.getStr("EmailParamEditTab.SmtpServer.SecureConnectionType"));
		secureConnectionTypeLabel.setBounds(10, 180, 200, 20);
		add(secureConnectionTypeLabel);
		secureConnectionTypeComboBox = new SigurComboBoxTooltips<>(Arrays.asList(SecureConnectionType.values()));
		secureConnectionTypeComboBox.setBounds(210, 180, 330, 20);
		secureConnectionTypeComboBox.addActionListener(actionListener);
		add(secureConnectionTypeComboBox);
		connectionTypeHelp = new HelpButton(Common.getStr("EmailParamEditTab.SmtpServer.SecureConnectionType.Help"));
		connectionTypeHelp.setBounds(550, 180, 20, 20);
		add(connectionTypeHelp);

		testButton = new JButton(Common.getStr("EMailSender.Test.Button"));
		testButton.setBounds(70, 215, 500, 30);
		add(testButton);
		testButton.addActionListener(e -> {
			// Invalid input stops the test before anything is saved.
			if (!validateData()) return;
			// The test sends with the stored settings, so the current values are written to
			// Globals first; this write persists even if the test is cancelled.
			panelToCfg();
			// The cast requires the tab to be hosted inside a JDialog.
			JDialog owner = (JDialog) SwingUtilities.getAncestorOfClass(Window.class, testButton);
			EmailsRequestDialog emailsRequestDialog = new EmailsRequestDialog(owner, Common.getStr("EMailSender.Test.DialogTitle"));
			emailsRequestDialog.execute();
		});

		iesControl = new IncomingEmailSettingsControl(actionListener, documentListener);
		iesControl.setBounds(10, 225, 530, 300);
		add(iesControl);
	}

	/**
	 * Вспомогательный метод, перерисовывающий элементы ввода в соответствии с текущими значениями
	 */
	private void updateControlsState() {
		// With authentication off, the login and password rows are hidden and everything below
		// moves up 50 pixels: the connection-type row goes from 180 to 130, taking the freed rows
		// at 130 and 155, and the test button goes from 215 to 165.
		userNameLabel.setVisible(authCheck.isSelected());
		userNameField.setVisible(authCheck.isSelected());
		passwordLabel.setVisible(authCheck.isSelected());
		passwordField.setVisible(authCheck.isSelected());
		secureConnectionTypeLabel.setLocation(10, authCheck.isSelected() ? 180 : 130);
		secureConnectionTypeComboBox.setLocation(210, authCheck.isSelected() ? 180 : 130);
		connectionTypeHelp.setLocation(550, authCheck.isSelected() ? 180 : 130);
		testButton.setLocation(70, authCheck.isSelected() ? 215 : 165);
		iesControl.setLocation(10, authCheck.isSelected() ? 225 : 175);
	}

	@Override
	public void cfgToPanel() {
		smtpServerNameField.setText(Globals.get().getString("EMAIL_SMTP_HOST"));
		smtpServerPortField.setText(Integer.toString(Globals.get().getInt("EMAIL_SMTP_PORT")));
		// The stored integer is used directly as the combo index: 0 selects STARTTLS and 1 selects
		// SSL.
		secureConnectionTypeComboBox.setSelectedIndex(Globals.get().getInt("EMAIL_SMTP_SSL"));
		senderField.setText(Globals.get().getString("EMAIL_SENDER"));
		// Only a stored value of exactly 1 turns authentication on.
		authCheck.setSelected(Globals.get().getInt("EMAIL_SMTP_AUTH") == 1);
		userNameField.setText(Globals.get().getString("EMAIL_SMTP_LOGIN"));
		passwordField.setText(Globals.get().getString("EMAIL_SMTP_PASSWORD"));
		iesControl.cfgToControl();
		// Must run after authCheck is set so the layout follows the loaded value.
		updateControlsState();
	}

	@Override
	public void panelToCfg() {
		Globals.get().setString("EMAIL_SMTP_HOST", smtpServerNameField.getText());
		// A blank port is stored as 0, for example "  " becomes 0; any other text is trimmed and
		// parsed.
		Globals.get().setInt("EMAIL_SMTP_PORT", !smtpServerPortField.getText().trim().isEmpty() ? Integer.parseInt(smtpServerPortField.getText().trim()) : 0);
		Globals.get().setInt("EMAIL_SMTP_SSL", secureConnectionTypeComboBox.getSelectedIndex());
		Globals.get().setString("EMAIL_SENDER", senderField.getText());
		Globals.get().setInt("EMAIL_SMTP_AUTH", authCheck.isSelected() ? 1 : 0);
		Globals.get().setString("EMAIL_SMTP_LOGIN", userNameField.getText());
		// The password's char array is converted to a String for the settings store.
		Globals.get().setString("EMAIL_SMTP_PASSWORD", new String(passwordField.getPassword()));
		iesControl.controlToCfg();
	}

	/**
	 * Проверяет корректность введенных данных
	 *
	 * @return Корректны ли данные
	 */
	@Override
	public boolean validateData() {
		// A blank port or "0" is accepted without checking the field, since panelToCfg stores 0
		// for a blank port; any other text must satisfy the port field.
		if (!smtpServerPortField.getText().trim().isEmpty()
				&& !smtpServerPortField.getText().trim().equals("0")
				&& !smtpServerPortField.isValid()) {
			Common.info(this, Common.getStr("EmailParamEditTab.SmtpServer.WrongPort"));
			return false;
		}
		// A blank sender is allowed; anything else must pass the email validator.
		if (!senderField.getText().trim().isEmpty()
				&& !senderValidator.validate()) {
			Common.info(this, Common.getStr("EmailParamEditTab.SmtpServer.WrongEMail"));
			return false;
		}
		// Each outgoing check shows its own message and stops; if both pass, the incoming
		// control's check gives the result.
		return iesControl.validateControl();
	}

}
