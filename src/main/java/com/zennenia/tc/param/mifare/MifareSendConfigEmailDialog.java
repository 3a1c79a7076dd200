/*
 * Dialog that asks for an attachment name and comma-separated recipients, then emails the reader
 * configuration package. OK checks both inputs, remembers the recipients in the session, and runs
 * sendProcess under a wait dialog. It then shows the result text and closes. sendProcess builds a
 * mixed MIME message: a body from the "mr1config" template plus the zipped configuration as an
 * attachment. mSendResult carries the outcome from sendProcess back to onOkClicked.
 */
package com.zennenia.tc.param.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.Session;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.mr.HtmlEmail;
import com.zennenia.tc.tools.StringVarDataSource;
import com.zennenia.tc.tools.WaitDialogWithPicture;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.email.EMailSender;
import org.json.JSONException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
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

public class MifareSendConfigEmailDialog extends TCDialog {
    /**
     * Session key for the last recipient list, used to prefill the To field the next time the
     * dialog opens.
     */
    private static final String TO_FIELD_SESSION_KEY = "param.mifare.MifareSendConfigEmailDialog.toLabel";

    /**
     * Content type given to the configuration attachment.
     */
    private static final String CONFIGURATION_MIME = "application/vnd.sigursys.mr.configuration";

    private JLabel mNameLabel;
    private JTextField mNameField;

    private JLabel mToLabel;
    private JTextField mToField;

    private JButton mOkButton;
    private JButton mCancelButton;
    /**
     * Filled in by sendProcess and read in onOkClicked. An empty string means there is nothing to
     * show.
     */
    private String mSendResult = "";

    public MifareSendConfigEmailDialog(JDialog xOwnerFrame) {
        super(xOwnerFrame, Common.getStr("MifareEditTab.SendConfigEmailDialog.Title"));
        setLayout(new BorderLayout());
        setSize(700, 130);

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBorder(new EmptyBorder(25, 25, 25, 25));

        Insets insets = new Insets(3, 3, 3, 3);
        // One constraints object is reused and changed before each add. Column 0 holds labels, and
        // the fields span columns 1 to 3.
        GridBagConstraints gbc = new GridBagConstraints(0, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0);
        {
            this.mNameLabel = new JLabel(Common.getStr("MifareEditTab.SendConfigEmailDialog.NameLabel"));
            contentPanel.add(this.mNameLabel, gbc);

            gbc.gridx = 1;
            gbc.gridwidth = 3;
            gbc.weightx = 1.0;
            this.mNameField = new TextFieldWithContextMenu();
            contentPanel.add(this.mNameField, gbc);

            gbc.gridy = 1;
            gbc.gridx = 0;
            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            this.mToLabel = new JLabel(Common.getStr("MifareEditTab.SendConfigEmailDialog.ToLabel"));
            contentPanel.add(this.mToLabel, gbc);

            gbc.gridx = 1;
            gbc.gridwidth = 3;
            gbc.weightx = 1.0;
            // Prefills the recipients entered last time in this session.
            String lastText = Session.getParam(TO_FIELD_SESSION_KEY);
            this.mToField = new TextFieldWithContextMenu(lastText);
            contentPanel.add(this.mToField, gbc);

            gbc.gridy = 2;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 1;
            gbc.weightx = 2.0;
            // This filler lands in column 1 with weight 2.0, while each button gets 1.0. Extra
            // width splits 2:1:1, which pushes the buttons toward the right.
            contentPanel.add(new JPanel(), gbc);

            gbc.gridx = 2;
            gbc.weightx = 1.0;
            this.mOkButton = new JButton(Common.getStr("Common.ok"));
            mOkButton.addActionListener(e -> onOkClicked());
            // Pressing Enter in the dialog triggers OK.
            getRootPane().setDefaultButton(mOkButton);
            contentPanel.add(this.mOkButton, gbc);

            gbc.gridx = 3;
            this.mCancelButton = new JButton(Common.getStr("Common.cancel"));
            mCancelButton.addActionListener(e -> onCancelClicked());
            contentPanel.add(this.mCancelButton, gbc);
        }
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        center();
        add(contentPanel);
    }

    private void onCancelClicked() {
        dispose();
    }

