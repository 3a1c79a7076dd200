/*
 * Settings tab for the electronic diary integration: a checkbox switches it on, and three text
 * fields hold a school ID, a login and a password stored in Globals under DNEVNIKRU_* keys.
 * cfgToPanel loads the checkbox and the fields. Document and checkbox listeners set isModified and
 * notify change listeners. panelToCfg writes back only when that flag is set, then sends the
 * server an async request to recheck globals. When the feature goes from disabled to enabled, the
 * current highest ID of the LOGS table is stored in DNEVNIKRU_LOG_LASTID.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Панель настроек электронного дневника
 */
public class DnevnikEditTab extends ParamEditTab {
    
    public static String NAME = Common.getStr("DnevnikEditTab.Title"); 
    
    private JCheckBox activateCheck;
    private JLabel schoolIdLabel;
    private JTextField schoolIdField;
    private JLabel loginLabel;
    private JTextField loginField;
    private JLabel passwordLabel;
    private JTextField passwordField;
    
    private boolean isModified = false;
    
    public DnevnikEditTab() {
        // One listener instance is shared by all three fields. Insertions and removals count as
        // edits, while attribute-only changes do nothing.
        DocumentListener xDocListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChangeListeners();
                isModified = true;
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChangeListeners();
                isModified = true;
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        };
        setLayout(null);
        
        // Absolute layout: the checkbox sits at y=10, then rows at 45, 70 and 95, with labels 100
        // px wide at x=10 and fields 300 px wide at x=110.
        int y = 10;
        activateCheck = new JCheckBox(Common.getStr("DnevnikEditTab.EnableTitle")); 
        activateCheck.setBounds(10, y, 330, 20);
        add(activateCheck);
        activateCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Toggling the checkbox shows or hides the three rows at once and counts as an
                // edit.
                updateControlsState();
                notifyChangeListeners();
                isModified = true;
            }
        });
        
        y += 35;
        schoolIdLabel = new JLabel(Common.getStr("DnevnikEditTab.SchoolId"));
        schoolIdLabel.setBounds(10, y, 100, 20);
        add(schoolIdLabel);
        schoolIdField = new TextFieldWithContextMenu();
        schoolIdField.setBounds(110, y, 300, 20);
        add(schoolIdField);
        schoolIdField.getDocument().addDocumentListener(xDocListener);
        
        y += 25;
        loginLabel = new JLabel(Common.getStr("DnevnikEditTab.Login"));
        loginLabel.setBounds(10, y, 100, 20);
        add(loginLabel);
        loginField = new TextFieldWithContextMenu();
        loginField.setBounds(110, y, 300, 20);
        add(loginField);
        loginField.getDocument().addDocumentListener(xDocListener);
        
        y += 25;
        passwordLabel = new JLabel(Common.getStr("DnevnikEditTab.Password"));
        passwordLabel.setBounds(10, y, 100, 20);
        add(passwordLabel);
        passwordField = new TextFieldWithContextMenu();
        passwordField.setBounds(110, y, 300, 20);
        add(passwordField);
        passwordField.getDocument().addDocumentListener(xDocListener);
    }
    
    @Override
    public void panelToCfg() {
        if (isModified) {
            // The flag is cleared before saving, so a second call without new edits writes and
            // sends nothing.
            isModified = false;
            // Credentials are written only while the box is checked. Unchecking keeps the stored
            // credentials and only sets DNEVNIKRU_ENABLED to 0.
            if (activateCheck.isSelected()) {
                Globals.get().setString("DNEVNIKRU_SCHOOLID", schoolIdField.getText());
                Globals.get().setString("DNEVNIKRU_LOGIN", loginField.getText());
                Globals.get().setString("DNEVNIKRU_PASSWORD", passwordField.getText());
                // Reads the previously stored flag, so it must stay ahead of the DNEVNIKRU_ENABLED
                // write below. The last log ID is therefore recorded only on a switch from
                // disabled to enabled, not on every save while already enabled.
                if (Globals.get().getInt("DNEVNIKRU_ENABLED") != 1) {
                    Globals.get().setInt("DNEVNIKRU_LOG_LASTID", getLastLogId());
                }
            }
            Globals.get().setInt("DNEVNIKRU_ENABLED", activateCheck.isSelected() ? 1 : 0);
            //уведомим сервер об изменении настроек
            try {
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECKGLOBALS);
                Server.get().sendAsync(xMessage);
            } catch (Exception x) {
                Common.logException(x);
            }
        }
    }
    
    @Override
    public void cfgToPanel() {
        // Only a stored 1 counts as enabled; 0 or any other value leaves the box unchecked.
        activateCheck.setSelected(Globals.get().getInt("DNEVNIKRU_ENABLED") == 1);
        updateControlsState();
        // The fields are loaded even with the feature disabled; updateControlsState hides them.
        schoolIdField.setText(Globals.get().getString("DNEVNIKRU_SCHOOLID"));
        loginField.setText(Globals.get().getString("DNEVNIKRU_LOGIN"));
        passwordField.setText(Globals.get().getString("DNEVNIKRU_PASSWORD"));
    }
    
    @Override
    public boolean validateData() {
        if (!activateCheck.isSelected()) return true;
        return true;
    }

    private void updateControlsState() {
        // All six components follow the checkbox, so they are visible only while the feature is
        // enabled.
        schoolIdLabel.setVisible(activateCheck.isSelected());
        schoolIdField.setVisible(activateCheck.isSelected());
        loginLabel.setVisible(activateCheck.isSelected());
        loginField.setVisible(activateCheck.isSelected());
        passwordLabel.setVisible(activateCheck.isSelected());
        passwordField.setVisible(activateCheck.isSelected());
    }
    
    private int getLastLogId() {
        // Reads the highest log ID over a connection made by the factory rather than taken from
        // the pool, closing it in finally. The result is 0 when the query fails, and also for an
        // empty table, since MAX over no rows yields one NULL row and getInt returns 0 for SQL
        // NULL.
        int iLastId = 0;
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlConnectionFactory.createSqlConnection("TC-DB-LOG");
            ResultSet xSqlRes = xSqlConnection.query("SELECT MAX(ID) AS R FROM LOGS");
            if (xSqlRes.next()) {
                iLastId = xSqlRes.getInt("R");
            }
        } catch (SQLException xSQLE) {
            Common.logException(xSQLE);
        } finally {
            if (xSqlConnection != null) {
                xSqlConnection.close();
                xSqlConnection = null;
            }
        }
        return iLastId;
    }
    
}
