/*
 * Swing panel for editing the settings of a GSM modem SMS sender, which connects either over a
 * serial COM port or over TCP. A combo box picks the connection type and swaps one of two
 * sub-panels into the same spot beneath it. Text and combo edits call fireActions. setSender loads
 * three sender params into the widgets, getParam1 to getParam3 read them back from whichever
 * connection type is selected, and isValidate runs the validators for that type only.
 */
package com.zennenia.tc.param.sms;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.tools.validation.ComPortValueTextFieldValidator;
import com.zennenia.tc.tools.validation.IPValueTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class GSMModemParamsPanel extends SenderParamsPanel {
    private JLabel m_xConTypeLabel;
    private JComboBox<String> m_xConTypeCombo;

    private JPanel m_xComParamsPanel;

    private JLabel m_xComPortLabel;
    private JTextField m_xComPortSelector;
    private ComPortValueTextFieldValidator m_xComPortValidator;
    private JLabel m_xComPortSpeedLabel;
    private JComboBox<String> m_xComPortSpeedSelector;
    private IntValueTextFieldValidator m_xComPortSpeedValidator;

    private JPanel m_xTcpParamsPanel;

    private JLabel m_xIpLabel;
    private JTextField m_xIpField;
    private IPValueTextFieldValidator m_xIpValueValidator;

    private JLabel m_xPortLabel;
    private JTextField m_xPortField;
    private PortValueTextFieldValidator m_xPortValidator;

    public GSMModemParamsPanel() {

        super();
        // With a null layout every child is placed by setBounds, and both sub-panels use the same
        // bounds at y=25, so only one of them may be added at any time.
        setLayout(null);

        final ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireActions();
            }
        };
        // changedUpdate reports attribute changes rather than text changes, so it is left empty
        // and only inserts and removals call fireActions.
        final DocumentListener xDocumentListener = new DocumentListener() {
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

        m_xConTypeLabel = new JLabel(Common.getStr("SmsParamEditTab.Gsm.Con"));
        m_xConTypeLabel.setBounds(0, 0, 200, 20);
        add(m_xConTypeLabel);
        m_xConTypeCombo = new JComboBox<String>();
        m_xConTypeCombo.setBounds(200, 0, 290, 20);
        add(m_xConTypeCombo);
        m_xConTypeCombo.addItem(Common.getStr("SmsParamEditTab.Gsm.Com"));
        m_xConTypeCombo.addItem(Common.getStr("SmsParamEditTab.Gsm.Tcp"));
        m_xConTypeCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Index 0 is COM and index 1 is TCP, matching the order of the addItem calls
                // above.
                updateConParamPanelState(m_xConTypeCombo.getSelectedIndex() == 0);
                fireActions();
            }
        });

        // COM params
        m_xComParamsPanel = new JPanel(); // empty
        // The constructor adds neither sub-panel to this panel; one appears only after setSender
        // or a change in the connection combo calls updateConParamPanelState.
        m_xComParamsPanel.setLayout(null);
        m_xComParamsPanel.setBounds(0, 25, 490, 45);

        m_xComPortLabel = new JLabel(Common.getStr("SmsParamEditTab.Gsm.Com.Port"));
        m_xComParamsPanel.add(m_xComPortLabel);
        m_xComPortLabel.setBounds(0, 0, 200, 20);
        m_xComPortSelector = new JTextField("COM1");
        m_xComParamsPanel.add(m_xComPortSelector);
        m_xComPortSelector.setBounds(200, 0, 290, 20);
        m_xComPortSelector.setEditable(true);
        // This field uses a key listener instead of a document listener, so fireActions runs on
        // keyPressed, before the typed character reaches the field's text.
        m_xComPortSelector.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                fireActions();
            }
        });
        m_xComPortValidator = new ComPortValueTextFieldValidator();
        m_xComPortValidator.bindTo(m_xComPortSelector);

        m_xComPortSpeedLabel = new JLabel(Common.getStr("SmsParamEditTab.Gsm.Com.PortSpeed"));
        m_xComParamsPanel.add(m_xComPortSpeedLabel);
        m_xComPortSpeedLabel.setBounds(0, 25, 200, 20);
        m_xComPortSpeedSelector = new JComboBox<String>();
        m_xComParamsPanel.add(m_xComPortSpeedSelector);
        m_xComPortSpeedSelector.setBounds(200, 25, 290, 20);
        m_xComPortSpeedSelector.setEditable(true);
        m_xComPortSpeedSelector.addItem("9600");
        m_xComPortSpeedSelector.addItem("14400");
        m_xComPortSpeedSelector.addItem("19200");
        m_xComPortSpeedSelector.addItem("38400");
        m_xComPortSpeedSelector.addItem("57600");
        m_xComPortSpeedSelector.addItem("115200");
        m_xComPortSpeedSelector.addItem("128000");
        // Index 0 makes 9600 the default speed.
        m_xComPortSpeedSelector.setSelectedIndex(0);
        m_xComPortSpeedValidator = new IntValueTextFieldValidator();
        // Because the combo is editable, any positive int is accepted, not just the listed rates;
        // for example "250000" passes and "0" fails.
        m_xComPortSpeedValidator.setMin(1);
        m_xComPortSpeedValidator.setMax(Integer.MAX_VALUE);
        // An editable combo has its own text editor, so the validator is bound to that editor
        // component, cast to JTextField.
        m_xComPortSpeedValidator.bindTo((JTextField) m_xComPortSpeedSelector.getEditor().getEditorComponent());
        m_xComPortSpeedSelector.addActionListener(actionListener);


        // TCP params
        m_xTcpParamsPanel = new JPanel(); // empty
        m_xTcpParamsPanel.setLayout(null);
        m_xTcpParamsPanel.setBounds(0, 25, 490, 45);

        m_xIpLabel = new JLabel(Common.getStr("SmsParamEditTab.Gsm.Tcp.Ip"));
        m_xTcpParamsPanel.add(m_xIpLabel);
        m_xIpLabel.setBounds(0, 0, 200, 20);
        m_xIpField = new RestrictedField(100);
        m_xIpField.setComponentPopupMenu(StdTextPopupMenu.get());
        m_xTcpParamsPanel.add(m_xIpField);
        m_xIpField.setBounds(200, 0, 290, 20);
        m_xIpField.getDocument().addDocumentListener(xDocumentListener);
        m_xIpValueValidator = new IPValueTextFieldValidator();
        m_xIpValueValidator.bindTo(m_xIpField);

        m_xPortLabel = new JLabel(Common.getStr("SmsParamEditTab.Gsm.Tcp.Port"));
        m_xTcpParamsPanel.add(m_xPortLabel);
        m_xPortLabel.setBounds(0, 25, 200, 20);
        m_xPortField = new RestrictedField(5);
        m_xPortField.setComponentPopupMenu(StdTextPopupMenu.get());
        m_xTcpParamsPanel.add(m_xPortField);
        m_xPortField.setBounds(200, 25, 290, 20);
        m_xPortField.getDocument().addDocumentListener(xDocumentListener);
        m_xPortValidator = new PortValueTextFieldValidator();
        m_xPortValidator.bindTo(m_xPortField);
    }

    @Override
    public void setSender(SMSSender smsSender) {

        // If any of the first three params is null, the panel falls back to COM and keeps the
        // constructor defaults (COM1, 9600).
        if (smsSender.getParam1() != null && smsSender.getParam2() != null && smsSender.getParam3() != null) {
            // Any first param other than exactly "TCP", such as "COM" or "", takes the COM branch.
            if ("TCP".equals(smsSender.getParam1())) {
                updateConParamPanelState(false);
                m_xConTypeCombo.setSelectedIndex(1);

                m_xIpField.setText(smsSender.getParam2());
                m_xPortField.setText(smsSender.getParam3());
            } else {        // COM
                updateConParamPanelState(true);
                m_xConTypeCombo.setSelectedIndex(0);

                // A port that is blank after trimming becomes "COM1"; otherwise the trimmed value
                // is shown, so " COM4 " gives "COM4".
                m_xComPortSelector.setText("".equals(smsSender.getParam2().trim()) ? "COM1" : smsSender.getParam2().trim());
                // Since the combo is editable, a speed that is not in the list, such as "250000",
                // can still be selected and shown.
                m_xComPortSpeedSelector.setSelectedItem(smsSender.getParam3().trim());
            }
        } else {
            updateConParamPanelState(true);
            m_xConTypeCombo.setSelectedIndex(0);
        }

    }

    @Override
    public SMSSender getSender() {
        // Only params 1 to 3 come from this panel's widgets; params 4 to 6 come from the inherited
        // getters.
        return new SMSSender(SMSSenderType.GSM_MODEM,
                        getParam1(),
                        getParam2(),
                        getParam3(),
                        getParam4(),
                        getParam5(),
                        getParam6());
    }

    /**
     * The other sub-panel is removed before this one is added, so only one ever occupies the
     * shared bounds; repaint then redraws the area.
     */
    private void updateConParamPanelState(boolean isCOMConnection) {
        if (isCOMConnection) {
            remove(m_xTcpParamsPanel);
            add(m_xComParamsPanel);

        } else {
            remove(m_xComParamsPanel);
            add(m_xTcpParamsPanel);
        }
        repaint();
    }

    @Override
    public String getParam1() {
        // Any index other than 1 is reported as "COM".
        return m_xConTypeCombo.getSelectedIndex() == 1 ? "TCP" : "COM";
    }

    @Override
    public String getParam2() {
        // The COM port is trimmed and uppercased, so " com3 " is returned as "COM3"; the IP text
        // is returned exactly as typed.
        return m_xConTypeCombo.getSelectedIndex() == 1 ? m_xIpField.getText() : m_xComPortSelector.getText().trim().toUpperCase();
    }

    @Override
    public String getParam3() {
        // In COM mode the speed is the combo's selected item as a string, for example "19200",
        // which can also be a value typed into the editor.
        return m_xConTypeCombo.getSelectedIndex() == 1 ? m_xPortField.getText() : m_xComPortSpeedSelector.getSelectedItem().toString();
    }

    @Override
    public boolean isValidate() {

        // COM: check port and speed; TCP: check address and port
        if (m_xConTypeCombo.getSelectedIndex() == 0) {
            if (!m_xComPortValidator.validate()) {
                Common.info(this, Common.getStr("SmsParamEditTab.Validate.GSM.Com.Port"));
                return false;
            }
            if (!m_xComPortSpeedValidator.validate()) {
                Common.info(this, Common.getStr("SmsParamEditTab.Validate.GSM.Com.PortSpeed"));
                return false;
            }
        } else {
            if (!m_xIpValueValidator.validate()) {
                Common.info(this, Common.getStr("SmsParamEditTab.Validate.GSM.IP"));
                return false;
            }
            if (!m_xPortValidator.validate()) {
                Common.info(this, Common.getStr("SmsParamEditTab.Validate.Port"));
                return false;
            }
        }
        return true;
    }
}
