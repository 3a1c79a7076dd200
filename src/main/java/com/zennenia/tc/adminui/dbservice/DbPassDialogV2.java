/*
 * Shows a dialog where the user picks what to do with a database password: keep it, generate a new
 * one, type one in twice, or remove it. The static execute methods build the dialog, show it, and
 * return the password field once setVisible returns. That field stays null unless OK completes a
 * change. An empty string means remove the password, and any other value is the new password.
 * Every radio button shares one listener that calls updateFieldsState, so the two manual entry
 * rows are enabled only while the manual option is selected.
 */
package com.zennenia.tc.adminui.dbservice;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.PassTools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.border.LineBorder;

public class DbPassDialogV2 extends TCDialog {
    /**
     * Passed to both manual entry fields when they are built.
     */
    private static int MAX_PASS_LENGTH = 16;
    
    
    JLabel statusLabel;
    JLabel statusField;
    

    JLabel actionLabel;
    
    JRadioButton doNothingAction;
    
    JRadioButton setPassAutoAction;
    
    JRadioButton setPassManualAction;
    JLabel setPassManualPass1Label;
    RestrictedField setPassManualPass1Field;
    JLabel setPassManualPass2Label;
    RestrictedField setPassManualPass2Field;
    
    JRadioButton removePassAction;
    
    JButton okButton;
    JButton cancelButton;
    
    /**
     * Result handed back by execute. It is written only by setPasswordImpl, so cancel and "do
     * nothing" both leave it null.
     */
    private String password = null;

    private DbPassDialogV2(JFrame owner, String pass) {
        super(owner, Common.getStr("DbPassDialog.Title"));
        initComponents(pass);
    }

    private DbPassDialogV2(JDialog owner, String pass) {
        super(owner, Common.getStr("DbPassDialog.Title"));
        initComponents(pass);
    }