    private void onOkClicked() {
        String name = mNameField.getText();
        // An empty name shows a prompt and leaves the dialog open.
        if (name.length() == 0) {
            Common.info(this, Common.getStr("MifareEditTab.SendConfigEmailDialog.EnterName"));
            return;
        }

        String emails = mToField.getText().trim();
        // Only checks that the whole string contains "@" and ".". Each address is parsed properly
        // later, and a parse error ends up as the failure message.
        if (emails.length() < 1 || !emails.contains("@") || !emails.contains(".")) {
            Common.info(this, Common.getStr("MifareEditTab.SendConfigEmailDialog.EnterAddresses"));
            return;
        }

        // Saved before sending, so the recipients are remembered even if the send fails.
        Session.setParam(TO_FIELD_SESSION_KEY, mToField.getText().trim());

        WaitDialogWithPicture d = new WaitDialogWithPicture(this,
                Common.getStr("MifareEditTab.SendConfigEmailDialog.WaitDialog")) {
            protected void progressProcess() {
                MifareSendConfigEmailDialog.this.sendProcess();
            }
        };
        // Reset before the run, so leftover text from an earlier attempt cannot be shown.
        mSendResult = "";
        d.start();
        if (mSendResult.length() > 0) {
            Common.info(this, mSendResult);
        }
        // Any send attempt closes the dialog, whether it succeeded or failed. Only validation
        // failures return earlier and keep it open.
        dispose();
    }

    private void sendProcess() {
        try {
            StringVarDataSource vs = new StringVarDataSource() {

                @Override
                public String getVarValue(String varName) {
                    // Only SEND_REASON is resolved for the template, and every other variable
                    // gives null.
                    if ("SEND_REASON".equals(varName)) return Common.getStr("MifareEditTab.SendConfigEmailDialog.SendReason");
                    return null;
                }
            };

            byte[] attachment = MifareConfig.getMfConfigAsZip();
            String attachName =
                    MimeUtility.encodeText(mNameField.getText(), "utf-8", "B");

            String[] toStrArr = mToField.getText().trim().split(",");
            InternetAddress[] toArr = new InternetAddress[toStrArr.length];
            for (int i = 0; i < toStrArr.length; ++i) {
                String ta = EMailSender.processIDN(toStrArr[i].trim());
                toArr[i] = new InternetAddress(ta);
            }

            // The mixed container holds the template body as its first part and the attachment as
            // its second.
            MimeMultipart multipart = new MimeMultipart("mixed");
            HtmlEmail htmlEmail = new HtmlEmail();
            MimeMultipart mrMultipart = htmlEmail.createMimeMultipart("mr1config", vs);
            MimeBodyPart messagePart = new MimeBodyPart();
            messagePart.setContent(mrMultipart);
            multipart.addBodyPart(messagePart);

            DataSource dataSource = new ByteArrayDataSource(attachment, CONFIGURATION_MIME);
            MimeBodyPart oNetPart = new MimeBodyPart();
            oNetPart.setDataHandler(new DataHandler(dataSource));
            oNetPart.setFileName(attachName);
            multipart.addBodyPart(oNetPart);

            javax.mail.Session oSession = EMailSender.getSession();

            MimeMessage msg = new MimeMessage(oSession);
            msg.setContent(multipart);

            // The sender comes from the EMAIL_SENDER global setting after IDN processing.
            String senderName = EMailSender.processIDN(Globals.get().getString("EMAIL_SENDER"));

            msg.setFrom(new InternetAddress(senderName));
            msg.setRecipients(Message.RecipientType.TO, toArr);

            msg.setSubject(MimeUtility.encodeText(Common.getStr("MifareEditTab.SendConfigEmailDialog.MailSubject"),
                    "utf-8", "B"));

            // Updates the message headers from the content set above before sending.
            msg.saveChanges();

            Transport.send(msg);

            mSendResult = Common.getStr("MifareEditTab.SendConfigEmailDialog.SendSuccess");
        } catch (MessagingException | IOException | JSONException mex) {
            Common.logException(mex);
            mSendResult = String.format(Common.getStr("MifareEditTab.SendConfigEmailDialog.SendFail"), mex.toString());
        }
    }
}
