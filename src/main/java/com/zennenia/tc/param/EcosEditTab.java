package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.editor.IpV4TextField;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * Extends JPanel and implements Notifier directly, so changes are reported through
 * notifyNotifierListeners and the validity check is validateTab.
 */
public class EcosEditTab extends JPanel implements Notifier {

    private static final String ECOS_SERVER_ADDRESS = "ECOS_SERVER_ADDRESS";
    private static final String ECOS_SERVER_LOGIN = "ECOS_SERVER_LOGIN";
    private static final String ECOS_SERVER_PASSWORD = "ECOS_SERVER_PASSWORD";
    private static final String ECOS_DEFAULT_HOST = "127.0.0.1";
    private static final int ECOS_DEFAULT_PORT = 8092;

    /**
     * Used as both minimum and maximum size, which pins the panel at 350 by 150 under layouts that
     * honour those limits.
     */
    private static final Dimension COMPONENT_SIZE = new Dimension(350, 150);

    private final IpV4TextField ecosIpField;
    private final NumberTextField ecosPortField;
    private final JTextField ecosLoginField;
    private final JPasswordField ecosPasswordField;

    public EcosEditTab() {
        setLayout(new GridBagLayout());
        setMinimumSize(COMPONENT_SIZE);
        setMaximumSize(COMPONENT_SIZE);
        setAlignmentX(LEFT_ALIGNMENT);
        setAlignmentY(TOP_ALIGNMENT);

        JButton bSyncAll = new JButton(Common.getStr("RacksParamEditTab.bSyncAll"));
        // Two-column grid: the sync button spans both columns in row 0, and rows 1 to 4 put a
        // label in column 0 and its field in column 1, with labels given a 7 px top inset against
        // the fields' 5 px.
        this.add(bSyncAll, new GridBagConstraints(
                0, 0, 2, 1,
                1, 0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 10, 0), 0, 0));
        bSyncAll.addActionListener(e -> {
            // Inside the lambda this is the panel, used as the confirmation dialog's parent. After
            // confirmation a single async message with one int 0 in its body is sent; a buffer
            // error is logged and the press has no other effect.
            if (!Common.askConfirm(this, Common.getStr("RacksParamEditTab.FullSyncConfirmEcos"))) {
                return;
            }
            try {
                Message xMessage = new Message();
                xMessage.putAsyncHeader(434);
                xMessage.putInt(0);
                Server.get().sendAsync(xMessage);
            } catch (Message.EndOfBufferException ex) {
                Common.logException(ex);
            }
        });

        JLabel ecosIpLabel = new JLabel();
        ecosIpLabel.setText(Common.getStr("EcosEditTab.EcosServerIp"));
        this.add(ecosIpLabel, new GridBagConstraints(
                0, 1, 1, 1,
                1, 0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(7, 10, 0, 0), 0, 0));

        ecosIpField = new IpV4TextField();
        // The default host is set before the listener is attached, so filling it in does not
        // notify anyone; the port default below follows the same order.
        ecosIpField.setText(ECOS_DEFAULT_HOST);
        // One listener instance serves all four fields, and every document event it forwards calls
        // notifyNotifierListeners.
        DocumentListener textFieldListener = new Common.DocumentListenerAdapter(e -> notifyNotifierListeners());
        ecosIpField.getDocument().addDocumentListener(textFieldListener);
        this.add(ecosIpField, new GridBagConstraints(
                1, 1, 1, 1,
                1, 0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));

        JLabel ecosPortLabel = new JLabel();
        ecosPortLabel.setText(Common.getStr("EcosEditTab.EcosServerPort"));
        this.add(ecosPortLabel, new GridBagConstraints(
                0, 2, 1, 1,
                1, 0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(7, 10, 0, 0), 0, 0));

        ecosPortField = NumberTextField.getPortTextField();
        ecosPortField.setValue(ECOS_DEFAULT_PORT);
        ecosPortField.getDocument().addDocumentListener(textFieldListener);
        this.add(ecosPortField, new GridBagConstraints(
                1, 2, 1, 1,
                1, 0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));

        JLabel ecosLoginLabel = new JLabel();
        ecosLoginLabel.setText(Common.getStr("EcosEditTab.EcosLogin"));
        this.add(ecosLoginLabel, new GridBagConstraints(
                0, 3, 1, 1,
                1, 0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(7, 10, 0, 0), 0, 0));

        ecosLoginField = new TextFieldWithContextMenu();
        ecosLoginField.getDocument().addDocumentListener(textFieldListener);
        this.add(ecosLoginField, new GridBagConstraints(
                1, 3, 1, 1,
                1, 0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));

        JLabel ecosPasswordLabel = new JLabel();
        ecosPasswordLabel.setText(Common.getStr("EcosEditTab.EcosPassword"));
        this.add(ecosPasswordLabel, new GridBagConstraints(
                0, 4, 1, 1,
                1, 0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(7, 10, 0, 0), 0, 0));

