/*
 * Provides the settings tab for outgoing e-mail: it lays out fields for the SMTP host, port,
 * sender address, login, password and an SSL check box, and copies them to and from the shared
 * Globals settings store. cfgToPanel fills the fields from Globals, and panelToCfg writes them
 * back. Every user edit goes through fireChanges, which raises a sticky modified flag and notifies
 * the parent's change listener. validateTab checks the port and sender before anything is stored.
 * The test button runs validation, stores the values, then opens a dialog to send a test message.
 */
package com.zennenia.tc.param.email;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.tools.validation.EMailsValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EmailParamEditTab extends ParamEditTab {
    /**
     * Localized tab caption, read once when the class loads.
     */
    public static String NAME = Common.getStr("EmailParamEditTab.Title");
    
    /**
     * Set by any edit and never cleared in this class, so isModified stays true once the user has
     * touched a field.
     */
    private boolean m_bEmailParamsAreChanged = false;
    
    private JTextField m_xSmtpServerNameField;
    private JTextField m_xSmtpServerPortField;
    private PortValueTextFieldValidator m_xPortValidator;
    private JCheckBox m_xUseSsl;

    private JTextField m_xSenderField;
    private EMailsValidator m_xSenderValidator;

    private JPasswordField m_xPasswordField;
    private JTextField m_xUserNameField;
    
    private JButton m_xTestButton;
    
    public EmailParamEditTab() {
        initComponents();
    }
    
    private void initComponents() {
        setLayout(null);
        
        // One listener shared by the check box, and another shared by all five text fields, so
        // every control funnels into fireChanges.
        ActionListener xActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireChanges();
            }
        };
        
        DocumentListener xDocumentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                fireChanges();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                fireChanges();
            }

            // Attribute changes are not counted as edits; only inserted or removed text marks the
            // tab as changed.
            @Override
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
        
        // The validator is only bound here; validateTab decides when its result matters.
        m_xPortValidator = new PortValueTextFieldValidator();
        m_xPortValidator.bindTo(m_xSmtpServerPortField);
        
        JLabel xSenderLabel = new JLabel(Common.getStr("EmailParamEditTab.Sender"));
        xSenderLabel.setBounds(10, 55, 200, 20);
        add(xSenderLabel);
        m_xSenderField = new JTextField();
        m_xSenderField.setBounds(210, 55, 330, 20);
        add(m_xSenderField);
        m_xSenderField.getDocument().addDocumentListener(xDocumentListener);
        
        // Validates the sender field as an e-mail address; the false argument is passed through to
        // the validator's constructor unchanged.
        m_xSenderValidator = new EMailsValidator(false);
        m_xSenderValidator.bindTo(m_xSenderField);
        
        JLabel xUserNameLabel = new JLabel(Common.getStr("EmailParamEditTab.UserName"));
        xUserNameLabel.setBounds(10, 80, 200, 20);
        add(xUserNameLabel);
        m_xUserNameField = new JTextField();
        m_xUserNameField.setBounds(210, 80, 330, 20);
        add(m_xUserNameField);
        m_xUserNameField.getDocument().addDocumentListener(xDocumentListener);
        
        JLabel xPasswordLabel = new JLabel(Common.getStr("EmailParamEditTab.Password"));
        xPasswordLabel.setBounds(10, 105, 200, 20);
        add(xPasswordLabel);
        m_xPasswordField = new JPasswordField();
        m_xPasswordField.setBounds(210, 105, 330, 20);
        add(m_xPasswordField);
        m_xPasswordField.getDocument().addDocumentListener(xDocumentListener);

        m_xUseSsl = new JCheckBox(Common.getStr("EmailParamEditTab.SmtpServer.UseSsl"));
        m_xUseSsl.setBounds(5, 130, 230, 20);
        add(m_xUseSsl);
        m_xUseSsl.addActionListener(xActionListener);
        
        m_xTestButton = new JButton(Common.getStr("EMailSender.Test.Button"));
        m_xTestButton.setBounds(70, 165, 400, 30);
        add(m_xTestButton);
        
        m_xTestButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Invalid input stops here, and validateTab has already shown the message, so
                // nothing is stored and no dialog opens.
                if(!validateTab()) {
                    return;
                }
                
                // The values on screen are written into Globals before the dialog opens, so the
                // stored settings match what the user sees.
                panelToCfg();
                
                // The nearest enclosing Window is cast to JDialog, so the tab must sit inside a
                // JDialog or the cast throws ClassCastException.
                JDialog xOwner = (JDialog) SwingUtilities.getAncestorOfClass(
                        Window.class, m_xTestButton);
                        
                EmailsRequestDialog xDlg = new EmailsRequestDialog(xOwner, 
                        Common.getStr("EMailSender.Test.DialogTitle"));
                xDlg.execute();
            }
        });
    }
    
    private void fireChanges() {
        m_bEmailParamsAreChanged = true;
        notifyChangeListener();
    }

    @Override
    public void cfgToPanel() {
        m_xSmtpServerNameField.setText(Globals.get().getString("EMAIL_SMTP_HOST"));
        m_xSmtpServerPortField.setText(Integer.toString(Globals.get().getInt("EMAIL_SMTP_PORT")));
        // Only a stored value of exactly 1 ticks the box; 0 or any other number leaves it clear.
        m_xUseSsl.setSelected(Globals.get().getInt("EMAIL_SMTP_SSL") == 1);
        m_xSenderField.setText(Globals.get().getString("EMAIL_SENDER")); 
        m_xUserNameField.setText(Globals.get().getString("EMAIL_SMTP_LOGIN")); 
        m_xPasswordField.setText(Globals.get().getString("EMAIL_SMTP_PASSWORD"));
    }

    @Override
    public void panelToCfg() {
        Globals.get().setString("EMAIL_SMTP_HOST", m_xSmtpServerNameField.getText());
        // An empty or blank port is stored as 0; " 25 " is trimmed and stored as 25. Non-numeric
        // text makes Integer.parseInt throw NumberFormatException, which is why the test button
        // runs validateTab first.
        Globals.get().setInt("EMAIL_SMTP_PORT", !m_xSmtpServerPortField.getText().trim().isEmpty() ? Integer.parseInt(m_xSmtpServerPortField.getText().trim()) : 0);
        // SSL is stored as 1 or 0, which is the form cfgToPanel reads back.
        Globals.get().setInt("EMAIL_SMTP_SSL", m_xUseSsl.isSelected() ? 1 : 0);

        Globals.get().setString("EMAIL_SENDER", m_xSenderField.getText());

        Globals.get().setString("EMAIL_SMTP_LOGIN", m_xUserNameField.getText());
        // getPassword returns a char array, which is turned into a String so it can be stored.
        Globals.get().setString("EMAIL_SMTP_PASSWORD", new String(m_xPasswordField.getPassword()));
    }

    @Override
    public boolean validateTab() {
        // An empty port or a literal "0" (after trimming) skips the validator, because panelToCfg
        // stores both as 0. Any other text, such as "abc", must pass the port validator.
        if(!this.m_xSmtpServerPortField.getText().trim().isEmpty() &&
           !this.m_xSmtpServerPortField.getText().trim().equals("0") && !this.m_xPortValidator.validate()) {
            Common.info(this, Common.getStr("EmailParamEditTab.SmtpServer.WrongPort"));
            return false;
        }
        // An empty sender is allowed; non-empty text must pass the e-mail validator. The port is
        // checked first, so only one message appears at a time.
        if(!this.m_xSenderField.getText().trim().isEmpty() && !this.m_xSenderValidator.validate()) {
            Common.info(this, Common.getStr("EmailParamEditTab.SmtpServer.WrongEMail"));
            return false;
        }
        return true;
    }

    @Override
    public boolean isModified() {
        return this.m_bEmailParamsAreChanged;
    }
}
