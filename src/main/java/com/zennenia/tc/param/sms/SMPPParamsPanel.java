package com.zennenia.tc.param.sms;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.validation.HostValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * SMPP connection settings: login (system id) and password as param1 and param2, the SMSC host
 * and port as param3 and param4, and the sender (source address) as param5.
 */
class SMPPParamsPanel extends SenderParamsPanel {
    private final JTextField loginField = new JTextField();
    private final JPasswordField pwdField = new JPasswordField();
    private final JTextField hostField = new JTextField();
    private final JTextField portField = new JTextField();
    private final JTextField senderField = new JTextField();
    private final HostValueTextFieldValidator hostValidator = new HostValueTextFieldValidator();
    private final PortValueTextFieldValidator portValidator = new PortValueTextFieldValidator();

    /**
     * Rows are stacked by addRow with a null layout, 25 px apart.
     */
    SMPPParamsPanel() {
        setLayout(null);

        DocumentListener xDocumentListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireActions();
            }

            public void removeUpdate(DocumentEvent e) {
                fireActions();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        };

        // Each addRow returns the next row's y, so the five rows sit at y 0, 25, 50, 75 and 100.
        int y = 0;
        y = addRow("SmsParamEditTab.SMPP.Login", loginField, y, xDocumentListener);
        y = addRow("SmsParamEditTab.SMPP.Pwd", pwdField, y, xDocumentListener);
        y = addRow("SmsParamEditTab.SMPP.Host", hostField, y, xDocumentListener);
        y = addRow("SmsParamEditTab.SMPP.Port", portField, y, xDocumentListener);
        // The y of a sixth row is not needed, so this return value is dropped.
        addRow("SmsParamEditTab.SMPP.Sender", senderField, y, xDocumentListener);

        // Only host and port have validators; login, password and sender accept any text.
        hostValidator.bindTo(hostField);
        portValidator.bindTo(portField);
    }

    /**
     * Places a label and its field at height y and returns y + 25 for the next row, e.g. 50
     * becomes 75. Any edit in the field triggers fireActions through the listener.
     */
    private int addRow(String labelId, JTextField field, int y, DocumentListener listener) {
        JLabel label = new JLabel(Common.getStr(labelId));
        label.setBounds(0, y, 200, 20);
        add(label);
        field.setBounds(200, y, 290, 20);
        field.getDocument().addDocumentListener(listener);
        add(field);
        return y + 25;
    }

    /**
     * A sender with null parameters, as built on a type switch, leaves the fields as they are.
     */
    @Override
    public void setSender(SMSSender smsSender) {
        // Only param1 is tested for null; when it is present the other params are written to the
        // fields as given.
        if (smsSender.getParam1() == null) return;
        loginField.setText(smsSender.getParam1());
        pwdField.setText(smsSender.getParam2());
        hostField.setText(smsSender.getParam3());
        portField.setText(smsSender.getParam4());
        senderField.setText(smsSender.getParam5());
    }

    @Override
    public SMSSender getSender() {
        return new SMSSender(SMSSenderType.SMPP, getParam1(), getParam2(), getParam3(), getParam4(), getParam5(), getParam6());
    }

    @Override
    public String getParam1() {
        return loginField.getText().trim();
    }

    @Override
    public String getParam2() {
        // The password is copied into a String so it can be stored as param2, and unlike the other
        // params it is not trimmed.
        return new String(pwdField.getPassword());
    }

    @Override
    public String getParam3() {
        return hostField.getText().trim();
    }

    @Override
    public String getParam4() {
        return portField.getText().trim();
    }

    @Override
    public String getParam5() {
        return senderField.getText().trim();
    }

    @Override
    public boolean isValidate() {
        // If the host fails, the port is not checked; no message is shown here, unlike the GSM
        // panel.
        return hostValidator.validate() && portValidator.validate();
    }
}
