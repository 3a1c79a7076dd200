/*
 * Edits the settings of an external CCTV server in a fixed-layout Swing panel. cfgToPanel copies a
 * server's host, port, service path, credentials, authentication method and three sync flags into
 * the controls, and panelToCfg writes them back onto the same server object. The authentication
 * method travels as its enum name in param2. The three check boxes are packed as bits into a
 * decimal string in param3. Every control reports edits through listeners inherited from the base
 * editor, and validateTab checks only the port field.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CCTVExternalEditor extends CCTVServerParamsEditor {

    private final JTextField m_xHostField; // server's host
    private final JTextField m_xPortField; // server's port
    /**
     * Checks the port text it is bound to in the constructor; validateTab returns its result
     * unchanged.
     */
    private final PortValueTextFieldValidator m_xPortValidator;
    private final JTextField m_xPrefixField; // server's service path
    private final JTextField m_xLoginField; // the login for authentication
    private final JTextField m_xPasswordField; // the password for authentication
    private final JComboBox<AuthMethod> m_xAuthMethodCombo; // The method of authentication
    private final JCheckBox m_xSyncPhotosCheck; // Sync photos to this server
    private final JCheckBox m_xSyncKeysCheck; // Sync keys to this server
    private final JCheckBox m_xEventRcvCheck; // Receive events from this server

    /**
     * Stored by name(), not by toString(), so the saved value stays the same whatever label text
     * Common.getStr returns.
     */
    enum AuthMethod {
        OFF,
        HTTP,
        GET_PARAMS;

        @Override
        public String toString() {
            // Looks up the display label by appending the constant name to the key, e.g. HTTP
            // reads key CCTVServerEditor.External.AuthMethod.HTTP.
            return Common.getStr("CCTVServerEditor.External.AuthMethod." + name());
        }
    }

    public CCTVExternalEditor(CCTVServer xServer) {

        super(xServer);
        // With no layout manager every control is placed by setBounds. Labels sit at x 5 with
        // width 200 and fields at x 205 with width 160, so rows end at x 365, the panel width.
        setLayout(null);

        // Each row moves y down 25 px; nine rows starting at 5 leave y at 230, the height passed
        // to setSize.
        int y = 5;
        JLabel xIpAddressLabel = new JLabel(Common.getStr("CCTVServerEditor.ipAddress"));
        xIpAddressLabel.setBounds(5, y, 200, 20);
        add(xIpAddressLabel);
        m_xHostField = new JTextField();
        m_xHostField.setBounds(205, y, 160, 20);
        add(m_xHostField);
        m_xHostField.getDocument().addDocumentListener(textFieldListener);

        y += 25;
        JLabel xPortLabel = new JLabel(Common.getStr("CCTVServerEditor.portHttp"));
        xPortLabel.setBounds(5, y, 200, 20);
        add(xPortLabel);
        m_xPortField = new JTextField();
        m_xPortField.setBounds(205, y, 160, 20);
        add(m_xPortField);
        m_xPortField.getDocument().addDocumentListener(textFieldListener);

        m_xPortValidator = new PortValueTextFieldValidator();
        m_xPortValidator.bindTo(m_xPortField);

        y += 25;
        JLabel xPrefixLabel = new JLabel(Common.getStr("CCTVServerEditor.External.ServicePath"));
        xPrefixLabel.setBounds(5, y, 200, 20);
        add(xPrefixLabel);
        m_xPrefixField = new JTextField();
        m_xPrefixField.setBounds(205, y, 160, 20);
        add(m_xPrefixField);
        m_xPrefixField.getDocument().addDocumentListener(textFieldListener);

        y += 25;
        JLabel xLoginLabel = new JLabel(Common.getStr("CCTVServerEditor.login"));
        xLoginLabel.setBounds(5, y, 200, 20);
        add(xLoginLabel);
        m_xLoginField = new JTextField();
        m_xLoginField.setBounds(205, y, 160, 20);
        add(m_xLoginField);
        m_xLoginField.getDocument().addDocumentListener(textFieldListener);

        y += 25;
        JLabel xPasswordLabel = new JLabel(Common.getStr("CCTVServerEditor.passwd"));
        xPasswordLabel.setBounds(5, y, 200, 20);
        add(xPasswordLabel);
        m_xPasswordField = new JTextField();
        m_xPasswordField.setBounds(205, y, 160, 20);
        add(m_xPasswordField);
        m_xPasswordField.getDocument().addDocumentListener(textFieldListener);

        y += 25;
        JLabel xAuthMethodLabel = new JLabel(Common.getStr("CCTVServerEditor.External.AuthMethod"));
        xAuthMethodLabel.setBounds(5, y, 200, 20);
        add(xAuthMethodLabel);
        m_xAuthMethodCombo = new JComboBox<>();
        m_xAuthMethodCombo.setBounds(205, y, 160, 20);
        add(m_xAuthMethodCombo);
        m_xAuthMethodCombo.addActionListener(comboBoxListener);
        // Items are added in enum declaration order, so OFF comes first.
        for (AuthMethod x : AuthMethod.values()) {
            m_xAuthMethodCombo.addItem(x);
        }

        y += 25;
        m_xSyncPhotosCheck = new JCheckBox(Common.getStr("CCTVServerEditor.External.SyncPhotos"));
        m_xSyncPhotosCheck.setBounds(5, y, 360, 20);
        add(m_xSyncPhotosCheck);
        m_xSyncPhotosCheck.addActionListener(comboBoxListener);

        y += 25;
        m_xSyncKeysCheck = new JCheckBox(Common.getStr("CCTVServerEditor.External.SyncKeys"));
        m_xSyncKeysCheck.setBounds(5, y, 360, 20);
        add(m_xSyncKeysCheck);
        m_xSyncKeysCheck.addActionListener(comboBoxListener);

        y += 25;
        m_xEventRcvCheck = new JCheckBox(Common.getStr("CCTVServerEditor.External.EventRcv"));
        m_xEventRcvCheck.setBounds(5, y, 360, 20);
        add(m_xEventRcvCheck);
        m_xEventRcvCheck.addActionListener(comboBoxListener);

        y += 25;
        setSize(365, y);
    }

    @Override
    public void panelToCfg() {
        // Packs the check boxes into bits: photos 0x1, events 0x2, keys 0x4. With photos and keys
        // checked this gives 1|4 = 5, stored as the string 5.
        int nParam3 = (m_xSyncPhotosCheck.isSelected() ? 0x1 : 0)
                    | (m_xSyncKeysCheck.isSelected() ? 0x4 : 0)
                    | (m_xEventRcvCheck.isSelected() ? 0x2 : 0);
        server.setIP(m_xHostField.getText());
        // Integer.parseInt throws NumberFormatException for empty or non-numeric text, so the port
        // text must already be a whole number here.
        server.setPort(Integer.parseInt(m_xPortField.getText()));
        server.setParam1(m_xPrefixField.getText());
        server.setParam2(((AuthMethod) m_xAuthMethodCombo.getSelectedItem()).name());
        server.setParam3(Integer.toString(nParam3));
        server.setLogin(m_xLoginField.getText());
        server.setPasswd(m_xPasswordField.getText());
    }

    @Override
    public void cfgToPanel() {

        CCTVServer xServer = server;
        // A server of another type has no external settings to show, so the controls are filled
        // from the default EXTERNAL server instead. panelToCfg still writes to this editor's own
        // server.
        if (server.getServerType() != CCTVServer.CCTVServerType.EXTERNAL) {
            xServer = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.EXTERNAL);
        }
        AuthMethod xAuthMethod = AuthMethod.OFF;
        // An unknown or null name makes valueOf throw; the exception is logged and the combo falls
        // back to OFF.
        try {
            xAuthMethod = AuthMethod.valueOf(xServer.getParam2());
        } catch (Exception xE) {
            Common.logException(xE);
        }
        int nParam3 = 0;
        // Unparsable text is logged and leaves 0, so all three sync boxes come up unchecked.
        try {
            nParam3 = Integer.parseInt(xServer.getParam3());
        } catch (Exception xE) {
            Common.logException(xE);
        }

        m_xHostField.setText(xServer.getIP());
        m_xPortField.setText(String.valueOf(xServer.getPort()));
        m_xPrefixField.setText(xServer.getParam1());
        m_xLoginField.setText(xServer.getLogin());
        m_xPasswordField.setText(xServer.getPasswd());
        m_xAuthMethodCombo.setSelectedItem(xAuthMethod);
        // Decodes the same bit layout panelToCfg writes. For 5, bits 0x1 and 0x4 are set, so
        // photos and keys are checked and events is not.
        m_xSyncPhotosCheck.setSelected((nParam3 & 0x1) != 0);
        m_xSyncKeysCheck.setSelected((nParam3 & 0x4) != 0);
        m_xEventRcvCheck.setSelected((nParam3 & 0x2) != 0);
    }

    @Override
    public boolean validateTab() {
        return m_xPortValidator.validate();
    }

}
