/*
 * Edits an Ewclid CCTV server's host, login and password through two combo boxes and a password
 * field, positioned by hand on a null layout. cfgToPanel rebuilds both combo lists on each call.
 * Hosts come from ServerListDataHolder, and logins come from a UsersList refreshed from the
 * database. It then selects the server's own values, or the Ewclid defaults when the server is of
 * another type. panelToCfg copies the current selections and password back into the server, and
 * validateTab accepts any input.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.login.ServerListDataHolder;
import com.zennenia.tc.users.UsersList;

import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

public class CCTVEwclidEditor extends CCTVServerParamsEditor {
    JLabel serverHostLabel;
    JComboBox<String> serverHostSelector;
    JLabel serverLoginLabel;
    JComboBox<String> serverLoginSelector;
    JLabel serverPasswordLabel;
    JPasswordField serverPasswordField;

    JLabel settingsActLabel;

    public CCTVEwclidEditor(CCTVServer server) {
        super(server);
        setLayout(null);
        int y = 5;
        serverHostLabel = new JLabel(Common.getStr("CCTVServerEditor.SphinxIpAddress"));
        add(serverHostLabel);
        serverHostLabel.setBounds(5, y, 200, 20);
        serverHostSelector = new JComboBox<>();
        add(serverHostSelector);
        serverHostSelector.setBounds(205, y, 160, 20);
        // The host combo is not editable, so a host can only be picked from the loaded server
        // list.
        serverHostSelector.setEditable(false);
        serverHostSelector.addActionListener(comboBoxListener);

        y+=25;
        serverLoginLabel = new JLabel(Common.getStr("CCTVServerEditor.login"));
        add(serverLoginLabel);
        serverLoginLabel.setBounds(5, y, 200, 20);
        serverLoginSelector = new JComboBox<>();
        add(serverLoginSelector);
        serverLoginSelector.setBounds(205, y, 160, 20);
        // The login combo is editable, so a login that is not in the user list can still be typed
        // or selected.
        serverLoginSelector.setEditable(true);
        serverLoginSelector.addActionListener(comboBoxListener);

        y+=25;
        serverPasswordLabel = new JLabel(Common.getStr("CCTVServerEditor.passwd"));
        add(serverPasswordLabel);
        serverPasswordLabel.setBounds(5, y, 200, 20);
        serverPasswordField = new JPasswordField();
        add(serverPasswordField);
        serverPasswordField.setBounds(205, y, 160, 20);
        serverPasswordField.setEditable(true);
        serverPasswordField.getDocument().addDocumentListener(textFieldListener);

        y+=25;
        settingsActLabel = new JLabel(Common.getStr("CCTVServerEditor.SettingsAct.onlyThis"));
        add(settingsActLabel);
        settingsActLabel.setBounds(5, y, 400, 20);

        y+=25;
        // Four rows give a height of 5+4*25 = 105 px.
        setSize(365, y);
    }

    @Override
    public boolean validateTab() {
        // No checks are made, so panelToCfg always runs on whatever is selected.
        return true;
    }

    @Override
    public void cfgToPanel() {
        // Clearing first keeps repeated cfgToPanel calls from piling up duplicate hosts and
        // logins.
        serverHostSelector.removeAllItems();
        final ServerListDataHolder xServerListDataHolder = new ServerListDataHolder();
        for (int i = 0; i < xServerListDataHolder.getCount(); i++) {
            final String host = xServerListDataHolder.getItem(i).getHost();
            serverHostSelector.addItem(host);
        }

        serverLoginSelector.removeAllItems();
        final UsersList usersList = new UsersList();
        // The list is refreshed from the database on every call, so newly added users appear each
        // time the panel is loaded.
        usersList.updateFromDb();
        final Vector<UsersList.Item> users = usersList.getData();
        for (UsersList.Item user : users)  {
            serverLoginSelector.addItem(user.login);
        }

        final CCTVServer settings;
        if (server.getServerType() == CCTVServer.CCTVServerType.EWCLID) {
            settings = server;
        } else {
            settings = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.EWCLID);
        }


        // On a non-editable JComboBox, setSelectedItem ignores a value that is not in the list. A
        // stored host that is missing from the server list therefore leaves the previous selection
        // in place.
        serverHostSelector.setSelectedItem(settings.getIP());
        serverLoginSelector.setSelectedItem(settings.getLogin());
        serverPasswordField.setText(settings.getPasswd());
    }

    @Override
    public void panelToCfg() {
        // getSelectedItem returns null when the combo is empty, and the cast passes that null on
        // to the setter.
        server.setIP((String) serverHostSelector.getSelectedItem());
        server.setLogin((String)serverLoginSelector.getSelectedItem());
        server.setPasswd(new String(serverPasswordField.getPassword()));
    }
}
