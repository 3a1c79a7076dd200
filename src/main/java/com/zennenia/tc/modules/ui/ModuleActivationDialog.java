/*
 * Walks the user through activating a module as a wizard of card panels that share one area of the
 * dialog. A serial number is sent to the server in a pre-activation request, and if that succeeds
 * the user picks a way to get an activation key, which is then sent in a second request. Only one
 * panel shows at a time: setCurrentPanel pushes the panel being left onto panelStack so Prev can
 * pop back, and every panel change or text edit reruns updateControlsState to set the
 * Prev/Next/Close buttons. The serial and the key from the first reply are kept in fields and
 * reused by the phone and email texts and by the activation request, so activation can only follow
 * a successful pre-activation.
 */
package com.zennenia.tc.modules.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Instances are built only through execute, because the constructor is private.
 */
public class ModuleActivationDialog extends TCDialog {
    //UI constants and variables:
    LineBorder defaultBorder;
    LineBorder errorBorder;

    /**
     * Passed in through execute and sent unchanged as the first int of both server requests.
     */
    int area;
    /**
     * When true, a successful pre-activation reply whose module number falls outside 0..4 ends in
     * an error message instead of going on to method selection.
     */
    boolean allowOnlyBase;
    /**
     * Serial accepted by the server. It is set only after a pre-activation reply with code 0, and
     * read by the phone and email texts and by activationRequested.
     */
    byte[] sn;
    /**
     * Eight bytes read from the pre-activation reply, shown to the user in the phone and email
     * instructions through formatKey.
     */
    byte[] key;

    JPanel snPanel;
    JTextField snField;

    JPanel resultPanel;
    JTextArea resultTextArea;

    JPanel methodSelPanel;
    JRadioButton methodHaveActKey;
    JRadioButton methodPhone;
    JRadioButton methodEmail;
    JRadioButton methodOnline;

    JPanel actKeyPanel;
    JTextField actKeyField;

    JPanel phonePanel;
    JTextArea phoneTextArea;
    JTextField phoneActKeyField;

    JPanel emailPanel;
    JTextArea emailTextArea;

    JPanel onlinePanel;

    //Current state UI controls (panels):
    JPanel currentPanel;
    /**
     * Panels left behind, oldest first; setPrevPanel pops the last one. Result panels are pushed
     * too, so Prev from a result returns to the panel that produced it.
     */
    Vector<JPanel> panelStack = new Vector<JPanel>();

    JButton prevButton;
    JButton nextButton;
    JButton closeButton;

