/*
 * A Swing panel holding one button, labelled and sized from a monitoring item, whose click is
 * logged under the name of the view that owns the item and then dispatched by the item's button
 * action. The actions are: run an external command, run an evacuation report, send a location
 * reset or an event trigger to the server, or clear the MiscNexusEvacAlarm. setEventItem stores
 * the latest event, which the command, reset and trigger handlers read. Until it is called, those
 * handlers run without event data.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.nexusevac.MiscNexusEvacAlarm;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.personal.PersonalLocationData;
import com.zennenia.tc.reports.nu2.EvacReport;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.StringVarDataSource;
import com.zennenia.tc.tools.StringVarResolver;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;

public class ButtonPanel extends JPanel {
    private MonItem monItem;
    /**
     * Latest event passed to setEventItem. It stays null until then, and each handler that reads
     * it has a separate path for null.
     */
    private EventItem lastEventItem = null;
    private final JButton xButton;

    public ButtonPanel(MonItem monItem) {
        super();
        setLayout(new BorderLayout());

        this.monItem = monItem;

        // The item's getTPFormat text is both the caption and, in onButtonClicked, the second half
        // of the logged button name.
        xButton = new JButton(this.monItem.getTPFormat());
        xButton.setFocusPainted(false);
        xButton.setFont(xButton.getFont().deriveFont((float) this.monItem.getFontSize()));
        add(xButton, BorderLayout.CENTER);
        xButton.addActionListener(e -> onButtonClicked());

        if(this.monItem.getButtonAction()== MonItem.ButtonAction.EVAC_REPORT)
        {
            //personal location data update trigger
            PersonalLocationData.get();
        }

        xButton.setFocusPainted(true);
    }

    private void onButtonClicked() {
        // onTriggerEvent holds the button selected for three seconds after an e-mail trigger, so
        // clicks in that window do nothing at all, not even logging.
        if(xButton.isSelected())
        {
            return;
        }

        String monViewName = null;
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            // Walks item to frame to view through nested IN subqueries. Only the first returned
            // row is used.
            String query = String.format("SELECT NAME FROM MONVIEWS WHERE ID IN (SELECT MONVIEWID FROM MONFRAMES WHERE ID IN (SELECT MONFRAMEID FROM MONITEMS WHERE ID=%d))", monItem.getId());
            ResultSet xSqlRes = xSqlConnection.query(query);

            if (xSqlRes.next()) {
                monViewName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
            }
        } catch (Exception e) {
            Common.logException(e);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
        // A failed or empty lookup still lets the click proceed, and the log shows "???:
        // <caption>".
        if (monViewName == null) {
            monViewName = "???";
        }
        String buttonName = monViewName + ": " + monItem.getTPFormat();

        UserLog.log(Common.getStr("UserLog.monitoringtab.buttonClicked", buttonName));

        // Dispatch reads the action only after this call. An action other than the five handled
        // below makes the click a logged no-op.
        monItem.updateButtonAction();

        if (monItem.getButtonAction() == MonItem.ButtonAction.EXEC_CMD) {
            onDoExecCmd();
        } else if (monItem.getButtonAction() == MonItem.ButtonAction.EVAC_REPORT) {
            onDoEvacReport();
        } else if (monItem.getButtonAction() == MonItem.ButtonAction.RESET_LOCATION) {
            onResetLocation();
        } else if (monItem.getButtonAction() == MonItem.ButtonAction.TRIGGER_EVENT) {
            onTriggerEvent();
        } else if (monItem.getButtonAction() == MonItem.ButtonAction.CUSTOM0) {
            onDoCustom0();
        }
    }

    private void onDoExecCmd() {
        StringVarDataSource ds;
        if (lastEventItem == null) {
            // With no event stored, every template variable resolves to an empty string rather
            // than failing.
            ds = new StringVarDataSource() {
                @Override
                public String getVarValue(String varName) {
                    return "";
                }
            };
        } else {
            ds = new EventItemVarDataSource(lastEventItem);
        }

        try {
            // Each word of the template is resolved on its own, so a value with spaces stays one
            // argument; failures are logged and shown to the user, not rethrown.
            String[] cmd = StringVarResolver.resolveArgs(monItem.getButtonCmd(), ds);
            Runtime.getRuntime().exec(cmd);
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Monitoring.ButtonPanel.ErrorRunningCmd") + "\n" + xE.getMessage());
        }
    }

    private void onDoCustom0() {
        if (MiscNexusEvacAlarm.isEnabled()) {
            // When MiscNexusEvacAlarm is not enabled, this action does nothing beyond the click
            // log.
            MiscNexusEvacAlarm.get().clear();
        }
    }

    private void onDoEvacReport() {
        EvacReport report = new EvacReport();
        report.execute(null);
    }

    private void onResetLocation() {
        if (lastEventItem == null) {
            return;
        }

        // Employee ids below 1 mean the last event has no person, so nothing is sent or logged.
        int empId = lastEventItem.getEmp();
        if (empId < 1) {
            return;
        }

        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_MOVEEMPTOZONE);
            xMessage.putInt(empId);
            // The employee id is followed by -1 as the second integer of the
            // GATE_ASYNC_MOVEEMPTOZONE message.
            xMessage.putInt(-1);
            Server.get().sendAsync(xMessage);
        } catch (Message.EndOfBufferException xE) {
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), "Message.EndOfBufferException");
        }

        UserLog.logEmp(empId, Common.getStr("UserLog.monitoringtab.empLocationReset"));
    }

    private void onTriggerEvent() {
        SqlConnection xSqlConnection = null;
        try {
            ArrayList<Integer> condArr = new ArrayList<Integer>();

            xSqlConnection = SqlPool.alloc();
            // Conditions are matched by the item id written as a decimal string in PARAM1, for
            // example id 42 matches PARAM1 '42'. A button with no such condition sends nothing.
            // The early return still releases the connection in finally.
            ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM EVCOND WHERE TYPE='ON_MONBUTTON' AND PARAM1=?", Common.strToBytes(Integer.toString(monItem.getId())));
            while (xSqlRes.next()) {
                condArr.add(xSqlRes.getInt("ID"));
            }
            xSqlRes.close();
            if (condArr.isEmpty()) {
                return;
            }

            String query = "SELECT TYPE FROM EVACTION WHERE ID IN (SELECT ACTION FROM EVCONDACTION WHERE COND=?)";
            boolean isEmailType = false;
            // Stops at the first EMAIL action found under any condition. Only this flag matters,
            // not which condition carries it.
            for (Integer condId : condArr) {
                xSqlRes = xSqlConnection.query(query, condId);
                while (xSqlRes.next()) {
                    String actionType = xSqlRes.getString("TYPE");
                    if (actionType.equals("EMAIL")) {
                        isEmailType = true;
                        break;
                    }
                }
                if (isEmailType) {
                    break;
                }
            }

            if (isEmailType) {
                xButton.setSelected(true);
                // javax.swing.Timer fires once on the event thread after 3000 ms. It clears the
                // selection, which re-enables clicks through the isSelected check, and moves focus
                // back to this panel.
                Timer timer = new Timer(3000, (ActionEvent e1) -> {
                    xButton.setSelected(false);
                    requestFocus();
                });
                timer.setRepeats(false);
                timer.start();
            }

            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_TRIGGER_EVENT);
            // Message layout: every condition id, then a 0, then a flag that is 1 when event data
            // follows.
            for (Integer condId : condArr) {
                xMessage.putInt(condId);
            }
            xMessage.putInt(0);
            if (lastEventItem == null) {
                xMessage.putInt(0);
                // Without an event, an e-mail trigger carries an extra 0 and the current time,
                // while other triggers get a trailing 1 instead.
                if (isEmailType) {
                    xMessage.putInt(0);
                    xMessage.putDatetime(new Date());
                } else {
                    xMessage.putInt(1);
                }
            } else {
                xMessage.putInt(1);
                xMessage.putDatetime(lastEventItem.getDate());
                xMessage.putInt(lastEventItem.getAp());
                xMessage.putInt(lastEventItem.getEmp());
                xMessage.putInt(lastEventItem.getLine());
                xMessage.putInt(lastEventItem.getDir().getCode());
                // A null alcohol value is sent as an empty string and a null key as 8 zero bytes,
                // so the field sequence stays the same.
                xMessage.putStr(lastEventItem.getAlkoValue() == null ? "" : lastEventItem.getAlkoValue());
                xMessage.putBin(lastEventItem.getKey() == null ? new byte[8] : lastEventItem.getKey());
            }
            Server.get().sendAsync(xMessage);
        } catch (Message.EndOfBufferException e) {
            Common.logException(e);
            Common.fatalError(MainWindow.get(), "Message.EndOfBufferException");
        } catch (Exception e) {
            Common.logException(e);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    /**
     * Whatever the caller passes, including null, replaces the stored event for all later clicks.
     */
    public void setEventItem(EventItem eventItem) {
        lastEventItem = eventItem;
    }
}
