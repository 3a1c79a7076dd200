/*
 * Panel for the incoming mail server: host, port, protocol, login, password, mailbox address and
 * an SSL flag, each mapped to an EMAILRCV_ key in the Globals settings store. The owning tab
 * passes two change listeners at construction, and every input reports to one of them, so edits
 * here reach the owner's change notification. The owner calls cfgToControl to load,
 * validateControl before saving or testing, and controlToCfg to store. Components sit in a
 * GridBagLayout with labels on the left and stretching fields on the right, and the whole panel is
 * placed by its owner.
 */
package com.zennenia.tc.param.email;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * Контрол настроек приема почты
 */
public class IncomingEmailSettingsControl extends JPanel {

	private JLabel lTitle;
	private JLabel lHostname;
	private JTextField tfHostname;
	private JLabel lPort;
	private JTextField tfPort;
	private JLabel lProtocol;
	private FilterableComboBox cbProtocol;
	private JLabel lUsername;
	private JTextField tfUsername;
	private JLabel lPassword;
	private JPasswordField tfPassword;
	private JLabel lEmail;
	private JTextField tfEmail;
	private JCheckBox chbUseSSL;

	// Доступные протоколы для приема почты
	// The list of e-mail receiving protocols
	enum EMAIL_PROTOCOL {
		IMAP,
		POP3;

		/**
		 * Returns the constant name, which is the exact text controlToCfg stores and cfgToControl
		 * passes to valueOf.
		 */
		@Override
		public String toString() {
			return this.name();
		}
	}

