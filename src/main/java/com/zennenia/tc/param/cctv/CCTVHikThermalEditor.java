/*
 * Edits a thermal camera server's address, HTTP and RTSP ports and credentials in a GridBagLayout
 * panel. The constructor binds an IP validator and two port validators to their fields. It also
 * attaches one document listener to all five fields, so any typed change calls the inherited
 * notifyChangeListener. cfgToPanel fills the fields from the server, or from the default
 * HIK_THERMAL server when the server is of another type. panelToCfg writes the trimmed text back
 * onto the server, keeping the RTSP port as text in param1 and parsing the HTTP port into the
 * port.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.tools.validation.IPValueTextFieldValidator;
import com.zennenia.tc.tools.validation.PortValueTextFieldValidator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CCTVHikThermalEditor extends CCTVServerParamsEditor {

    private final JTextField ipField;
    private final JTextField httpPortField;
    private final JTextField rtspPortField;
    private final JTextField userField;
    private final JPasswordField passwordField;

    private final IPValueTextFieldValidator ipValidator;
    private final PortValueTextFieldValidator httpPortValidator;
    private final PortValueTextFieldValidator rtspPortValidator;

    /**
     * Package-private, so only classes in this package can create the editor. All controls are
     * built and bound before the layout is set up.
     */
    CCTVHikThermalEditor(CCTVServer editingServer) {

        super(editingServer);

        final JLabel ipLabel = new JLabel(Common.getStr("CCTVHikThermalEditor.Ip"));
        this.ipField = new JTextField();

        final JLabel httpPortLabel = new JLabel(Common.getStr("CCTVHikThermalEditor.HttpPort"));
        this.httpPortField = new JTextField();

        final JLabel rtspPortLabel = new JLabel(Common.getStr("CCTVHikThermalEditor.RtspPort"));
        this.rtspPortField = new JTextField();

        final JLabel userLabel = new JLabel(Common.getStr("CCTVHikThermalEditor.User"));
        this.userField = new JTextField();

        final JLabel passwordLabel = new JLabel(Common.getStr("CCTVHikThermalEditor.Password"));
        this.passwordField = new JPasswordField();

        this.ipValidator = new IPValueTextFieldValidator();
        this.ipValidator.bindTo(this.ipField);

        this.httpPortValidator = new PortValueTextFieldValidator();
        this.httpPortValidator.bindTo(this.httpPortField);

        this.rtspPortValidator = new PortValueTextFieldValidator();
        this.rtspPortValidator.bindTo(this.rtspPortField);

        // One shared listener serves all five fields; any insertion or removal counts as a change.
        DocumentListener listener = new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                CCTVHikThermalEditor.this.notifyChangeListener();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                CCTVHikThermalEditor.this.notifyChangeListener();
            }

            // changedUpdate reports attribute changes, not text edits, so it is left empty.
            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        };

        this.ipField.getDocument().addDocumentListener(listener);
        this.httpPortField.getDocument().addDocumentListener(listener);
        this.rtspPortField.getDocument().addDocumentListener(listener);
        this.userField.getDocument().addDocumentListener(listener);
        this.passwordField.getDocument().addDocumentListener(listener);

        // Column 0 holds labels with zero horizontal weight and column 1 holds fields with weight
        // 1, so only the fields stretch when the panel widens.
        setLayout(new GridBagLayout());

        add(ipLabel, new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(ipField, new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(httpPortLabel, new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(httpPortField, new GridBagConstraints(1, 1, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(rtspPortLabel, new GridBagConstraints(0, 2, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(rtspPortField, new GridBagConstraints(1, 2, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // Grid row 3 has no component, so GridBagLayout gives it no height and the user row sits
        // directly under the RTSP row.
        add(userLabel, new GridBagConstraints(0, 4, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(userField, new GridBagConstraints(1, 4, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(passwordLabel, new GridBagConstraints(0, 5, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        add(passwordField, new GridBagConstraints(1, 5, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // The empty panel in row 6 spans both columns and takes all the vertical weight. It soaks
        // up spare height so the rows stay packed at the top.
        add(new JPanel(), new GridBagConstraints(0, 6, 2, 1, 1.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.setSize(370, 160);
    }

    @Override
    public boolean validateTab() {

        // The && chain stops at the first failing validator, so later ones are not called; user
        // name and password are not checked.
        if (this.ipValidator.validate()
                && this.httpPortValidator.validate()
                && this.rtspPortValidator.validate()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void cfgToPanel() {

        final CCTVServer cfg;
        // When the edited server is of another type, the fields show the default HIK_THERMAL
        // server's values; panelToCfg still writes to this.server.
        if (server.getServerType() == CCTVServer.CCTVServerType.HIK_THERMAL) {
            cfg = this.server;
        } else {
            cfg = CCTVServersManager.get().getDefaultServer(CCTVServer.CCTVServerType.HIK_THERMAL);
        }

        this.ipField.setText(cfg.getIP());
        this.httpPortField.setText(Integer.toString(cfg.getPort()));
        // The RTSP port is kept as plain text in param1 and is shown without parsing.
        this.rtspPortField.setText(cfg.getParam1());
        this.userField.setText(cfg.getLogin());
        this.passwordField.setText(cfg.getPasswd());
    }

    @Override
    public void panelToCfg() {

        // Every value is trimmed before storing, e.g. " 8080 " becomes port 8080; the password is
        // trimmed too.
        this.server.setIP(this.ipField.getText().trim());
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, so the HTTP
        // port field must hold a whole number.
        this.server.setPort(Integer.parseInt(this.httpPortField.getText().trim()));
        this.server.setParam1(this.rtspPortField.getText().trim());
        this.server.setLogin(this.userField.getText().trim());
        // getPassword returns a char array, which is turned into a String before trimming.
        this.server.setPasswd(new String(this.passwordField.getPassword()).trim());
    }
}
