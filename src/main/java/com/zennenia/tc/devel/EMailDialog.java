/*
 * SMTP test dialog: the user fills in server, port, SSL choice, sender, password and recipient,
 * then Connect builds a JavaMail Session from those fields and keeps it. Send email needs that
 * session and does nothing until Connect has run; it builds a three-part message (typed body, a
 * fixed text attachment, a spreadsheet read from a local file) and sends it through
 * Transport.send. The auto-send button skips the dialog's fields and session and delegates to
 * EMailSender. execute keeps a single dialog instance, so entered values stay between openings.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.email.EMailSender;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class EMailDialog extends TCDialog
{
    /**
     * Created lazily by execute and reused afterwards; hiding the dialog keeps the one instance
     * with its field contents.
     */
    private static EMailDialog instance = null;

    private JTextArea textArea;
    private JTextField smtpServerNameField;
    private JCheckBox isSmtpServerUseSSL;
    private JTextField smtpServerPortField;
    private JTextField fromField;
    private JPasswordField passField;
    private JTextField toField;

    /**
     * Stays null until connect() runs; sendEMail returns at once while it is null, and each later
     * connect() replaces it.
     */
    Session session = null;

    public EMailDialog()
    {
        super(MainWindow.get(), "Requests to Server");

        setSize(600, 700);
        setResizable(true);
        // Absolute layout: the server panel covers y 10..160, the message text panel starts at
        // y=200, and the buttons form a column at x=465 to the right of both.
        setLayout(null);

        JPanel xTextAreaPanel = new JPanel();
        xTextAreaPanel.setBounds(10, 200, 450, 100);
        add(xTextAreaPanel);
        // BorderLayout lets the scroll pane fill the whole 450x100 panel.
        xTextAreaPanel.setLayout(new BorderLayout());

        textArea = new TextAreaWithContextMenu();
        textArea.setLineWrap(true);
        textArea.setText("message text");

        JScrollPane xSP = new JScrollPane(textArea);
        // One click on a scroll arrow moves 16 pixels.
        xSP.getVerticalScrollBar().setUnitIncrement(16);
        xSP.getHorizontalScrollBar().setUnitIncrement(16);
        xTextAreaPanel.add(xSP, BorderLayout.CENTER);

        JButton xButton1 = new JButton("Connect");
        xButton1.setBounds(465, 30, 120, 30);
        add(xButton1);
        xButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                connect();
            }
        });

        JButton xRequest01Button = new JButton("Send email");
        xRequest01Button.setBounds(465, 65, 120, 30);
        add(xRequest01Button);
        xRequest01Button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendEMail();
            }
        });

        JButton xDisconnectButton = new JButton("Disconnect");
        xDisconnectButton.setBounds(465, 100, 120, 30);
        add(xDisconnectButton);
        xDisconnectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                disconnect();
            }
        });

        JButton xSendAutoButton = new JButton("Snd eml auto");
        xSendAutoButton.setBounds(465, 135, 120, 30);
        add(xSendAutoButton);
        xSendAutoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendEMailAuto();
            }
        });

        JPanel xMailServerPanel = new JPanel(null);
        xMailServerPanel.setBounds(10, 10, 450, 150);
        xMailServerPanel.setBorder(new TitledBorder("EMail server parameters"));
        add(xMailServerPanel);

        JLabel xSmtpServerName = new JLabel("SMTP server name:");
        xSmtpServerName.setBounds(10, 20, 150, 20);
        xMailServerPanel.add(xSmtpServerName);

        smtpServerNameField = new TextFieldWithContextMenu();
        smtpServerNameField.setBounds(160, 20, 200, 20);
        xMailServerPanel.add(smtpServerNameField);

        isSmtpServerUseSSL =  new JCheckBox("Use SSL");
        isSmtpServerUseSSL.setBounds(365, 20, 80, 20);
        xMailServerPanel.add(isSmtpServerUseSSL);
        // SSL defaults to on, matching the default port 465 below, which is the standard port for
        // SMTP over implicit TLS.
        isSmtpServerUseSSL.setSelected(true);

        JLabel xSmtpServerPort = new JLabel("SMTP server port:");
        xSmtpServerPort.setBounds(10, 45, 150, 20);
        xMailServerPanel.add(xSmtpServerPort);

        smtpServerPortField = new TextFieldWithContextMenu("465");
        smtpServerPortField.setBounds(160, 45, 200, 20);
        xMailServerPanel.add(smtpServerPortField);

        JLabel xFromLabel = new JLabel("From:");
        xFromLabel.setBounds(10, 70, 150, 20);
        xMailServerPanel.add(xFromLabel);

        fromField = new TextFieldWithContextMenu();
        fromField.setBounds(160, 70, 200, 20);
        xMailServerPanel.add(fromField);

        JLabel xPasswordLabel = new JLabel("Password:");
        xPasswordLabel.setBounds(10, 95, 150, 20);
        xMailServerPanel.add(xPasswordLabel);

        passField = new JPasswordField();
        passField.setBounds(160, 95, 200, 20);
        xMailServerPanel.add(passField);

        JLabel xToLabel = new JLabel("To:");
        xToLabel.setBounds(10, 120, 150, 20);
        xMailServerPanel.add(xToLabel);

        toField = new TextFieldWithContextMenu();
        toField.setBounds(160, 120, 200, 20);
        xMailServerPanel.add(toField);
    }

    static public void execute()
    {
        if (instance == null)
            instance = new EMailDialog();

        if (instance != null)
            instance.setVisible(true);
    }

    private void connect()
    {
        System.out.println("connect()");

        // JavaMail calls this back when it authenticates, which happens at send time, so it reads
        // the From and Password fields as they are then; edits made after Connect still take
        // effect on the next send.
        Authenticator xAuth = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                String username = fromField.getText();
                String password = new String(passField.getPassword());

                System.out.println("authenticating..");

                return new PasswordAuthentication(username, password); // отдаем только e-mail и пароль
            }
        };

        // These are the JVM-wide system properties, so every value set here stays for the whole
        // process and carries over into later connect() calls.
        Properties xProps = System.getProperties();
        // Makes JavaMail print its protocol trace to System.out.
        xProps.setProperty("mail.debug", "true");

        // Written only when the box is ticked; unticking it later leaves any value set by an
        // earlier connect() in place, since the property is never cleared.
        if(isSmtpServerUseSSL.isSelected())
			xProps.setProperty("mail.smtp.ssl.enable", "true"); // свойство на использование SMTP SSL
        
		// A flag to enable SMTP authentication.
		xProps.setProperty("mail.smtp.auth", "true");

        // The SMTP server to connect to.
		xProps.setProperty("mail.smtp.host", smtpServerNameField.getText());

		// The port text is stored as typed and is only parsed by JavaMail when it connects.
		xProps.setProperty("mail.smtp.port", smtpServerPortField.getText());
        xProps.setProperty("mail.smtp.starttls.enable", "true");
        // Restricts the TLS handshake to versions 1.2 and 1.3.
        xProps.setProperty("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.3");

		// getInstance makes a new Session on each call rather than sharing a cached default; no
		// network connection is opened here.
		session = Session.getInstance(xProps, xAuth);

    }

    private void disconnect()
    {

    }

    private void sendEMail()
    {
        if (session == null)
            return;

        try
        {
            Message xMessage = new MimeMessage(session);
			// An address string with bad syntax makes InternetAddress throw an AddressException,
			// which is a MessagingException and lands in the first catch below.
			xMessage.setFrom(new InternetAddress(fromField.getText()));
			xMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(toField.getText()));
			xMessage.setSubject("subject"); // Тема письма.

			// now the message body - text and attachment.
            // Первая часть сообщения. // text

            MimeBodyPart xBodyPart = new MimeBodyPart();
			// Sets the part as text/plain with UTF-8 as its charset.
			xBodyPart.setText(textArea.getText(), "UTF-8", "plain");

            // Вторая часть сообщения. // file attachment //

            MimeBodyPart xAttPart = new MimeBodyPart();
			xAttPart.setText("attachment text", "UTF-8", "plain");
            // The file name makes mail clients show this in-memory text as an attachment; its
            // content comes from the string, not from a disk file.
            xAttPart.setFileName("attached file.txt");

            // Третья часть сообщения. // spreadsheet //

            InputStream xIS = new FileInputStream("D:\\m_temp\\tc-example.xls");

            // ByteArrayDataSource reads the whole stream into memory when built and labels the
            // data as an Excel spreadsheet.
            ByteArrayDataSource xBADS = new ByteArrayDataSource(xIS, "application/vnd.ms-excel");

            MimeBodyPart xAttXls = new MimeBodyPart();
            xAttXls.setDataHandler(new DataHandler(xBADS));
            xAttXls.setFileName("attached xls report.xls");

			// Parts appear in the message in the order they are added: body text first, then the
			// two attachments.
			Multipart xMultiPart = new MimeMultipart();
			xMultiPart.addBodyPart(xBodyPart);
            xMultiPart.addBodyPart(xAttPart);
            xMultiPart.addBodyPart(xAttXls);

			xMessage.setContent(xMultiPart);

            System.out.println("try send");
			// The static send opens its own connection from the session's properties,
			// authenticates through the Authenticator above, sends and closes, so Connect never
			// holds a live connection.
			Transport.send(xMessage);
			System.out.println("after send()");
            
		} catch (MessagingException xME) {
			// Every failure only prints a stack trace; the dialog shows nothing.
			// FileNotFoundException must be caught before IOException because it is a subclass of
			// it.
			xME.printStackTrace();
        } catch (FileNotFoundException xFNFE) {
            xFNFE.printStackTrace();
        } catch (IOException xIOE) {
            xIOE.printStackTrace();
        }
    }

    private void sendEMailAuto()
    {
        // Uses only a fixed id and the current time; the dialog's fields and session take no part
        // in this send.
        Date xDateTime = new Date();

        int id = 20;
        EMailSender.sendEMail(id, xDateTime);
    }



}