    /**
     * Lays out every control by hand with absolute bounds, moving the running y offset down one
     * row at a time. The final y then sets the window height.
     */
    public void initComponents(String pass) {
        final ActionListener actionOptionChaListener = new ActionListener() {
            public void actionPerformed(final ActionEvent xEvent) {
                updateFieldsState();
            }
        };
        setLayout(null);
        int y = 10;
        statusLabel = new JLabel( Common.getStr("DbPassDialog.StatusLabel") );
        statusLabel.setBounds(10, y, 250, 20);
        add(statusLabel);

        // Only the empty string counts as no password. Because "".equals(null) is false, a null
        // pass is shown as set.
        boolean isPassSet = !"".equals(pass);
        
        statusField = new JLabel(Common.getStr(isPassSet ? "DbPassStatus.Set" : "DbPassStatus.Empty"));
        statusField.setBorder(new LineBorder(Color.BLACK));
        statusField.setBounds(260, y, 100, 20);
        add(statusField);
        
        y += 25;
        actionLabel = new JLabel(Common.getStr("DbPassDialog.Action"));
        actionLabel.setBounds(10, y, 300, 20);
        add(actionLabel);

        y += 20;
        doNothingAction = new JRadioButton(Common.getStr("DbPassDialog.Action.DoNothing"));
        doNothingAction.setBounds(30, y, 300, 20);
        doNothingAction.addActionListener(actionOptionChaListener);
        add(doNothingAction);
        
        y += 20;
        setPassAutoAction = new JRadioButton(Common.getStr(isPassSet ? "DbPassDialog.Action.SetPassAuto.Cha" : "DbPassDialog.Action.SetPassAuto.New"));
        setPassAutoAction.setBounds(30, y, 300, 20);
        setPassAutoAction.addActionListener(actionOptionChaListener);
        add(setPassAutoAction);
        
        y += 20;
        setPassManualAction = new JRadioButton(Common.getStr("DbPassDialog.Action.SetPassManual"));
        setPassManualAction.setBounds(30, y, 300, 20);
        setPassManualAction.addActionListener(actionOptionChaListener);
        add(setPassManualAction);

        y += 20;
        setPassManualPass1Label = new JLabel(Common.getStr( "DbPassDialog.Action.SetPassManual.Pass1"));
        setPassManualPass1Label.setBounds(50, y, 150, 20);
        add(setPassManualPass1Label);

        setPassManualPass1Field = new RestrictedField(MAX_PASS_LENGTH);
        setPassManualPass1Field.setBounds(200, y, 150, 20);
        setPassManualPass1Field.setEnabled(false);
        add(setPassManualPass1Field);

        y += 20;
        setPassManualPass2Label = new JLabel(Common.getStr( "DbPassDialog.Action.SetPassManual.Pass2"));
        setPassManualPass2Label.setBounds(50, y, 150, 20);
        add(setPassManualPass2Label);

        setPassManualPass2Field = new RestrictedField(MAX_PASS_LENGTH);
        setPassManualPass2Field.setBounds(200, y, 150, 20);
        setPassManualPass2Field.setEnabled(false);
        add(setPassManualPass2Field);
            
        y += 20;
        removePassAction = new JRadioButton(Common.getStr("DbPassDialog.Action.RemovePass"));
        removePassAction.setBounds(30, y, 300, 20);
        removePassAction.addActionListener(actionOptionChaListener);
        // The remove option is created and grouped in every case, but it is added and given its
        // own row only when a password exists. With a password, y reaches 175 before the buttons
        // and 235 after them, so the height is 275. Without one, these are 155, 215 and 255.
        if (isPassSet) {
            add(removePassAction);
            y += 20;
        }

        y += 20;
        okButton = new JButton(Common.getStr("Common.ok"));
        okButton.setBounds(50, y, 150, 30);
        add(okButton);

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent xEvent) {
                onOkClick();
            }
        });

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.setBounds(210, y, 150, 30);
        add(cancelButton);

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent xEvent) {
                onCancelClick();
            }
        });
        y += 40;
        
        // The group makes the four options mutually exclusive, so onOkClick sees exactly one of
        // them selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(doNothingAction);
        bg.add(setPassAutoAction);
        bg.add(setPassManualAction);
        bg.add(removePassAction);
        
        doNothingAction.setSelected(true);

        setSize(380, y + 40);        
        // Runs after "do nothing" is preselected, so the manual fields and labels start out
        // disabled.
        updateFieldsState();
        center();
        
    }

    /**
     * Builds the dialog for a frame owner, shows it, and returns null, "" or a new password as set
     * by the OK handling.
     */
    public static String execute(JFrame owner, String pass) {
        DbPassDialogV2 d = new DbPassDialogV2(owner, pass);
        d.setVisible(true);
        return d.password;
    }

    public static String execute(JDialog owner, String pass) {
        DbPassDialogV2 d = new DbPassDialogV2(owner, pass);
        d.setVisible(true);
        return d.password;
    }
    
    /**
     * Checks the options in order. Only "do nothing" closes the dialog without storing a value.
     */
    private void onOkClick() {
        if (doNothingAction.isSelected())
            dispose();
        else if (setPassAutoAction.isSelected())
            setPasswordImpl(PassTools.genPass());
        else if (setPassManualAction.isSelected()) {
            // Checks run in this order: both entries must match, then the characters must pass
            // PassTools.checkPassChars, then the length must be at least one. Each failure shows
            // an error and returns, leaving the dialog open for another try.
            String s = new String(setPassManualPass1Field.getText());
            String srep = new String(setPassManualPass2Field.getText());            
            if (!s.equals(srep)) {
                Common.error(this, Common.getStr("DbPassDialog.ManualPass.DoNotMatch"));
                return;
            }
            if (!PassTools.checkPassChars(s)) {
                // The localized message is a format string that receives the allowed character
                // set.
                Common.error(this, String.format(Common.getStr("DbPassDialog.ManualPass.WrongChars"), PassTools.getPassChars()));
                return;
            }
            if (s.length() < 1) {
                Common.error(this, Common.getStr("DbPassDialog.ManualPass.ZeroLength"));
                return;
            }
            setPasswordImpl(s);
        } else if (removePassAction.isSelected())
            setPasswordImpl("");
    }

    /**
     * Closes without touching password, so execute returns null.
     */
    private void onCancelClick() {
        dispose();
    }
    
    /**
     * Enables both manual fields and their labels only for the manual option, and disables them
     * for every other choice.
     */
    private void updateFieldsState() {
        boolean b = setPassManualAction.isSelected();
        setPassManualPass1Field.setEnabled(b);
        setPassManualPass1Label.setEnabled(b);
        setPassManualPass2Field.setEnabled(b);
        setPassManualPass2Label.setEnabled(b);        
    }
    
    /**
     * Stores the value before dispose so that execute can read it once the dialog closes.
     */
    private void setPasswordImpl(String passwd) {
        password = passwd;
        dispose();
    }
}
