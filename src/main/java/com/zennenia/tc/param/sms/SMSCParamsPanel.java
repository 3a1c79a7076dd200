/*
 * Swing panel for editing an SMSC-type sender's login, password, SMS sender name and Viber sender
 * name. Components are placed by absolute coordinates, one row per parameter. Each text field's
 * document calls fireActions on every edit. setSender loads parameters 1–4 into the fields, and
 * getSender builds a new SMSSender from the trimmed field values.
 */
package com.zennenia.tc.param.sms;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.HelpButton;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class SMSCParamsPanel extends SenderParamsPanel {


    private JLabel          loginLabel;
    private JTextField      loginField;
    private HelpButton      loginHelpButton;
    
    private JLabel          passLabel;
    private JPasswordField  passField;
    
    private JLabel          smsSenderLabel;
    private JTextField      smsSenderField;
    private HelpButton      smsSenderHelpButton;
    
    private JLabel          viberSenderLabel;
    private JTextField      viberSenderField;
    private HelpButton      viberSenderHelpButton;

    
    
    
    public SMSCParamsPanel() {
        // Insert and remove both call fireActions, so any typing or deletion notifies listeners.
        // changedUpdate reports only attribute changes, which plain text fields do not produce, so
        // it stays empty.
        DocumentListener xDocumentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                fireActions();
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                fireActions();
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        };

        int y;

        // With a null layout each setBounds call fixes the component. The label sits at x 0 (width
        // 200), the field at x 200 (width 290) and the help button at x 490 (width 20), for 510
        // pixels in total.
        setLayout(null);
        
        y = 0;
        
        
        loginLabel = new JLabel(Common.getStr("SmsParamEditTab.SMSC.Login"));
        loginLabel.setBounds(0, y, 200, 20);
        add(loginLabel);
        loginField = new JTextField();
        loginField.setBounds(200, y, 290, 20);
        loginField.getDocument().addDocumentListener(xDocumentListener);
        add(loginField);
        loginHelpButton = new HelpButton(Common.getStr("SmsParamEditTab.SMSC.Login.Help"));
        loginHelpButton.setBounds(490, y, 20, 20);
        add(loginHelpButton);
        // A 20-pixel row plus a 25-pixel step leaves a 5-pixel gap, putting the rows at y 0, 25,
        // 50 and 75.
        y += 25;
        
        passLabel = new JLabel(Common.getStr("SmsParamEditTab.SMSC.Pass"));
        passLabel.setBounds(0, y, 200, 20);
        add(passLabel);
        // The password row has no help button, so x 490 on row y 25 stays empty.
        passField = new JPasswordField();
        passField.setBounds(200, y, 290, 20);
        passField.getDocument().addDocumentListener(xDocumentListener);
        add(passField);
        y += 25;
        
        smsSenderLabel = new JLabel(Common.getStr("SmsParamEditTab.SMSC.SmsSender"));
        smsSenderLabel.setBounds(0, y, 200, 20);
        add(smsSenderLabel);
        smsSenderField = new JTextField();
        smsSenderField.setBounds(200, y, 290, 20);
        smsSenderField.getDocument().addDocumentListener(xDocumentListener);
        add(smsSenderField);
        smsSenderHelpButton = new HelpButton(Common.getStr("SmsParamEditTab.SMSC.SmsSender.Help"));
        smsSenderHelpButton.setBounds(490, y, 20, 20);
        add(smsSenderHelpButton);
        y += 25;
        
        viberSenderLabel = new JLabel(Common.getStr("SmsParamEditTab.SMSC.ViberSender"));
        viberSenderLabel.setBounds(0, y, 200, 20);
        add(viberSenderLabel);
        viberSenderField = new JTextField();
        viberSenderField.setBounds(200, y, 290, 20);
        viberSenderField.getDocument().addDocumentListener(xDocumentListener);
        add(viberSenderField);
        viberSenderHelpButton = new HelpButton(Common.getStr("SmsParamEditTab.SMSC.ViberSender.Help"));
        viberSenderHelpButton.setBounds(490, y, 20, 20);
        add(viberSenderHelpButton);
        y += 25;


    }
    
    
    
  
    @Override
    public void setSender(SMSSender smsSender) {
        // setText changes each document, which triggers the shared listener, so fireActions also
        // runs while a sender is loaded.
        loginField.setText(smsSender.getParam1());
        passField.setText(smsSender.getParam2());
        smsSenderField.setText(smsSender.getParam3());
        viberSenderField.setText(smsSender.getParam4());
    }

    @Override
    public SMSSender getSender() {
        // Parameters 5 and 6 come from the inherited getters, because this panel has no fields for
        // them.
        return new SMSSender(SMSSenderType.SMSC, getParam1(), getParam2(), getParam3(), getParam4(), getParam5(), getParam6());
    }

    
    @Override
    public String getParam1() {
        // Trimming means a login typed as "  abc " is returned as "abc".
        return loginField.getText().trim();
    }

    @Override
    public String getParam2() {
        // getPassword returns a char array, which is turned into a String and trimmed, so leading
        // and trailing spaces in the password are dropped.
        return (new String(passField.getPassword())).trim();
    }

    @Override
    public String getParam3() {
        return smsSenderField.getText().trim();
    }
    
    @Override
    public String getParam4() {
        return viberSenderField.getText().trim();
    }

    @Override
    public boolean isValidate() {
        // No field is checked, so empty values are accepted.
        return true;
    }
    
}
