/*
 * Lays out and binds an editor panel for a Domination Avto CCTV server's IP address, port and
 * password. The constructor places each label and field at fixed pixel positions and attaches the
 * inherited textFieldListener and the IP and port validators. cfgToPanel fills the fields from the
 * server, or from the type's default server when the server has a different type. panelToCfg
 * writes the fields back, and validateTab gates it on well-formed IP and port text.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.tools.validation.IPValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class CCTVDominationAvtoEditor extends CCTVServerParamsEditor {
    private JLabel ipLabel;
    private JTextField ipField;
    private IPValueTextFieldValidator ipValidator;

    private JLabel portLabel;
    private JTextField portField;
    private PortValueTextFieldValidator portValidator;

    private JLabel passwdLabel;
    private JPasswordField passwdField;

    private JLabel settingsActLabel;

    public CCTVDominationAvtoEditor(CCTVServer server) {
        super(server);
        // With a null layout, every component needs explicit bounds; rows start 25 px apart, with
        // labels at x=5 and fields at x=205.
        setLayout(null);
        int y = 5;

        ipLabel = new JLabel(Common.getStr("CCTVServerEditor.ipAddress"));
        ipLabel.setBounds(5, y, 200, 20);
        add(ipLabel);
        ipField = new JTextField();
        ipField.setBounds(205, y, 160, 20);
        ipField.getDocument().addDocumentListener(textFieldListener);
        add(ipField);
        ipValidator = new IPValueTextFieldValidator();
        ipValidator.bindTo(ipField);

        y+=25;
        portLabel = new JLabel(Common.getStr("CCTVServerEditor.port"));
        portLabel.setBounds(5, y, 200, 20);
        add(portLabel);
        portField = new JTextField();
        portField.setBounds(205, y, 160, 20);
        portField.getDocument().addDocumentListener(textFieldListener);
        add(portField);
        portValidator = new PortValueTextFieldValidator();
        portValidator.bindTo(portField);

        y+=25;
        passwdLabel = new JLabel(Common.getStr("CCTVServerEditor.passwd"));
        passwdLabel.setBounds(5, y, 200, 20);
        add(passwdLabel);
        passwdField = new JPasswordField();
        passwdField.setBounds(205, y, 160, 20);
        passwdField.setEditable(true);
        passwdField.getDocument().addDocumentListener(textFieldListener);
        add(passwdField);

        y+=25;
        settingsActLabel = new JLabel(Common.getStr("CCTVServerEditor.SettingsAct.allSystem"));
        settingsActLabel.setBounds(5, y, 300, 20);
        add(settingsActLabel);

        y+=25;
        // Four rows leave y at 5+4*25 = 105, so the panel is 105 px tall and 365 px wide, which
        // matches the field's right edge of 205+160.
        setSize(365, y);
    }

    @Override
    public boolean validateTab() {
        // The && short-circuits, so when the IP is invalid the port validator is not run.
        return ipValidator.validate() && portValidator.validate();
    }

    @Override
    public void cfgToPanel() {
        final CCTVServer settings;
        // When the server holds another type's settings, its values are not shown; the Domination
        // Avto defaults are shown instead.
        if (server.getServerType() == CCTVServer.CCTVServerType.DOMINATION_AUTO) {
            settings = server;
        } else {
            settings = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.DOMINATION_AUTO);
        }

        ipField.setText(settings.getIP());
        // The int port is shown as decimal text, so a port of 8080 appears as "8080".
        portField.setText(String.valueOf(settings.getPort()));
        passwdField.setText(settings.getPasswd());
    }

    @Override
    public void panelToCfg() {
        server.setIP(ipField.getText());
        server.setPort(Integer.parseInt(portField.getText()));
        server.setPasswd(new String(passwdField.getPassword()));
    }
}