        // The password field's content is read back as a char array in panelToCfg and turned into
        // a String there for comparison.
        ecosPasswordField = new JPasswordField();
        ecosPasswordField.getDocument().addDocumentListener(textFieldListener);
        this.add(ecosPasswordField, new GridBagConstraints(
                1, 4, 1, 1,
                1, 0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
    }

    public void panelToCfg() {
        String initialIp;
        int initialPort;
        try {
            String ecosServerAddressString = Globals.get().getString(ECOS_SERVER_ADDRESS);
            if (ecosServerAddressString.isBlank()) {
                initialIp = "";
                initialPort = -1;
            } else {
                URL initialAddress = new URL(ecosServerAddressString);
                initialIp = initialAddress.getHost();
                initialPort = initialAddress.getPort();
            }
        } catch (MalformedURLException e) {
            Common.logException(e);
            initialIp = "";
            initialPort = -1;
        }
        String initialLogin = Globals.get().getString(ECOS_SERVER_LOGIN);
        String initialPassword = Globals.get().getString(ECOS_SERVER_PASSWORD);

        String newIp = ecosIpField.getText();
        int newPort = ecosPortField.getValue();
        String newLogin = ecosLoginField.getText();
        String newPassword = String.valueOf(ecosPasswordField.getPassword());

        if (!areIPsEquals(newIp, initialIp)) {
            UserLog.log(Common.getStr("UserLog.EcosEditTab.Ip.Changed", newIp));
        }
        if (newPort != initialPort) {
            UserLog.log(Common.getStr("UserLog.EcosEditTab.Port.Changed", newPort));
        }

        // адрес 0.0.0.0 сохраняется как пустой хост
        if (!newIp.equals(initialIp) || newPort != initialPort) {
            if (newIp.equals("0.0.0.0")) {
                Globals.get().setString(ECOS_SERVER_ADDRESS, String.format("http://:%d", newPort));
            } else {
                Globals.get().setString(ECOS_SERVER_ADDRESS, String.format("http://%s:%d", newIp, newPort));
            }
        }
        // Login and password are compared and written separately, and their log entries carry no
        // value, unlike the IP and port entries.
        if (!newLogin.equals(initialLogin)) {
            Globals.get().setString(ECOS_SERVER_LOGIN, newLogin);
            UserLog.log(Common.getStr("UserLog.EcosEditTab.Login.Changed"));
        }
        if (!newPassword.equals(initialPassword)) {
            Globals.get().setString(ECOS_SERVER_PASSWORD, newPassword);
            UserLog.log(Common.getStr("UserLog.EcosEditTab.Password.Changed"));
        }
    }

    // пустой адрес и 0.0.0.0 считаются одинаковыми
    private static boolean areIPsEquals(String ip1, String ip2) {
        return ip1.equals(ip2) || isIPPairEmptyAndDefault(ip1, ip2) || isIPPairEmptyAndDefault(ip2, ip1);
    }

    private static boolean isIPPairEmptyAndDefault(String ip1, String ip2) {
        return ip1.isBlank() && ip2.equals("0.0.0.0");
    }

    public void cfgToPanel() {
        // Loading goes through setText on documents that already carry the shared listener, so
        // filling the fields itself fires change notifications.
        try {
            String ecosServerAddressString = Globals.get().getString(ECOS_SERVER_ADDRESS);
            if (ecosServerAddressString.isBlank()) {
                ecosIpField.setText(ECOS_DEFAULT_HOST);
                ecosPortField.setValue(ECOS_DEFAULT_PORT);
            } else {
                URL ecosServerAddress = new URL(ecosServerAddressString);
                String ip = ecosServerAddress.getHost();
                int port = ecosServerAddress.getPort();
                if (ip.isBlank()) {
                    ip = "0.0.0.0";
                }
                if (port < 0) {
                    // A stored URL without a port uses the default port of its scheme, which keeps
                    // the value inside the port field's range and is what saving writes back.
                    port = ecosServerAddress.getDefaultPort();
                }
                ecosIpField.setText(ip);
                ecosPortField.setValue(port);
            }
        } catch (MalformedURLException e) {
            Common.logException(e);
            ecosIpField.setText(ECOS_DEFAULT_HOST);
            ecosPortField.setValue(ECOS_DEFAULT_PORT);
        }
        // Credentials are loaded apart from the address, so they are filled even when the stored
        // URL could not be parsed.
        ecosLoginField.setText(Globals.get().getString(ECOS_SERVER_LOGIN));
        ecosPasswordField.setText(Globals.get().getString(ECOS_SERVER_PASSWORD));
    }

    public boolean validateTab() {
        return true;
    }

}
