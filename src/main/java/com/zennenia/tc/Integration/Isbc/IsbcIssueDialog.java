/*
 * Shows the activation code of an issued ISBC item with a clipboard copy button. Only when the
 * SMTP settings are complete does it also show a recipient field and a button that mails the code.
 * The recipient field starts from a stored template resolved against the employee's variables, and
 * picking a variable replaces both the field and that stored template. Sending checks the address
 * text, runs sendProcess under a wait dialog, reports whatever sendResult holds, and closes the
 * window; OK just closes it.
 */
package com.zennenia.tc.Integration.Isbc;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.mr.HtmlEmail;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.StringVarDataSource;
import com.zennenia.tc.tools.StringVarResolver;
import com.zennenia.tc.tools.WaitDialogWithPicture;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.email.EMailSender;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class IsbcIssueDialog extends TCDialog
{
    private JLabel titleLabel;
    private JLabel actCodeLabel;
    private JLabel actCodeField;
    private JButton actCodeCopyButton;
    private JLabel emailTitleLabel;
    private JLabel toLabel;
    private JTextField toField;
    private JButton varButton;
    private JButton sendEmailButton;
    private JButton okButton;

    /**
     * Employee id used to resolve template variables for the recipient field.
     */
    private int id;
    private IsbcIdStorage.Item item;
    /**
     * Outcome message written by sendProcess and read in onSendEmailClicked after the wait dialog;
     * empty means nothing to report.
     */
    private String sendResult = "";

    public IsbcIssueDialog(JFrame owner, int id, IsbcIdStorage.Item item)
    {
        super(owner, Common.getStr("IsbcIssueDialog.Title"));

        this.id = id;
        this.item = item;

        // With absolute positioning, every component below gets fixed bounds inside the 700x220
        // window.
        setLayout(null);
        setSize(700, 220);
        center();

        boolean emailConfigured = isEmailConfigured();

        titleLabel = new JLabel(Common.getStr("IsbcIssueDialog.TitleLabel"));
        add(titleLabel);
        titleLabel.setBounds(10, 10 + 10, 680, 20);

        actCodeLabel = new JLabel(Common.getStr("IsbcIssueDialog.ActCode"));
        add(actCodeLabel);
        actCodeLabel.setBounds(10, 40 + 10, 150, 20);

        actCodeField = new JLabel(item.actCode);
        add(actCodeField);
        actCodeField.setBounds(160, 40 + 10, 100, 20);

        actCodeCopyButton = new JButton(Common.getStr("IsbcIssueDialog.ActCodeCopy"));
        add(actCodeCopyButton);
        actCodeCopyButton.setBounds(260, 40 + 10, 120, 20);
        actCodeCopyButton.setFocusPainted(false);
        actCodeCopyButton.addActionListener((e) -> { onCopyActCodeClick(); });

        emailTitleLabel = new JLabel(emailConfigured
            ? Common.getStr("IsbcIssueDialog.EmailConfigured")
            : Common.getStr("IsbcIssueDialog.EmailNotConfigured"));
        add(emailTitleLabel);
        emailTitleLabel.setBounds(10, 70 + 10, 680, 20);

        // toField, varButton and sendEmailButton are created only in this branch, and the handlers
        // that use toField are attached only here.
        if (emailConfigured)
        {
            toLabel = new JLabel(Common.getStr("IsbcIssueDialog.To"));
            add(toLabel);
            toLabel.setBounds(10, 100 + 10, 150, 20);

            toField = new TextFieldWithContextMenu();
            add(toField);
            toField.setBounds(160, 100 + 10, 500, 20);

            varButton = new JButton("...");
            add(varButton);
            varButton.setBounds(660, 100 + 10, 30, 20);
            varButton.addActionListener((e) -> { onVarClicked(); });

            // The stored default is a template such as %VAR%, resolved for this employee each time
            // the dialog opens.
            String s = Configuration.get().getValue("IsbcIssueDialog.DefaultEmail");
            if ((s != null) && (s.length() > 0)) toField.setText(resolve(s));
        }

        if (emailConfigured)
        {
            sendEmailButton = new JButton(Common.getStr("IsbcIssueDialog.SendEmailButton"));
            add(sendEmailButton);
            sendEmailButton.setBounds(330, 140, 150, 30);
            sendEmailButton.addActionListener((e) -> { onSendEmailClicked(); });
            // Enter sends the email when email is available, and otherwise just closes the dialog.
            getRootPane().setDefaultButton(sendEmailButton);

            okButton = new JButton(Common.getStr("Common.ok"));
            add(okButton);
            okButton.setBounds(510, 140, 150, 30);
            okButton.addActionListener((e) -> { onOkClicked(); });
        }
        else
        {
            okButton = new JButton(Common.getStr("Common.ok"));
            add(okButton);
            okButton.setBounds(510, 140, 150, 30);
            okButton.addActionListener((e) -> { onOkClicked(); });
            getRootPane().setDefaultButton(okButton);
        }

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    /**
     * Fills %name% variables in the template from the variable set of the employee with this id.
     */
    private String resolve(String templateString)
    {
        EmpVarsSet vs = new EmpVarsSet();
        vs.setEmp(id);
        return StringVarResolver.resolve(templateString, vs);
    }

    private void onVarClicked()
    {
        String var = CondVarDialog.execute(this, EmpVarsSet.getVars());
        if (var == null) return;
        // The template is saved rather than the resolved address, so the next dialog resolves it
        // for whichever employee it shows.
        String templateString = "%" + var + "%";
        toField.setText(resolve(templateString));
        Configuration.get().setValue("IsbcIssueDialog.DefaultEmail", templateString);
    }

    private void onOkClicked()
    {
        dispose();
    }

    private void onSendEmailClicked()
    {
        String emails = toField.getText().trim();
        // A loose check: the text must be non-empty and contain an @ and a dot anywhere. Full
        // parsing happens in sendProcess, where a bad address ends up in sendResult.
        if ((emails.length() < 1) || (emails.indexOf("@") < 0) || (emails.indexOf(".") < 0))
        {
            Common.info(this, Common.getStr("IsbcIssueDialog.EnterEmail"));
            return;
        }

        WaitDialogWithPicture d = new WaitDialogWithPicture(this, Common.getStr("IsbcIssueDialog.SendDialogTitle"))
        {
            @Override
            protected void progressProcess()
            {
                IsbcIssueDialog.this.sendProcess();
            }
        };
        // Cleared before starting so that text from an earlier attempt is not shown again.
        sendResult = "";
        d.start();
        if (sendResult.length() > 0) Common.info(this, sendResult);

        // The dialog closes whether sending succeeded or failed.
        dispose();
    }

    private void sendProcess()
    {
        SqlConnection xSqlConnection = null;
        try
        {
            final String actCode = item.actCode;
            // Supplies only ACT_CODE to the isbcreg HTML template; every other variable resolves
            // to null.
            StringVarDataSource vs = new StringVarDataSource()
            {
                @Override
                public String getVarValue(String varName)
                {
                    if ("ACT_CODE".equals(varName)) return actCode;
                    return null;
                }
            };

            HtmlEmail htmlEmail = new HtmlEmail();
            MimeMultipart multipart = htmlEmail.createMimeMultipart("isbcreg", vs);

            String to = toField.getText().trim();
            String[] toStrArr = to.split(",");
            InternetAddress[] toArr = new InternetAddress[toStrArr.length];
            for (int i = 0; i < toStrArr.length; ++i)
            {
                String recipient = EMailSender.processIDN(toStrArr[i].trim());
                toArr[i] = new InternetAddress(recipient);
            }

            String subject = Common.getStr("IsbcIssueDialog.EmailSubject");

            // send email
            Session session = EMailSender.getSession();
            MimeMessage message = new MimeMessage(session);
            message.setContent(multipart);
            String email_sender = EMailSender.processIDN(Globals.get().getString("EMAIL_SENDER"));
            message.setFrom(new InternetAddress(email_sender));
            message.setRecipients(Message.RecipientType.TO, toArr);
            // The subject is encoded as a UTF-8 base64 MIME word so that non-ASCII text is kept
            // intact in the header.
            message.setSubject(MimeUtility.encodeText(subject, "utf-8", "B"));
            message.saveChanges();
            Transport.send(message);
            sendResult = Common.getStr("IsbcIssueDialog.SendResult.Ok");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Common.logException(e);
            // Appends the exception text so the user sees why sending failed.
            sendResult = Common.getStr("IsbcIssueDialog.SendResult.Failed") + e.toString();
        }
        finally
        {
            SqlPool.release(xSqlConnection);
        }
    }

    public static boolean isEmailConfigured()
    {
        // All four SMTP settings must be non-empty; if any one is missing, the email controls are
        // not built.
        if (Globals.get().getString("EMAIL_SMTP_HOST").length() < 1) return false;
        if (Globals.get().getString("EMAIL_SENDER").length() < 1) return false;
        if (Globals.get().getString("EMAIL_SMTP_LOGIN").length() < 1) return false;
        if (Globals.get().getString("EMAIL_SMTP_PASSWORD").length() < 1) return false;
        return true;
    }

    /**
     * Puts the activation code on the system clipboard; a failure is only logged and the user is
     * not told.
     */
    private void onCopyActCodeClick()
    {
        try
        {
            Clipboard xCb = Toolkit.getDefaultToolkit().getSystemClipboard();
            xCb.setContents(new StringSelection(item.actCode), null);
        }
        catch (Exception xE)
        {
            Common.logException(xE);
        }
    }
}
