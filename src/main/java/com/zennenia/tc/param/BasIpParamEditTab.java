/*
 * Settings tab for the BasIP integration that edits a web service host, a web service port and an
 * NTP server URL, all kept in Globals under BASIP_* keys. cfgToPanel fills the fields from
 * Globals. Key presses in the fields set the shared isModified flag. panelToCfg writes the fields
 * back only when that flag is set, then flags every BASIP row in DEVICES through LINKPARAM5 and
 * sends two async requests to the server. The full-sync button asks for confirmation, saves any
 * validated edits the same way, flags LINKPARAM4 instead and also empties BASIP_CARDS.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Параметры BasIP
 */
public class BasIpParamEditTab extends ParamEditTab {

    /**
     * Tab title, read once from the string resources when the class loads.
     */
    public static String NAME = Common.getStr("BasIpParamsEditTab.Title");
    
    /**
     * Set by any non-action key press in the three fields, and checked before the writes to
     * Globals in both the sync button and panelToCfg; the setText calls in cfgToPanel do not set
     * it.
     */
    private boolean isModified = false;
    private JButton bSyncAll;
    private JLabel lWebServiceIp;
    private IpV4TextField tfWebServiceIp;
    private JLabel lWebServicePort;
    private NumberTextField tfWebServicePort;
    private JLabel lNtpServerUri;
    private JTextField tfNtpServerUri;

    /**
     * Accepts an NTP value only when it is non-null and not blank after trimming. It is bound to
     * the NTP field and is also reused by cfgToPanel to screen the stored value.
     */
    private AbstractTextFieldValidator ntpServerUrlValidator;