	/**
	 * Конструктор.
	 *
	 * @param changesActionListener      Слушатель, уведомляющий об изменении значений элементов ввода типа action
	 * @param changesDocumentListener    Слушатель, уведомляющий об изменении значений элементов ввода типа document
	 */
	public IncomingEmailSettingsControl(ActionListener changesActionListener,
	                                    DocumentListener changesDocumentListener) {
		lTitle = new JLabel(Common.getStr("IncomingEmailSettingsControl.Border.Title"));
		lHostname = new JLabel(Common.getStr("IncomingEmailSettingsControl.lHostname.Text"));
		tfHostname = new TextFieldWithContextMenu();
		// Each text input's document reports to the owner's document listener; the combo and
		// checkbox below use the action listener.
		tfHostname.getDocument().addDocumentListener(changesDocumentListener);

		lPort = new JLabel(Common.getStr("IncomingEmailSettingsControl.lPort.Text"));
		tfPort = new TextFieldWithContextMenu();
		tfPort.getDocument().addDocumentListener(changesDocumentListener);

		lProtocol = new JLabel(Common.getStr("IncomingEmailSettingsControl.lProtocol.Text"));

		tfUsername = new TextFieldWithContextMenu();
		tfUsername.getDocument().addDocumentListener(changesDocumentListener);
		lUsername = new JLabel(Common.getStr("IncomingEmailSettingsControl.lUsername.Text"));

		tfPassword = new JPasswordField();
		tfPassword.getDocument().addDocumentListener(changesDocumentListener);
		lPassword = new JLabel(Common.getStr("IncomingEmailSettingsControl.lPassword.Text"));

		tfEmail = new TextFieldWithContextMenu();
		tfEmail.getDocument().addDocumentListener(changesDocumentListener);
		lEmail = new JLabel(Common.getStr("IncomingEmailSettingsControl.lEmail.Text"));

		// The combo lists values() in declaration order, IMAP first.
		cbProtocol = new FilterableComboBox(EMAIL_PROTOCOL.values());
		cbProtocol.addActionListener(changesActionListener);
		chbUseSSL = new JCheckBox(Common.getStr("IncomingEmailSettingsControl.chbUseSSL.Text"));
		chbUseSSL.addActionListener(changesActionListener);
		chbUseSSL.setToolTipText(Common.getStr("EmailParamEditTab.SmtpServer.UseSsl.Hint"));


		// Размещение компонентов на панели
		setLayout(new GridBagLayout());
		// Row 0 is a title across both columns; labels have weight 0 and fields weight 1, so only
		// the fields take extra width.
		add(lTitle,        new GridBagConstraints(0,0, 2,1, 1f,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
		add(lHostname,     new GridBagConstraints(0,1, 1,1, 0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0),0,0));
		add(tfHostname,    new GridBagConstraints(1,1, 1,1, 1f,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0),0,0));
		add(lPort,         new GridBagConstraints(0,2, 1,1, 0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,0,0,0),0,0));
		add(tfPort,        new GridBagConstraints(1,2, 2,1, 1f,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0),0,0));
		add(lProtocol,     new GridBagConstraints(0,3, 1,1, 0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,0,0,0),0,0));
		add(cbProtocol,    new GridBagConstraints(1,3, 2,1, 1f,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0),0,0));
		add(lUsername,     new GridBagConstraints(0,4, 1,1, 0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,0,0,0),0,0));
		add(tfUsername,    new GridBagConstraints(1,4, 2,1, 1f,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0),0,0));
		add(lPassword,     new GridBagConstraints(0,5, 1,1, 0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,0,0,0),0,0));
		add(tfPassword,    new GridBagConstraints(1,5, 2,1, 1f,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0),0,0));
		add(lEmail,        new GridBagConstraints(0,6, 1,1, 0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,0,0,0),0,0));
		add(tfEmail,       new GridBagConstraints(1,6, 2,1, 1f,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0),0,0));
		add(chbUseSSL,     new GridBagConstraints(0,7, 2,1, 1f,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,0,0,0),0,0));

		// Zero insets remove the checkbox's default padding around its box.
		chbUseSSL.setBorder(BorderFactory.createEmptyBorder());
	}

	/**
	 * Валидация введенных в контрол данных
	 *
	 * @return Валидны ли данные
	 */
	public boolean validateControl() {
		try {
			// Unlike the outgoing port, this port is required: a blank or non-numeric value fails
			// to parse; "993" passes, "" and "abc" fail.
			int port = Integer.parseInt(tfPort.getText().trim());
			// Out-of-range values go through the same catch so they get the same message; for
			// example, 70000 is rejected while 0 and 65535 pass.
			if(port < 0 || port > 65535) throw new NumberFormatException();
			return true;
		} catch (NumberFormatException e) {
			Common.info(this, Common.getStr("IncomingEmailSettingsControl.WrongPort"));
			return false;
		}
	}

	/**
	 * Метод для внесения данных из глобальных настроек программы в контрол
	 */
	public void cfgToControl() {
		tfHostname.setText(Globals.get().getString("EMAILRCV_HOST"));
		tfPort.setText(String.valueOf(Globals.get().getInt("EMAILRCV_PORT")));
		// The stored text must be exactly IMAP or POP3; Enum.valueOf throws
		// IllegalArgumentException for any other text.
		cbProtocol.setSelectedItem(EMAIL_PROTOCOL.valueOf(Globals.get().getString("EMAILRCV_PROTOCOL")));
		tfUsername.setText(Globals.get().getString("EMAILRCV_LOGIN"));
		tfPassword.setText(Globals.get().getString("EMAILRCV_PASSWORD"));
		tfEmail.setText(Globals.get().getString("EMAILRCV_EMAIL"));
		// Any nonzero value counts as on, while controlToCfg writes only 1 or 0.
		chbUseSSL.setSelected(Globals.get().getInt("EMAILRCV_SSL") != 0);
	}

	/**
	 * Метод для внесения данных из контрола в глобальные настройки программы
	 */
	public void controlToCfg() {
		// Text values are trimmed before storing, so leading and trailing spaces are dropped.
		Globals.get().setString("EMAILRCV_HOST", tfHostname.getText().trim());
		try {
			// Unparsable text is stored as 0, so this method completes even when validateControl
			// was not called first.
			Globals.get().setInt("EMAILRCV_PORT", Integer.parseInt(tfPort.getText().trim()));
		} catch (NumberFormatException e) {
			Globals.get().setInt("EMAILRCV_PORT", 0);
		}
		// With no selection an empty string is stored.
		Globals.get().setString("EMAILRCV_PROTOCOL", cbProtocol.getSelectedItem() == null ? "" : cbProtocol.getSelectedItem().toString());
		Globals.get().setString("EMAILRCV_LOGIN", tfUsername.getText().trim());
		// The password is trimmed too, so leading and trailing spaces in it are lost.
		Globals.get().setString("EMAILRCV_PASSWORD", tfPassword.getText().trim());
		Globals.get().setString("EMAILRCV_EMAIL", tfEmail.getText().trim());
		// Stored as 1 or 0.
		Globals.get().setInt("EMAILRCV_SSL", chbUseSSL.isSelected() ? 1 : 0);
	}

}
