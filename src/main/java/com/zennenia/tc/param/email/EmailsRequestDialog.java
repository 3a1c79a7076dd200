/*
 * Asks for recipient addresses and sends a test email with the saved mail settings. The address
 * field is prefilled from the Configuration key EMailsRecipientsForTest. Pressing OK, or Enter in
 * the field, validates the text. Valid text is saved back to that key before
 * EMailSender.sendEMailTest is called, a success message appears only if that call returns true,
 * and the dialog then closes. Invalid text shows an error and leaves the dialog open. The close
 * button just disposes the dialog.
 */
package com.zennenia.tc.param.email;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.email.EMailSender;
import com.zennenia.tc.tools.validation.EMailsValidator;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 *
 * Диалог для тестовой отправки сообщений email
 *
 * Request dialog
 */
public class EmailsRequestDialog extends TCDialog {

    // Recipients e-mail address field
    private JTextField emailsField;
    /**
     * Bound to the address field; doOk checks it before anything is saved or sent.
     */
    private EMailsValidator eMailValidator;

    // Конструктор
    // constructor
    public EmailsRequestDialog(JDialog xOwner, String sTitle) {
        // The owner is the dialog that hosts the settings tab.
        super(xOwner, sTitle);
        initComponents();
    }
    
    // Визуализация
    // GUI
    private void initComponents() {
        setSize(600, 130);
        center();
        
        setLayout(null);
        
        JLabel xEmailsLabel = new JLabel(Common.getStr("EMailSender.Test.EMails"));
        xEmailsLabel.setBounds(10, 10, 200, 20);
        add(xEmailsLabel);
        emailsField = new TextFieldWithContextMenu();
        emailsField.setBounds(210, 10, 370, 20);
        add(emailsField);
        // Reuses the addresses from the last valid test.
        emailsField.setText(Configuration.get().getValue("EMailsRecipientsForTest"));
        emailsField.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Enter takes the same path as the OK button.
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    doOk();
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

        });
        emailsField.requestFocus();
        eMailValidator = new EMailsValidator(true);
        eMailValidator.bindTo(emailsField);
        JLabel xHintLabel = new JLabel(Common.getStr("EMailSender.Test.EMailsHint"));
        xHintLabel.setBounds(210, 30, 370, 20);
        add(xHintLabel);
        xHintLabel.setFont(xHintLabel.getFont().deriveFont(Font.ITALIC));

        JButton xOkButton = new JButton(Common.getStr("Common.ok"));
        xOkButton.setBounds(330, 60, 120, 30);
        add(xOkButton);
        xOkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                doOk();
            }
        });
        
        JButton xExitButton = new JButton(Common.getStr("ModuleActivationDialog.Button.Close"));
        xExitButton.setBounds(460, 60, 120, 30);
        add(xExitButton);
        xExitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                doExit();
            }
        });
    }
    
    // Действия
    // actions

    // Открыть
    // open
    public void execute()
    {
        // Only shows the dialog; all further work happens in the button and key handlers.
        setVisible(true);
    }
    
    // Действие по кнопке 'Подтвердить'
    // (ok) button action
    private void doOk() {
        // The addresses are saved only when valid, and before sending, so they are kept even if
        // sending fails.
        if (eMailValidator.validate()) {
            Configuration.get().setValue("EMailsRecipientsForTest", emailsField.getText());
            if (EMailSender.sendEMailTest(emailsField.getText(), this))
                Common.info(this, Common.getStr("EMailSender.Test.Success"));
            // Closes whether or not sendEMailTest returned true.
            dispose();
        }
        else
            Common.error(this, Common.getStr("EMailSender.Test.EMailsIncorrect"));
    }

    // Действие по кнопке 'Выйти'
    // (exit) button action
    private void doExit() {
        dispose();
    }
    
}
