/*
 * Lets the user edit the server host name and save it to the configuration. execute builds the
 * dialog, hides the splash screen, shows the dialog and then returns m_bOkOutcome. onOk sets that
 * flag to true only after the text passes validateHost and is stored. Cancel and closing the
 * window leave it false. Subclasses may override validateHost and getHostValidationMsg to change
 * the check and its message.
 */
package com.zennenia.tc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ServerSetupFrame extends TCDialog {

    protected boolean m_bOkOutcome = false;
    protected JTextField m_xHostEdit;

    protected ServerSetupFrame(JFrame xOwner) {
        super(xOwner, Common.getStr("ServerConf.Title"));
        setSize(290, 120);
        center();
        // With a null layout, every component below is placed by its absolute setBounds
        // coordinates inside the 290x120 window.
        setLayout(null);
        JLabel xHostLabel = new JLabel(Common.getStr("ServerConf.Host"));
        getContentPane().add(xHostLabel);
        xHostLabel.setBounds(10, 15, 40, 20);
        xHostLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        Configuration.get();
        m_xHostEdit = new JTextField(Common.getServerHost());
        m_xHostEdit.setComponentPopupMenu(StdTextPopupMenu.get());
        getContentPane().add(m_xHostEdit);
        m_xHostEdit.setBounds(60, 15, 200, 20);
        JButton xOkButton = new JButton(Common.getStr("Common.ok"), Common.createImageIcon("icon-common-ok.gif"));
        getContentPane().add(xOkButton);
        xOkButton.setBounds(25, 50, 105, 25);
        xOkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onOk();
            }
        });
        JButton xCancelButton = new JButton(Common.getStr("Common.cancel"), Common.createImageIcon("icon-common-cancel.gif"));
        getContentPane().add(xCancelButton);
        xCancelButton.setBounds(150, 50, 105, 25);
        xCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onCancel();
            }
        });
        // Pressing Enter in the host field fires the OK button, because it is the default button.
        getRootPane().setDefaultButton(xOkButton);
        // Closing the window from its frame counts as a cancel, so the outcome stays false.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent xWindowEvent) {
                onCancel();
            }
        });
    }

    protected boolean validateHost(String s) {
        // The whole string must be letters, digits, underscore, hyphen, dot or exclamation mark,
        // and the + rejects an empty string. For example, my-server.local passes, but host:8080
        // fails on the colon.
        return Pattern.matches("[a-zA-Z0-9_\\-\\.!]+", s);
    }

    protected String getHostValidationMsg() {
        return Common.getStr("ServerConf.Error.badHost");
    }

    protected void onOk() {
        String sHost = m_xHostEdit.getText();
        // Invalid input only shows a message and returns, so the dialog stays open for correction.
        if (!validateHost(sHost)) {
            Common.info(this, getHostValidationMsg());
            return;
        }
        Configuration xConfiguration = Configuration.get();
        // The host is set before flush, so the flushed configuration contains the new value.
        Common.setServerHost(sHost);
        xConfiguration.flush();
        m_bOkOutcome = true;
        dispose();
    }

    protected void onCancel() {
        m_bOkOutcome = false;
        dispose();
    }

    public static boolean execute(JFrame xOwner) {
        ServerSetupFrame xServerSetupFrame = new ServerSetupFrame(xOwner);
        SphinxSplashScreen.hideSplash();
        xServerSetupFrame.setVisible(true);
        return xServerSetupFrame.m_bOkOutcome;
    }
}