    BasIpParamEditTab() {
        // Absolute layout with rows 30 px apart, labels at x=10 and 300 px wide, fields at x=315
        // and 100 px wide; starting at y=20, the rows fall at 20, 50 and 80 and the button at 110.
        setLayout(null);
        
        int y = 20;
        lWebServiceIp = new JLabel(Common.getStr("BasIpParamsEditTab.ServiceIp.Text"));
        lWebServiceIp.setBounds(10, y, 300, 20);
        add (lWebServiceIp);
        tfWebServiceIp = new IpV4TextField();
        tfWebServiceIp.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Action keys such as arrows or function keys do not count as edits. Any other key
                // marks the tab modified and tells the change listeners; the port and NTP fields
                // use the same rule.
                if (e.isActionKey()) {
                    return;
                }
                isModified = true;
                notifyChangeListeners();
            }
        });
        tfWebServiceIp.setBounds(315, y, 100, 20);
        add(tfWebServiceIp);
                
        y += 30;
        lWebServicePort = new JLabel(Common.getStr("BasIpParamsEditTab.ServicePort.Text"));
        lWebServicePort.setBounds(10, y, 300, 20);
        add (lWebServicePort);
        tfWebServicePort = NumberTextField.getPortTextField();
        tfWebServicePort.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.isActionKey()) {
                    return;
                }
                isModified = true;
                notifyChangeListeners();
            }
        });
        tfWebServicePort.setBounds(315, y, 100, 20);
        add(tfWebServicePort);
                        
        y += 30;
        lNtpServerUri = new JLabel(Common.getStr("BasIpParamsEditTab.NtpServer.Text"));
        lNtpServerUri.setBounds(10, y, 300, 20);
        add(lNtpServerUri);

        tfNtpServerUri = new TextFieldWithContextMenu();
        tfNtpServerUri.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.isActionKey()) {
                    return;
                }
                isModified = true;
                notifyChangeListeners();
            }
        });
        ntpServerUrlValidator  = new AbstractTextFieldValidator() {
            @Override
            public boolean validate(String value) {
                // Example: null and "   " fail while " x " passes; the value is only checked here,
                // and trimming happens when it is saved.
                if (value == null) {
                    return false;
                }
                if (value.trim().isEmpty()) {
                    return false;
                }
                return true;
            }
        };
        ntpServerUrlValidator.bindTo(tfNtpServerUri);
        tfNtpServerUri.setBounds(315, y, 100, 20);
        add(tfNtpServerUri);

        y += 30;
        bSyncAll = new JButton(Common.getStr("BasIpParamsEditTab.bSyncAll"));
        bSyncAll.setBounds(10, y, 275, 25);
        bSyncAll.addActionListener((e) -> {
            // A refusal at the confirmation leaves Globals, the database and the server untouched.
            if (!Common.askConfirm(BasIpParamEditTab.this, Common.getStr("BasIpParamsEditTab.FullSyncConfirm"))) {
                return;
            }
            //закинем в БД все панельные параметры
            if (isModified) {
                // Pending edits are saved only if they pass validateData. A failed check aborts
                // the whole sync, so no device flags are reset and no requests are sent.
                if (!validateData()) {
                    return;
                }
                Globals.get().setString("BASIP_WEB_SERVICE_HOST", tfWebServiceIp.getText().trim());
                // The port text has already been checked by validateData above.
                Globals.get().setInt("BASIP_WEB_SERVICE_PORT", Integer.valueOf(tfWebServicePort.getText().trim()));
                Globals.get().setString("BASIP_NTP_SERVER_URL", tfNtpServerUri.getText().trim());
            }
            //перевыставим LINKPARAM4 у всех устройств BASIP
            SqlConnection connection = null;
            // Device flags and the card table are changed on one pooled connection. If the update
            // throws, the delete is skipped and the error is logged and shown; the connection is
            // still handed back in the finally block.
            try {
                connection = SqlPool.alloc();
                connection.update("UPDATE DEVICES SET LINKPARAM4=1 WHERE LINKTYPE='BASIP'");
                //так же очистим таблицу карт
                connection.update("DELETE FROM BASIP_CARDS");
            } catch (Exception xE) {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            } finally {
                SqlPool.release(connection);
            }
            //отправим запросы серверу
            sendBasIpAsyncToServer();
            notifyChangeListeners();
        });
        add(bSyncAll);
    }
    
    /**
     * Отправить серверу асинхронные запросы на обновление.
     */
    private void sendBasIpAsyncToServer() {
        // Sends two separate async messages, the globals check first and the BasIP notification
        // second, each carrying only its header. If building the first one throws, the second is
        // not sent either, and the error is only logged.
        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKGLOBALS);
            Server.get().sendAsync(xMessage);
            xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_BASIP_NOTIFY);
            Server.get().sendAsync(xMessage);
        } catch (Message.EndOfBufferException ex) {
            Common.logException(ex);
        }
    }
    
    @Override
    public boolean validateData() {
        // Checks run in this order and stop at the first failure. The local-address and NTP checks
        // show a message, while a non-integer port only moves focus to the port field.
        if (tfWebServiceIp.isLocalhost()) {
            Common.info(MainWindow.get(), Common.getStr("BasIpParamsEditTab.ServiceIpCannotBeLocal"));
            return false;
        }
        if (!ntpServerUrlValidator.validate()) {
            Common.info(MainWindow.get(), Common.getStr("BasIpParamsEditTab.FixNtpServerBeforeApply"));
            return false;
        }
        if (!Common.isInt(tfWebServicePort.getText().trim())) {
            tfWebServicePort.requestFocusInWindow();
            return false;
        }
        return true;
    }

    @Override
    public void cfgToPanel() {
        tfWebServiceIp.setText(Globals.get().getString("BASIP_WEB_SERVICE_HOST"));
        // The stored int port is shown as its decimal text.
        tfWebServicePort.setText(String.valueOf(Globals.get().getInt("BASIP_WEB_SERVICE_PORT")));
        String ntpServerUrl = Globals.get().getString("BASIP_NTP_SERVER_URL");
        // A stored NTP value that is null or blank is shown as an empty field.
        if (ntpServerUrlValidator.validate(ntpServerUrl)) {
            tfNtpServerUri.setText(ntpServerUrl);
        } else {
            tfNtpServerUri.setText("");
        }
    }

    @Override
    public void panelToCfg() {
        if (!isModified) return;
        Globals.get().setString("BASIP_WEB_SERVICE_HOST", tfWebServiceIp.getText().trim());
        // Relies on validateData having passed beforehand, since Integer.valueOf throws
        // NumberFormatException on non-numeric port text.
        Globals.get().setInt("BASIP_WEB_SERVICE_PORT", Integer.valueOf(tfWebServicePort.getText().trim()));
        Globals.get().setString("BASIP_NTP_SERVER_URL", tfNtpServerUri.getText().trim());
        //перевыставим LINKPARAM5 у всех устройств BASIP
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            // Unlike the full sync, saving flags LINKPARAM5 and leaves BASIP_CARDS as it is.
            connection.update("UPDATE DEVICES SET LINKPARAM5=1 WHERE LINKTYPE='BASIP'");
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(connection);
        }
        //отправим запросы серверу
        sendBasIpAsyncToServer();
        
        // The user log entry is written even when the database update failed.
        UserLog.log(Common.getStr("UserLog.BasIp.BasIpParamEditTab.ParamsChanged"));
    }
    
}