    /**
     * Revalidates on every text insert or removal so the border and Next state follow the typing;
     * changedUpdate reports attribute changes only, which do not alter the text, so it is ignored.
     */
    class TextFieldListener implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent e) {
            updateControlsState();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateControlsState();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
        }
    }

    /**
     * All seven panels have the same bounds (10, 20, 600, 170), so exactly one must be visible or
     * they would overlap; identity comparison picks it.
     */
    private void switchPanel() {
        snPanel.setVisible(snPanel == currentPanel);
        resultPanel.setVisible(resultPanel == currentPanel);
        methodSelPanel.setVisible(methodSelPanel == currentPanel);
        actKeyPanel.setVisible(actKeyPanel == currentPanel);
        phonePanel.setVisible(phonePanel == currentPanel);
        emailPanel.setVisible(emailPanel == currentPanel);
        onlinePanel.setVisible(onlinePanel == currentPanel);
    }

    /**
     * The early return stops a repeated request for the same panel from pushing a duplicate onto
     * the stack; the null check covers the first call from the constructor, when there is nothing
     * to push.
     */
    private void setCurrentPanel(JPanel xPanel) {
        if (currentPanel == xPanel)
            return; //do nothing
        if (currentPanel != null)
            panelStack.add(currentPanel); //store current panel
        currentPanel = xPanel;
        switchPanel();
        updateControlsState();
    }

    /**
     * With an empty stack nothing changes; on snPanel this cannot matter because Prev is hidden
     * there.
     */
    private void setPrevPanel() { //always not null current panel
        if (panelStack.size() < 1) return;
        currentPanel = panelStack.lastElement();
        panelStack.removeElementAt(panelStack.size() - 1);
        switchPanel();
        updateControlsState();
    }
    //---------------------------------------------------------------------------------------
    private ModuleActivationDialog(JDialog xOwner, int iArea, boolean bAllowOnlyBase) {
        super(xOwner, Common.getStr("ModuleActivationDialog.Title"));
        //UI construction:
        setLayout(null);
        area = iArea;
        allowOnlyBase = bAllowOnlyBase;

        defaultBorder = new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor());
        errorBorder = new LineBorder(ColorHandler.BorderColor.ERROR.getColor());

        TextFieldListener xTextFieldListener = new TextFieldListener();
        // Shared by the method radio buttons so Next becomes enabled as soon as one is clicked.
        ActionListener xActionChangeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                updateControlsState();
            }
        };

        int y;
        // Height of every card panel; the button row and dialog size are derived from it below.
        int iPanelHeight = 170;

        //Card panels:
        //snPanel
        snPanel = new JPanel();
        snPanel.setBorder(new TitledBorder(Common.getStr("ModuleActivationDialog.SnPanel.Title")));
        snPanel.setBounds(10, 20, 600, iPanelHeight);
        snPanel.setLayout(null);
        add(snPanel);

        JLabel xSnLabel1 = new JLabel(Common.getStr("ModuleActivationDialog.SnPanel.Prompt1"));
        snPanel.add(xSnLabel1);
        xSnLabel1.setBounds(10, 20, 450, 20);

        JLabel xSnLabel2 = new JLabel(Common.getStr("ModuleActivationDialog.SnPanel.Prompt2"));
        snPanel.add(xSnLabel2);
        xSnLabel2.setBounds(10, 45, 150, 20);

        snField = new TextFieldWithContextMenu();
        snPanel.add(snField);
        snField.setBounds(160, 45, 150, 20);
        snField.getDocument().addDocumentListener(xTextFieldListener);

        //resultPanel
        resultPanel = new JPanel();
        resultPanel.setBorder(new TitledBorder(Common.getStr("ModuleActivationDialog.ResultPanel.Title")));
        resultPanel.setBounds(10, 20, 600, iPanelHeight);
        resultPanel.setLayout(null);
        add(resultPanel);

        resultTextArea = new TextAreaWithContextMenu();
        resultPanel.add(resultTextArea);
        resultTextArea.setBounds(10, 20, 580, 120);
        resultTextArea.setEditable(false);
        resultTextArea.setLineWrap(true);
        resultTextArea.setWrapStyleWord(true);
        resultTextArea.setBackground(resultPanel.getBackground());

        //methodSelPanel
        methodSelPanel = new JPanel();
        methodSelPanel.setBorder(new TitledBorder(Common.getStr("ModuleActivationDialog.MethodSelPanel.Title")));
        methodSelPanel.setBounds(10, 20, 600, iPanelHeight);
        methodSelPanel.setLayout(null);
        add(methodSelPanel);

        y = 20;

        JLabel xMethodLabel1 = new JLabel(Common.getStr("ModuleActivationDialog.MethodSelPanel.Prompt1"));
        methodSelPanel.add(xMethodLabel1);
        xMethodLabel1.setBounds(10, y, 450, 20);
        y += 20;

        JLabel xMethodLabel2 = new JLabel(Common.getStr("ModuleActivationDialog.MethodSelPanel.Prompt2"));
        methodSelPanel.add(xMethodLabel2);
        xMethodLabel2.setBounds(10, y, 450, 20);
        y += 25;

        methodHaveActKey = new JRadioButton(Common.getStr("ModuleActivationDialog.MethodSelPanel.Method.HaveActKey"));
        methodSelPanel.add(methodHaveActKey);
        methodHaveActKey.setBounds(20, y, 400, 20);
        methodHaveActKey.addActionListener(xActionChangeListener);
        y += 20;

        methodPhone = new JRadioButton(Common.getStr("ModuleActivationDialog.MethodSelPanel.Method.Phone"));
        // The phone option is placed only when the vendor id is not "c"; y is then not advanced,
        // so the email option moves up one row. The button still exists and stays in the group, so
        // the isSelected checks elsewhere keep working, but no one can click it.
        if (!"c".equals(Common.getVendorId())) {
            methodSelPanel.add(methodPhone);
            methodPhone.setBounds(20, y, 400, 20);
            methodPhone.addActionListener(xActionChangeListener);
            y += 20;
        }

        methodEmail = new JRadioButton(Common.getStr("ModuleActivationDialog.MethodSelPanel.Method.Email"));
        methodSelPanel.add(methodEmail);
        methodEmail.setBounds(20, y, 400, 20);
        methodEmail.addActionListener(xActionChangeListener);
        y += 20;

        //Online method is not added to the panel
        methodOnline = new JRadioButton(Common.getStr("ModuleActivationDialog.MethodSelPanel.Method.Online"));
        methodOnline.setBounds(20, 125, 400, 20);
        methodOnline.addActionListener(xActionChangeListener);

        // Makes the choices mutually exclusive. No button starts selected, so Next on
        // methodSelPanel stays disabled until the user picks one.
        ButtonGroup xMethodButtonGroup = new ButtonGroup();
        xMethodButtonGroup.add(methodHaveActKey);
        xMethodButtonGroup.add(methodPhone);
        xMethodButtonGroup.add(methodEmail);
        xMethodButtonGroup.add(methodOnline);

        //actKeyPanel
        actKeyPanel = new JPanel();
        actKeyPanel.setBorder(new TitledBorder(Common.getStr("ModuleActivationDialog.ActKeyPanel.Title")));
        actKeyPanel.setBounds(10, 20, 600, iPanelHeight);
        actKeyPanel.setLayout(null);
        add(actKeyPanel);

        JLabel xActKeyLabel1 = new JLabel(Common.getStr("ModuleActivationDialog.ActKeyPanel.Prompt1"));
        actKeyPanel.add(xActKeyLabel1);
        xActKeyLabel1.setBounds(10, 20, 450, 20);

        JLabel xActKeyLabel2 = new JLabel(Common.getStr("ModuleActivationDialog.ActKeyPanel.Prompt2"));
        actKeyPanel.add(xActKeyLabel2);
        xActKeyLabel2.setBounds(10, 45, 150, 20);

        actKeyField = new TextFieldWithContextMenu();
        actKeyPanel.add(actKeyField);
        actKeyField.setBounds(160, 45, 150, 20);
        actKeyField.getDocument().addDocumentListener(xTextFieldListener);

        //phonePanel
        phonePanel = new JPanel();
        phonePanel.setBorder(new TitledBorder(Common.getStr("ModuleActivationDialog.PhonePanel.Title")));
        phonePanel.setBounds(10, 20, 600, iPanelHeight);
        phonePanel.setLayout(null);
        add(phonePanel);

        phoneTextArea = new TextAreaWithContextMenu();
        phonePanel.add(phoneTextArea);
        phoneTextArea.setBounds(10, 20, 580, 100);
        phoneTextArea.setEditable(false);
        phoneTextArea.setLineWrap(true);
        phoneTextArea.setWrapStyleWord(true);
        // Background taken from a panel so the read-only text reads as a label rather than an
        // input.
        phoneTextArea.setBackground(resultPanel.getBackground());

        JLabel xPhoneActKeyLabel = new JLabel(Common.getStr("ModuleActivationDialog.PhonePanel.ActKeyPrompt"));
        phonePanel.add(xPhoneActKeyLabel);
        xPhoneActKeyLabel.setBounds(10, 120, 100, 20);

        phoneActKeyField = new TextFieldWithContextMenu();
        phonePanel.add(phoneActKeyField);
        phoneActKeyField.setBounds(110, 120, 150, 20);
        phoneActKeyField.getDocument().addDocumentListener(xTextFieldListener);

        //emailPanel
        emailPanel = new JPanel();
        emailPanel.setBorder(new TitledBorder(Common.getStr("ModuleActivationDialog.EmailPanel.Title")));
        emailPanel.setBounds(10, 20, 600, iPanelHeight);
        emailPanel.setLayout(null);
        add(emailPanel);

        emailTextArea = new TextAreaWithContextMenu();
        emailPanel.add(emailTextArea);
        emailTextArea.setBounds(10, 20, 580, 120);
        emailTextArea.setEditable(false);
        emailTextArea.setLineWrap(true);
        emailTextArea.setWrapStyleWord(true);
        emailTextArea.setBackground(resultPanel.getBackground());

        //onlinePanel
        onlinePanel = new JPanel();
        onlinePanel.setBorder(new TitledBorder(Common.getStr("ModuleActivationDialog.OnlinePanel.Title")));
        onlinePanel.setBounds(10, 20, 600, iPanelHeight);
        onlinePanel.setLayout(null);
        add(onlinePanel);

        //buttons:
        y = 20 + iPanelHeight + 10;

        prevButton = new JButton(Common.getStr("ModuleActivationDialog.Button.Prev"));
        add(prevButton);
        prevButton.setBounds(130, y, 150, 25);
        prevButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onPrevClick();
            }
        });

        nextButton = new JButton(Common.getStr("ModuleActivationDialog.Button.Next"));
        add(nextButton);
        nextButton.setBounds(290, y, 150, 25);
        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onNextClick();
            }
        });

        closeButton = new JButton(Common.getStr("ModuleActivationDialog.Button.Close"));
        add(closeButton);
        closeButton.setBounds(450, y, 150, 25);
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onCloseClick();
            }
        });

        y += 45;

        // Must come after the buttons exist, because setCurrentPanel calls updateControlsState,
        // which touches all three.
        setCurrentPanel(snPanel);

        //Set dialog size and show:
        setSize(630, y + 30);
        center();
    }

    public static void execute(JDialog xOwner, int iArea, boolean bAllowOnlyBase) {
        ModuleActivationDialog instance = new ModuleActivationDialog(xOwner, iArea, bAllowOnlyBase);
        instance.setVisible(true);
    }

    //Auxiliary routines:
    //Returns: byte[8] or null (if error)
    private byte[] parseKey(String s) {
        s = s.replace(":", "").replace("-", "").replace(".", "").replace(" ", "");
        if (s.length() != 16)
            return null;
        byte[] r = new byte[8];
        for (int i = 0; i < 8; i++) {
            try {
                r[i] = (byte) Integer.parseInt(s.substring(2*i, 2*i+2), 16);
            } catch (Exception xE) {
                Common.logException(xE);
                return null;
            }
        }
        return r;
    }

    /**
     * Used only for validation feedback; the parsed bytes are thrown away and parsed again when
     * they are needed.
     */
    private boolean isKeyCorrect(String s) {
        return parseKey(s) != null;
    }

    /**
     * Joins the eight octets as four dash-separated pairs, the dashes being characters parseKey
     * strips again. Null or any length other than 8 yields "???" instead of throwing.
     */
    public static String formatKey(byte[] key) {
        if (key == null || key.length != 8)
            return "???";
        return String.format("%s%s-%s%s-%s%s-%s%s", Common.formatOctetHex(key[0]), Common.formatOctetHex(key[1]),
                Common.formatOctetHex(key[2]), Common.formatOctetHex(key[3]),
                Common.formatOctetHex(key[4]), Common.formatOctetHex(key[5]),
                Common.formatOctetHex(key[6]), Common.formatOctetHex(key[7]));

    }

    //Update UI controls' state from the current data:
    private void updateControlsState() {
        if (currentPanel == snPanel) {
            // An empty field also fails parsing, so the field shows the error border until a full
            // key is typed.
            boolean snOk = isKeyCorrect(snField.getText());
            snField.setBorder(snOk ? defaultBorder : errorBorder);
            prevButton.setVisible(false);
            prevButton.setEnabled(false);
            nextButton.setVisible(true);
            nextButton.setEnabled(snOk);
            closeButton.setVisible(true);
            closeButton.setEnabled(true);
        } else if (currentPanel == resultPanel) {
            prevButton.setVisible(true);
            prevButton.setEnabled(true);
            nextButton.setVisible(true);
            nextButton.setEnabled(false);
            closeButton.setVisible(true);
            closeButton.setEnabled(true);
        } else if (currentPanel == methodSelPanel) {
            // Includes the phone and online buttons even when they are not on screen; they just
            // never become selected by a click.
            boolean methodSelected = methodHaveActKey.isSelected() || methodPhone.isSelected() || methodEmail.isSelected() || methodOnline.isSelected();
            prevButton.setVisible(true);
            prevButton.setEnabled(true);
            nextButton.setVisible(true);
            nextButton.setEnabled(methodSelected);
            closeButton.setVisible(true);
            closeButton.setEnabled(true);
        } else if (currentPanel == actKeyPanel) {
            boolean actKeyOk = isKeyCorrect(actKeyField.getText());
            actKeyField.setBorder(actKeyOk ? defaultBorder : errorBorder);
            prevButton.setVisible(true);
            prevButton.setEnabled(true);
            nextButton.setVisible(true);
            nextButton.setEnabled(actKeyOk);
            closeButton.setVisible(true);
            closeButton.setEnabled(true);
        } else if (currentPanel == phonePanel) {
            boolean actKeyOk = isKeyCorrect(phoneActKeyField.getText());
            phoneActKeyField.setBorder(actKeyOk ? defaultBorder : errorBorder);
            prevButton.setVisible(true);
            prevButton.setEnabled(true);
            nextButton.setVisible(true);
            nextButton.setEnabled(actKeyOk);
            closeButton.setVisible(true);
            closeButton.setEnabled(true);
        } else if (currentPanel == emailPanel) {
            prevButton.setVisible(true);
            prevButton.setEnabled(true);
            nextButton.setVisible(true);
            nextButton.setEnabled(false);
            closeButton.setVisible(true);
            closeButton.setEnabled(true);
        } else if (currentPanel == onlinePanel) {
        }
    }

    //Listeners:
    private void onPrevClick() {
        setPrevPanel();
    }

    private void onNextClick() {
        // Next acts on the panel being shown: it sends a request, moves to another panel, or
        // closes the dialog.
        if (currentPanel == snPanel) {
            // This local hides the field, and it is copied into this.sn only after a reply with
            // code 0, so a rejected serial never replaces one accepted earlier.
            byte[] sn = parseKey(snField.getText());
            // Checked again even though Next is disabled for bad input, because parsing is cheap
            // and the request needs the bytes.
            if (sn == null) return;

            Message xPreActivationRequest = new Message();
            try {
                // Request 78 carries the area as an int followed by the 8 serial bytes.
                xPreActivationRequest.putRequestHeader(78);
                xPreActivationRequest.putInt(area);
                xPreActivationRequest.putBin(sn);
            } catch (Exception xE) {
                Common.logException(xE);
                Common.fatalError(this, "PreActivationRequest construction error");
            }

            // No reply at all shows an error dialog and leaves the user on snPanel to retry.
            Message xPreActivationReply = ServerRequestor.request(xPreActivationRequest);
            if (xPreActivationReply == null) {
                reportMessagingError();
                return;
            }

            // The -1 defaults matter: if any extraction throws, the code resets to -1, which
            // matches no case and lands in the communication-error branch.
            int iResultCode = -1;
            int mn = -1;
            byte[] key = null;
            try {
                iResultCode = xPreActivationReply.extractInt();
                // The module number and key are read only when the code is 0, since only then are
                // they present in the reply.
                if (iResultCode == 0) {
                    mn = xPreActivationReply.extractInt();
                    key = xPreActivationReply.extractBin(8);
                }
            } catch (Exception xE) {
                Common.logException(xE);
                iResultCode = -1;
            }

            if (iResultCode == 0) {
                // Example: with allowOnlyBase set, mn = 5 or mn = -1 shows NotBaseModError, while
                // mn = 3 goes on to method selection.
                if (allowOnlyBase && (mn < 0 || mn > 4)) {
                    resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.NotBaseModError"));
                    setCurrentPanel(resultPanel);
                } else {
                    //Ok, show activation method selection panel:
                    this.sn = sn;
                    this.key = key;
                    setCurrentPanel(methodSelPanel);
                }
            } else if (iResultCode == 1) {
                resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.1"));
                setCurrentPanel(resultPanel);
            } else if (iResultCode == 2) {
                resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.2"));
                setCurrentPanel(resultPanel);
            } else if (iResultCode == 3) {
                resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.3"));
                setCurrentPanel(resultPanel);
            } else if (iResultCode == 5) {
                resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.5"));
                setCurrentPanel(resultPanel);
            } else {
                resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.ComError"));
                setCurrentPanel(resultPanel);
            }
        } else if (currentPanel == resultPanel) {
            // The result panel ends the wizard here, but its Next is disabled by
            // updateControlsState, so Close is the usual way out.
            dispose();
        } else if (currentPanel == methodSelPanel) {
            if (methodHaveActKey.isSelected()) {
                setCurrentPanel(actKeyPanel);
            } else if (methodPhone.isSelected()) {
                // The text template gets the serial and the key from the pre-activation reply as
                // its two arguments.
                phoneTextArea.setText(String.format(Common.getStr("ModuleActivationDialog.PhonePanel.Text"), formatKey(sn), formatKey(key)));
                setCurrentPanel(phonePanel);
            } else if (methodEmail.isSelected()) {
                // The OEM-specific address becomes the first template argument, before the serial
                // and key.
                String email = Common.getOEMString("ModActEmail");
                emailTextArea.setText(String.format(Common.getStr("ModuleActivationDialog.EmailPanel.Text"), email, formatKey(sn), formatKey(key)));
                setCurrentPanel(emailPanel);
            } else if (methodOnline.isSelected()) {
                setCurrentPanel(onlinePanel);
            }
        } else if (currentPanel == actKeyPanel) {
            // Both key-entry routes, typed directly or dictated by phone, end in the same
            // activation request.
            activationRequested(actKeyField.getText());
        } else if (currentPanel == phonePanel) {
            activationRequested(phoneActKeyField.getText());
        } else if (currentPanel == emailPanel) {
            dispose();
        } else if (currentPanel == onlinePanel) {
        }
    }

    private void onCloseClick() {
        dispose();
    }

    /**
     * Sends request 80 with the area, the stored serial and the parsed activation key, then shows
     * the text for the returned code on the result panel. Because the key panel was pushed, Prev
     * from the result returns to it for another attempt.
     */
    private void activationRequested(String sActKey) {
        byte[] actKey = parseKey(sActKey);
        // Guard for text that does not parse; Next is normally disabled in that case.
        if (actKey == null)
            return;

        Message xActivationRequest = new Message();
        try {
            xActivationRequest.putRequestHeader(80);
            xActivationRequest.putInt(area);
            xActivationRequest.putBin(sn);
            xActivationRequest.putBin(actKey);
        } catch (Exception xE) {
            Common.logException(xE);
            Common.fatalError(this, "ActivationRequest construction error");
        }

        Message xActivationReply = ServerRequestor.request(xActivationRequest);
        if (xActivationReply == null) {
            reportMessagingError();
            return;
        }

        // A reply that cannot be read stays at -1 and is reported through the communication-error
        // text.
        int iResultCode = -1;
        try {
            iResultCode = xActivationReply.extractInt();
        } catch (Exception xE) {
            Common.logException(xE);
        }

        if (iResultCode == 0) {
            resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.0"));
            setCurrentPanel(resultPanel);
            // Only a successful activation is written to the user log.
            UserLog.log(Common.getStr("UserLog.modules.activated"));
        } else if (iResultCode == 1) {
            resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.1"));
            setCurrentPanel(resultPanel);
        } else if (iResultCode == 2) {
            resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.2"));
            setCurrentPanel(resultPanel);
        } else if (iResultCode == 3) {
            resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.3"));
            setCurrentPanel(resultPanel);
        } else if (iResultCode == 4) {
            resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.4"));
            setCurrentPanel(resultPanel);
        } else if (iResultCode == 5) {
            resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.5"));
            setCurrentPanel(resultPanel);
        } else {
            resultTextArea.setText(Common.getStr("ModuleActivationDialog.ResultPanel.Result.ComError"));
            setCurrentPanel(resultPanel);
        }
    }

    /**
     * Separates a lost server connection from other request failures so the user sees which one
     * happened. The current panel is not changed, so the step can be retried.
     */
    private void reportMessagingError() {
        if (!Server.get().isConnected())
            Common.error(this, Common.getStr("ModuleActivationDialog.ResultPanel.Result.ComErrorNoConnection"));
        else
            Common.error(this, Common.getStr("ModuleActivationDialog.ResultPanel.Result.ComError"));
    }
}
