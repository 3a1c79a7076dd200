/*
 * A settings tab that loads the SMS sender and the length-limit flag from Globals into an
 * SMSSenderEditor and a checkbox, and writes them back on save. Every edit in either control is
 * passed on as a change notification to the tab's listeners. Saving stores the type name and six
 * parameters, then sends an asynchronous notice to the server. A failure to send is logged and
 * does not undo the values already stored.
 */
package com.zennenia.tc.param.sms;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.ParamEditTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import javax.swing.JCheckBox;

public class SmsParamEditTab extends ParamEditTab {

    public static String NAME = Common.getStr("SmsParamEditTab.Title");

    private final SMSSenderEditor smsSenderEditor;
    private final JCheckBox smsLimitLenCheck;

    public SmsParamEditTab() {
        setLayout(null);
        smsLimitLenCheck = new JCheckBox(Common.getStr("SmsParamEditTab.SmsLimitLen"));
        smsLimitLenCheck.setBounds(10, 10, 490, 20);
        add(smsLimitLenCheck);
        smsLimitLenCheck.addActionListener(e -> notifyChangeListeners());

        smsSenderEditor = new SMSSenderEditor();
        smsSenderEditor.setLocation(10, 40);
        // Both kinds of listener map to the same notification: field edits arrive as actions, and
        // type switches arrive as changes.
        smsSenderEditor.addActionListener(e -> notifyChangeListeners());
        smsSenderEditor.addChangeListener(e -> notifyChangeListeners());

        add(smsSenderEditor);
    }

    @Override
    public void cfgToPanel() {
        String type = Globals.get().getString("SMS_SENDER");
        String param1 = Globals.get().getString("SMS_CON_PARAM1");
        String param2 = Globals.get().getString("SMS_CON_PARAM2");
        String param3 = Globals.get().getString("SMS_CON_PARAM3");
        String param4 = Globals.get().getString("SMS_CON_PARAM4");
        String param5 = Globals.get().getString("SMS_CON_PARAM5");
        String param6 = Globals.get().getString("SMS_CON_PARAM6");
        // valueOfStr reads the text that panelToCfg writes with the enum's name().
        SMSSender smsSender = new SMSSender(SMSSenderType.valueOfStr(type), param1, param2, param3, param4, param5, param6);
        smsSenderEditor.setSender(smsSender);
        // Any stored value other than 1 leaves the box clear. panelToCfg writes only 1 or 0.
        smsLimitLenCheck.setSelected(Globals.get().getInt("SMS_LIMIT_LEN") == 1);
    }

    @Override
    public void panelToCfg() {
        SMSSender sender = smsSenderEditor.getSender();
        Globals.get().setString("SMS_SENDER", sender.getSenderType().name());
        Globals.get().setString("SMS_CON_PARAM1", sender.getParam1());
        Globals.get().setString("SMS_CON_PARAM2", sender.getParam2());
        Globals.get().setString("SMS_CON_PARAM3", sender.getParam3());
        Globals.get().setString("SMS_CON_PARAM4", sender.getParam4());
        Globals.get().setString("SMS_CON_PARAM5", sender.getParam5());
        Globals.get().setString("SMS_CON_PARAM6", sender.getParam6());
        Globals.get().setInt("SMS_LIMIT_LEN", smsLimitLenCheck.isSelected() ? 1 : 0);

        try {
            Message message = new Message();
            // notify the server that the SMS settings have changed
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_SMSCHANGENOTIFY);
            Server.get().sendAsync(message);
        } catch (Exception x) {
            Common.logException(x);
            System.out.println("SMSCHANGENOTIFY send message error: " + x.getMessage());
        }
    }

    @Override
    public boolean validateData() {
        // Only the sender editor is checked, since the checkbox has no invalid state.
        return smsSenderEditor.validateEditor();
    }
}
