/*
 * Settings tab with an enable checkbox and two port fields, for receiving and for transmitting. It
 * stores them as the MISC_MES_ENABLED, MISC_MES_RX_PORT and MISC_MES_TX_PORT globals. cfgToPanel
 * fills the controls from Globals, and each user edit sets isModified and notifies change
 * listeners. panelToCfg writes the three values back only when something changed and both port
 * validators accept their text, and then sends an async parameter-change message to the server.
 * The isLoading flag keeps the loading of values apart from typing.
 */
package com.zennenia.tc.misc.mes.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class MiscMesEditTab extends ParamEditTab {

    public static String NAME = Common.getStr("MiscMesEditTab.Title");

    private JCheckBox miscMesEnabledCheck;

    private JLabel receivePortLabel;
    private JTextField receivePortField;
    private PortValueTextFieldValidator rxPortValidator;

    private JLabel transmitPortLabel;
    private JTextField transmitPortField;
    private PortValueTextFieldValidator txPortValidator;

    /**
     * Set by user edits; panelToCfg writes nothing while it is false.
     */
    private boolean isModified = false;

    /** True while cfgToPanel fills the fields, so loading is not taken as a user edit. */
    private boolean isLoading = false;

    /**
     * Attached to the documents of both port fields, so each insert or removal in either field
     * calls portEdited.
     */
    private final DocumentListener portEditListener = new Common.DocumentListenerAdapter(e -> portEdited());

    private void portEdited() {
        // The guard is needed because setText in cfgToPanel replaces the document text and so
        // fires document events; without it, loading would mark the tab modified.
        if (!isLoading) {
            isModified = true;
            notifyChangeListeners();
        }
    }

    public MiscMesEditTab() {
        super();

        // Absolute layout: each control gets explicit bounds, and y moves down 25 pixels per row
        // (10, 35, 60).
        setLayout(null);

        int y = 10;

        miscMesEnabledCheck = new JCheckBox(Common.getStr("MiscMesEditTab.Enabled"));
        miscMesEnabledCheck.setBounds(10, y, 300, 20);
        add(miscMesEnabledCheck);
        // A click counts as an edit at once. This control needs no loading guard, because
        // setSelected in cfgToPanel fires no action event.
        miscMesEnabledCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                isModified = true;
                notifyChangeListeners();
            }
        });

        y += 25;

        receivePortLabel = new JLabel(Common.getStr("MiscMesEditTab.RxPort"));
        receivePortLabel.setBounds(20, y, 200, 20);
        add(receivePortLabel);

        receivePortField = new TextFieldWithContextMenu();
        receivePortField.setBounds(220, y, 200, 20);
        add(receivePortField);
        // An action event on a text field fires only when Enter is pressed, so typed text is
        // also tracked through the document listener.
        receivePortField.getDocument().addDocumentListener(portEditListener);
        receivePortField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                isModified = true;
                notifyChangeListeners();
            }
        });

        // Binding here lets validateData later ask the validator whether the field's current text
        // is an acceptable port.
        rxPortValidator = new PortValueTextFieldValidator();
        rxPortValidator.bindTo(receivePortField);

        y += 25;

        transmitPortLabel = new JLabel(Common.getStr("MiscMesEditTab.TxPort"));
        transmitPortLabel.setBounds(20, y, 200, 20);
        add(transmitPortLabel);

        transmitPortField = new TextFieldWithContextMenu();
        transmitPortField.setBounds(220, y, 200, 20);
        add(transmitPortField);
        transmitPortField.getDocument().addDocumentListener(portEditListener);
        transmitPortField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                isModified = true;
                notifyChangeListeners();
            }
        });

        txPortValidator = new PortValueTextFieldValidator();
        txPortValidator.bindTo(transmitPortField);
    }

    @Override
    public void panelToCfg() {
        // If validateData fails, it shows a message, nothing is written and no server message goes
        // out, so the old values stay in Globals. parseInt runs only on text that both validators
        // accepted.
        if (isModified && validateData()) {
            Globals.get().setInt("MISC_MES_ENABLED", miscMesEnabledCheck.isSelected() ? 1 : 0);
            Globals.get().setInt("MISC_MES_RX_PORT", Integer.parseInt(receivePortField.getText()));
            Globals.get().setInt("MISC_MES_TX_PORT", Integer.parseInt(transmitPortField.getText()));
            // The server is told only after all three globals are set. A buffer failure while the
            // message is built is logged, and the saved values remain.
            try {
                //notify server
                Message xMess = new Message();
                xMess.putAsyncHeader(ServerProtocol.GATE_ASYNC_MISCMES_PARAMSCHA);
                Server.get().sendAsync(xMess);
            } catch (Message.EndOfBufferException xEOBE) {
                Common.logException(xEOBE);
                xEOBE.printStackTrace();
            }
        }
    }

    @Override
    public void cfgToPanel() {
        miscMesEnabledCheck.setSelected(Globals.get().getInt("MISC_MES_ENABLED") == 1);
        // Raised only around the two setText calls, whose document events portEdited must ignore.
        isLoading = true;
        receivePortField.setText(String.valueOf(Globals.get().getInt("MISC_MES_RX_PORT")));
        transmitPortField.setText(String.valueOf(Globals.get().getInt("MISC_MES_TX_PORT")));
        isLoading = false;
    }

    @Override
    public boolean validateData() {
        // The && operator stops at the first invalid field, so the transmit validator is not
        // consulted when the receive port fails; one message covers both cases.
        boolean isValid = rxPortValidator.validate() && txPortValidator.validate();
        if (!isValid) {
            Common.info(this, Common.getStr("MiscMesEditTab.PortNumberIncorrect"));
        }
        return isValid;
    }
}
