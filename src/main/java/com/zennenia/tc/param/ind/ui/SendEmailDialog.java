/*
 * Emails a zipped configuration built from one indication profile to comma-separated addresses.
 * The address field is prefilled from a session parameter and saved back to it. On OK the text
 * gets a rough check, and then a wait dialog runs sendProcess. sendProcess builds a mixed MIME
 * message with an HTML body and the zip attachment, sends it, and records only an outcome text in
 * mSendResult. onOkClicked reads that text once start returns. Callers can run the static
 * areParamsValid before opening the dialog; it requires an SMTP host and a sender in the global
 * settings.
 */
package com.zennenia.tc.param.ind.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.Session;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.mr.HtmlEmail;
import com.zennenia.tc.param.ind.ConfigurationBuilder;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.tools.StringVarDataSource;
import com.zennenia.tc.tools.WaitDialogWithPicture;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.email.EMailSender;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Objects;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class SendEmailDialog extends TCDialog {

	private static final String TO_FIELD_SESSION_KEY = "param.ind.ui.SendEmailDialog.toLabel";
	private static final String CONFIGURATION_MIME = "application/vnd.sigursys.ind.configuration";

	private JLabel mToLabel;
	private JTextField mToField;
	private JButton mOkButton;
	private JButton mCancelButton;
	private IndicationProfile mProfileToSend;
	/**
	 * Outcome text written by sendProcess; an empty string means there is nothing to show.
	 */
	private String mSendResult;

	public SendEmailDialog(JDialog owner, final IndicationProfile profile) {
		super(owner, Common.getStr("IndEditTab.SendEmailDialog"));

		mProfileToSend = Objects.requireNonNull(profile);
		mSendResult = "";
		setLayout(new BorderLayout());
		setSize(700, 130);

		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setBorder(new EmptyBorder(25, 25, 25, 25));
		Insets insets = new Insets(3, 3, 3, 3);

		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0);
		mToLabel = new JLabel(Common.getStr("IndEditTab.SendEmailDialog.ToLabel"));
		contentPanel.add(mToLabel, gbc);

		gbc.gridx++;
		gbc.gridwidth = 3;
		gbc.weightx = 1;
		// Restores the addresses last accepted by onOkClicked.
		String lastText = Session.getParam(TO_FIELD_SESSION_KEY);
		mToField = new TextFieldWithContextMenu(lastText);
		contentPanel.add(mToField, gbc);

		// The second row holds an empty panel with weight 2, which pushes OK and Cancel toward the
		// right.
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.weightx = 2;
		contentPanel.add(new JPanel(), gbc);

		gbc.gridx++;
		gbc.weightx = 1;
		mOkButton = new JButton(Common.getStr("Common.ok"));
		mOkButton.addActionListener(e -> onOkClicked());
		// Pressing Enter in the dialog triggers OK.
		this.getRootPane().setDefaultButton(mOkButton);
		contentPanel.add(mOkButton, gbc);

		gbc.gridx++;
		mCancelButton = new JButton(Common.getStr("Common.cancel"));
		mCancelButton.addActionListener(e -> onCancelClicked());
		contentPanel.add(mCancelButton, gbc);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		center();
		add(contentPanel);
	}

	private void onCancelClicked() {
		dispose();
	}

	private void onOkClicked() {
		String emails = mToField.getText().trim();
		// This is only a rough check that '@' and '.' appear somewhere in the text. The single
		// addresses are parsed later, in sendProcess.
		if (emails.length() < 1 || !emails.contains("@") || !emails.contains(".")) {
			Common.info(this, Common.getStr("IndEditTab.SendEmailDialog.EnterAddresses"));
			return;
		}
		Session.setParam(TO_FIELD_SESSION_KEY, mToField.getText().trim());
		WaitDialogWithPicture d = new WaitDialogWithPicture(this, Common.getStr(
				"IndEditTab.SendEmailDialog.WaitDialog")) {
			@Override
			protected void progressProcess() {
				sendProcess();
			}
		};
		// Cleared before starting, so a result from an earlier attempt is not shown again.
		mSendResult = "";
		d.start();
		if (mSendResult.length() > 0) {
			Common.info(this, mSendResult);
		}
		// The dialog closes after any send attempt; only the rejected-input case above keeps it
		// open.
		dispose();
	}

	private void sendProcess() {
		try {
			// Supplies template variables for the HTML body: SEND_REASON gets a localized text and
			// every other name gets null.
			StringVarDataSource vs = new StringVarDataSource() {
				@Override
				public String getVarValue(String varName) {
					if ("SEND_REASON".equals(varName)) {
						return Common.getStr("IndEditTab.SendEmailDialog.SendReason");
					} else {
						return null;
					}
				}
			};

			ConfigurationBuilder builder = new ConfigurationBuilder();
			final byte[] attachment = builder.createZip(mProfileToSend);
			// A null zip stops here with a generation-failure message, and nothing is sent.
			if (attachment == null) {
				mSendResult = Common.getStr("IndEditTab.SendEmailDialog.GenerationFail");
				return;
			}

			String[] toStrArr = mToField.getText().trim().split(",");
			InternetAddress[] toArr = new InternetAddress[toStrArr.length];
			for (int i = 0; i < toStrArr.length; ++i) {
				String recipient = EMailSender.processIDN(toStrArr[i].trim());
				toArr[i] = new InternetAddress(recipient);
			}

			// The outer "mixed" container holds two parts: the HTML multipart from the mr1config
			// template first, then the zip with the custom MIME type, named after the profile.
			MimeMultipart multipart = new MimeMultipart("mixed");
			HtmlEmail htmlEmail = new HtmlEmail();
			MimeMultipart htmlMultipart = htmlEmail.createMimeMultipart("mr1config", vs);
			MimeBodyPart bodyPart = new MimeBodyPart();
			bodyPart.setContent(htmlMultipart);
			multipart.addBodyPart(bodyPart);

			DataSource dataSource = new ByteArrayDataSource(attachment, CONFIGURATION_MIME);
			MimeBodyPart attachPart = new MimeBodyPart();
			attachPart.setDataHandler(new DataHandler(dataSource));
			attachPart.setFileName(mProfileToSend.getName());
			multipart.addBodyPart(attachPart);

			javax.mail.Session session = EMailSender.getSession();
			// Define message
			MimeMessage message = new MimeMessage(session);
			message.setContent(multipart);

			// The sender comes from EMAIL_SENDER, the same setting that areParamsValid requires to
			// be non-empty.
			String emailSender = EMailSender.processIDN(Globals.get().getString("EMAIL_SENDER"));
			message.setFrom(new InternetAddress(emailSender));
			message.setRecipients(javax.mail.Message.RecipientType.TO, toArr);
			// The subject is written as a UTF-8 Base64 encoded-word, so non-ASCII text survives in
			// the header.
			message.setSubject(MimeUtility.encodeText(Common.getStr("IndEditTab.SendEmailDialog.MailSubject"),
					"utf-8", "B"));
			// Updates the message headers before Transport.send.
			message.saveChanges();

			Transport.send(message);
			mSendResult = Common.getStr("IndEditTab.SendEmailDialog.SendSuccess");
		} catch (MessagingException | IOException e) {
			Common.logException(e);
			mSendResult = String.format(Common.getStr("IndEditTab.SendEmailDialog.SendFail"),
					e.toString());
		}
	}

	/**
	 * Returns false, after telling the user, when either the SMTP host or the sender setting is
	 * empty.
	 */
	public static boolean areParamsValid(JDialog owner) {
		if (Globals.get().getString("EMAIL_SMTP_HOST").length() < 1
				|| Globals.get().getString("EMAIL_SENDER").length() < 1) {
			Common.info(owner, Common.getStr("IndEditTab.SendEmailDialog.OutgoingEmailNotSet"));
			return false;
		}
		return true;
	}
}
