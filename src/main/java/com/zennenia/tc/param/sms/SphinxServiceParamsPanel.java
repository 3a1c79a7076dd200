/*
 * The parameter panel for SPHINX_SERVICE. A RestrictedField for the login and a password field map
 * to parameters one and two, and parameters three to six stay the base class's empty strings.
 * Typing in or deleting from either field notifies the panel's Notifier listeners.
 */
package com.zennenia.tc.param.sms;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SphinxServiceParamsPanel extends SenderParamsPanel {

    JTextField loginField;
    JPasswordField pwdField;

    public SphinxServiceParamsPanel() {
        setLayout(null);

        DocumentListener xDocumentListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                notifyNotifierListeners();
            }

            public void removeUpdate(DocumentEvent e) {
                notifyNotifierListeners();
            }

            // Attribute changes are ignored, so only inserts and removals count as edits.
            public void changedUpdate(DocumentEvent e) {
            }
        };

        JLabel loginLabel = new JLabel(Common.getStr("SmsParamEditTab.SMPP.Login"));
        loginLabel.setBounds(0,0,150,20);
        add(loginLabel);

        loginField = new RestrictedField(100);
        loginField.setBounds(200,0,290,20);
        loginField.getDocument().addDocumentListener(xDocumentListener);
        add(loginField);

        JLabel pwdLabel = new JLabel(Common.getStr("SmsParamEditTab.SMPP.Pwd"));
        pwdLabel.setBounds(0,25,200,20);
        add(pwdLabel);

        pwdField = new JPasswordField();
        pwdField.setBounds(200,25,290,20);
        pwdField.getDocument().addDocumentListener(xDocumentListener);
        add(pwdField);
    }

    @Override
    public void setSender(SMSSender smsSender) {
        // If either parameter is null, both fields keep their current text. This is the case for
        // the blank sender built when the type combo changes.
        if (smsSender.getParam1() == null || smsSender.getParam2() == null ) return;
        loginField.setText(smsSender.getParam1());
        pwdField.setText(smsSender.getParam2());
    }

    @Override
    public SMSSender getSender() {
        return new SMSSender(SMSSenderType.SPHINX_SERVICE, getParam1(), getParam2(), getParam3(), getParam4(), getParam5(), getParam6());
    }

    @Override
    public String getParam1() {
        return loginField.getText();
    }

    @Override
    public String getParam2() {
        // getPassword returns a char array, which is turned into a String here so it can be stored
        // like the other parameters.
        return new String(pwdField.getPassword());
    }

    @Override
    public boolean isValidate() {
        // There are no checks, so the editor always accepts this panel, even with empty fields.
        return true;
    }
}
