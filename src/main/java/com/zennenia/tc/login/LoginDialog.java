/*
 * Shows a login window that gathers either a chosen user name and password or a card key,
 * depending on the auth type of the server announce passed to execute. The constructor builds a
 * fixed absolute layout and subscribes to the desktop reader manager. execute then fills or
 * compacts the layout and shows the window. Each way of closing (OK, card read, cancel, window
 * close, server change, password link) records a Result and any credentials, then disposes the
 * window. The caller reads what was stored through the getters.
 */
package com.zennenia.tc.login;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Session;
import com.zennenia.tc.SphinxSplashScreen;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.server.ServerConnectionConfigurationProvider;
import com.zennenia.tc.server.ServerPublicAnnounce;
import com.zennenia.tc.tools.FilterableComboBox;
import com.dralevel.reader.ReaderError;
import com.dralevel.reader.ReaderStateSubscriber;
import com.dralevel.reader.ReaderSubscriber;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class LoginDialog extends TCDialog implements ReaderSubscriber, ReaderStateSubscriber {

    public enum Result {
        OK, CANCEL, SERVER_CHA_REQUESTED, LOGIN_WITH_PASS
    }

    private ServerPublicAnnounce serverAnnounce;

    private JTextField hostField;
    private FilterableComboBox userEdit;
    private JPasswordField passEdit;
    private JLabel pictureCard;
    private JLabel pictureFinger;
    JButton okButton;
    JButton cancelButton;
    JLabel xHostLabel;
    JLabel xUserLabel;
    JLabel xPassLabel;
    JButton xHostButton;
    JLabel xPictureLabel;
    JLabel loginWithPassword;

    /**
     * Stays null until one of the closing handlers runs; the four handlers that end the dialog
     * each set it before calling stop.
     */
    private Result result = null;
    private String login = null;
    private String pass = null;
    private String key = null;
    /**
     * Only ever cleared in this code; getTemplate returns whatever it holds.
     */
    private byte[] Emplate = null;

    private static final String ADMINISTRATOR = "Administrator";

    public LoginDialog(JFrame frame) {
        super(frame, Common.getStr("Login.Title"));
        initComponents();
    }

    public void initComponents() {
        // The layout is null, so every component below is placed by absolute pixel bounds inside
        // this 550x165 window.
        setSize(550, 165);
        setResizable(false);
        Dimension xScreenDim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension xThisDim = getSize();
        // Centres the window on the screen, e.g. a 1920x1080 screen gives x = (1920-550)/2 = 685
        // and y = (1080-165)/2 = 457 after the int cast truncates 457.5.
        setBounds(new Rectangle((int) ((xScreenDim.getWidth() - xThisDim.getWidth()) / 2), (int) ((xScreenDim.getHeight() - xThisDim.getHeight()) / 2), (int) xThisDim.getWidth(), (int) xThisDim.getHeight()));
        setLayout(null);

        setIconImage(Common.createImageIcon("icon-main.gif").getImage());

        xPictureLabel = new JLabel(Common.getVendorSqIcon128x128());
        xPictureLabel.setBounds(4, 4, 128, 128);
        add(xPictureLabel);

        xHostLabel = new JLabel(Common.getStr("Login.Host"));
        add(xHostLabel);
        xHostLabel.setBounds(138, 15, 112, 20);
        xHostLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        xUserLabel = new JLabel(Common.getStr("Login.Username"));
        add(xUserLabel);
        xUserLabel.setBounds(138, 40, 112, 20);
        xUserLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        xPassLabel = new JLabel(Common.getStr("Login.Pass"));
        add(xPassLabel);
        xPassLabel.setBounds(138, 65, 112, 20);
        xPassLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        hostField = new JTextField();
        // The host is shown read-only; changing it goes through the "..." button, which ends the
        // dialog with SERVER_CHA_REQUESTED.
        hostField.setEditable(false);
        add(hostField);
        hostField.setBounds(260, 15, 220, 20);

        xHostButton = new JButton("...");
        add(xHostButton);
        xHostButton.setBounds(480, 15, 50, 20);
        xHostButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent xEvent) {
                onChaServerClick();
            }
        });

        userEdit = new FilterableComboBox();
        add(userEdit);
        userEdit.setBounds(260, 40, 270, 20);

        passEdit = new JPasswordField(15);
        add(passEdit);
        passEdit.setBounds(260, 65, 270, 20);

        pictureCard = new JLabel(Common.createImageIcon("icon-info-card.gif"));
        pictureCard.setBounds(260, 95, 40, 25);
        pictureCard.setToolTipText(Common.getStr("Login.Card"));
        add(pictureCard);

        pictureFinger = new JLabel(Common.createImageIcon("icon-tab-personal-fingercap.gif"));
        pictureFinger.setHorizontalAlignment(SwingConstants.LEFT);
        pictureFinger.setHorizontalTextPosition(SwingConstants.RIGHT);
        pictureFinger.setBounds(140, 95, 350, 25);
        pictureFinger.setToolTipText(Common.getStr("Login.Finger"));
        add(pictureFinger);
        // The fingerprint label starts hidden and nothing here makes it visible again.
        pictureFinger.setVisible(false);

        okButton = new JButton(Common.getStr("Common.ok"));
        add(okButton);
        okButton.setBounds(310, 95, 105, 25);
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent xEvent) {
                onOk();
            }
        });

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        add(cancelButton);
        cancelButton.setBounds(425, 95, 105, 25);
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent xEvent) {
                onCancel();
            }
        });

        // No bounds are set here; the link only gets a position in execute's compact, non-SIMPLE
        // layout.
        loginWithPassword = new JLabel();
        loginWithPassword.setText("<HTML><FONT color=\"#000099\"><U>" + Common.getStr("Login.TryWithPass") + "</U></FONT></HTML>");
        add(loginWithPassword);
        loginWithPassword.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                onLoginWithPasswordClick();
            }
        });

        // Enter in any field triggers onOk through the default button.
        getRootPane().setDefaultButton(okButton);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });
        // Closing the window does nothing by itself; the windowClosing listener above routes it
        // through onCancel so result becomes CANCEL before dispose.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Brings the window forward and puts the cursor in the password field each time it
                // is shown.
                toFront();
                requestFocus();
                passEdit.requestFocusInWindow();
            }
        });

        // Registers this dialog for both reader state changes and key reads.
        DesktopReadersManager.get().addStateSubscriber(this);
        DesktopReadersManager.get().addSubscriber(this);
        // At construction serverAnnounce is still null, so this call leaves the card icon
        // unchanged; only later state changes after execute affect it.
        onStateChanged();
    }

    /**
     * In SIMPLE mode a user must be selected: with no selection it returns and the dialog stays
     * open. It stores the login and password and remembers the login in the session so execute can
     * preselect it next time. In any other auth mode it closes with OK and no credentials.
     */
    private void onOk() {
        if (serverAnnounce.getAuthType() == ServerPublicAnnounce.AuthType.SIMPLE) {
            Object xLogin = userEdit.getSelectedItem();
            if (xLogin == null) {
                return;
            }

            result = Result.OK;
            login = xLogin.toString();
            pass = new String(passEdit.getPassword());
            Session.setParam("LoginFrame.defaultUser", login);
            stop();
        } else {
            result = Result.OK;
            stop();
        }
    }

    /**
     * Clears every credential field so a caller sees only the CANCEL result; the server-change and
     * password-link handlers below do the same with their own result.
     */
    private void onCancel() {
        result = Result.CANCEL;
        login = null;
        pass = null;
        key = null;
        Emplate = null;
        stop();
    }

    private void onLoginWithPasswordClick() {
        result = Result.LOGIN_WITH_PASS;
        login = null;
        pass = null;
        key = null;
        Emplate = null;
        stop();
    }

    private void onChaServerClick() {
        result = Result.SERVER_CHA_REQUESTED;
        login = null;
        pass = null;
        key = null;
        Emplate = null;
        stop();
    }

    /**
     * Reader callbacks are handed to the Swing event thread with invokeLater, so onCardReadImpl
     * changes the dialog state only on that thread. The local class carries the key and uid into
     * the task.
     */
    public void desktopReaderProcessKey(String sKey, String sUid) {
        class CardReadHandler implements Runnable {

            private String key;
            private String uid;

            public CardReadHandler(String key, String uid) {
                this.key = key;
                this.uid = uid;
            }

            public void run() {
                onCardReadImpl(key, uid);
            }
        }

        SwingUtilities.invokeLater(new CardReadHandler(sKey, sUid));
    }

    /**
     * The error is shown only while the dialog is on screen; errors reported while it is hidden or
     * disposed are dropped.
     */
    public void desktopReaderProcessError(final ReaderError error) {
        SwingUtilities.invokeLater(() -> {
            if (isShowing()) {
                Common.error(LoginDialog.this, error.toString());
            }
        });
    }

    /**
     * A card read is accepted only in SIMPLE mode: it closes with OK and the key, leaving login
     * and pass as they were. The uid is not used.
     */
    private void onCardReadImpl(String sKey, String sUid) {
        if (serverAnnounce != null && serverAnnounce.getAuthType() == ServerPublicAnnounce.AuthType.SIMPLE) {
            result = Result.OK;
            key = sKey;
            stop();
        }
    }

    /**
     * The card icon follows the reader connection only in SIMPLE mode; in other modes execute has
     * already hidden it.
     */
    public void onStateChanged() {
        if (serverAnnounce != null && serverAnnounce.getAuthType() == ServerPublicAnnounce.AuthType.SIMPLE) {
            pictureCard.setVisible(DesktopReadersManager.get().isConnected());
        }
    }

    private String getCurrentServerName() {
        return ServerConnectionConfigurationProvider.getServerConfiguration().getServerHost();
    }

    /**
     * Must receive a non-null announce, since its auth type is read at once. In SIMPLE mode it
     * rebuilds the user list on each call. Otherwise it shrinks the window to 550x135, moves the
     * host row and buttons up and hides the credential widgets.
     */
    public void execute(ServerPublicAnnounce xServerAnnounce) {
        serverAnnounce = xServerAnnounce;
        hostField.setText(getCurrentServerName());
        if (serverAnnounce.getAuthType() == ServerPublicAnnounce.AuthType.SIMPLE) {
            // Copies the announced users, or the single ADMINISTRATOR entry when the announce has
            // no list, into a new list so sorting does not reorder the announce's own list.
            List<String> xUserList = new ArrayList<String>(serverAnnounce.getUserList() == null ? List.of(ADMINISTRATOR) : serverAnnounce.getUserList());
            // Natural String order, which is case-sensitive: "Zoe" sorts before "adam".
            Collections.sort(xUserList);
            userEdit.removeAllItems();
            for (String sUser : xUserList) {
                userEdit.addItem(sUser);
            }
            String sDefaultUser = Session.getParam("LoginFrame.defaultUser");
            if (sDefaultUser != null) {
                userEdit.setSelectedItem(sDefaultUser);
            }
            // Clears any password left from an earlier call.
            passEdit.setText("");
        } else {
            setSize(550, 135);
            xHostLabel.setBounds(138, 15, 112, 20);
            hostField.setBounds(260, 15, 220, 20);
            xHostButton.setBounds(480, 15, 50, 20);
            okButton.setBounds(310, 45, 105, 25);
            cancelButton.setBounds(425, 45, 105, 25);
            loginWithPassword.setBounds(428, 75, 105, 20);
            xPictureLabel.setSize(128, 64);
            xUserLabel.setVisible(false);
            userEdit.setVisible(false);
            xPassLabel.setVisible(false);
            passEdit.setVisible(false);
            pictureCard.setVisible(false);
            pictureFinger.setVisible(false);
            // The password link shows only when the configuration flag LoginWithAdministrator is
            // true.
            loginWithPassword.setVisible(Configuration.get().getValueBoolean("LoginWithAdministrator"));
        }
        // The splash is hidden just before the dialog appears so the two never show together.
        SphinxSplashScreen.hideSplash();
        setVisible(true);
    }

    /**
     * Every handler that ends the dialog funnels through here, after it has stored its result.
     */
    private void stop() {
        dispose();
    }

    public Result getResult() {
        return result;
    }

    public String getLogin() {
        return login;
    }

    public String getPass() {
        return pass;
    }

    public String getKey() {
        return key;
    }

    public byte[] getTemplate() {
        return Emplate;
    }
}
