/*
 * Prompts for a device password and uses it to decrypt each V3 configuration reply in the given
 * array. The OK button's enabled state follows the length validator on every edit, and Enter
 * triggers OK only while the button is enabled. OK tries decryptData on every V3 reply. If none
 * throws, the dialog hides; otherwise a wrong-password label appears and the dialog stays open for
 * another try. execute reads the outcome once setVisible(true) returns and packs it into an
 * InputResult.
 */
package com.zennenia.tc.eth;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.EmptyValidator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EthInputDevicePasswordDialog extends TCDialog
{
    private final JPasswordField passwordField;
    /**
     * Bounded by EthSetConf.PASSWORD_MAX_LENGTH, the same limit that EthSetConf applies when it
     * packs passwords.
     */
    private final EmptyValidator passwordValidator = new EmptyValidator(0, EthSetConf.PASSWORD_MAX_LENGTH);
    private final JButton okButton;
    /**
     * Stays false on Cancel or when the window is closed, so execute returns no password in those
     * cases.
     */
    private boolean validPassword = false;

    /**
     * password is null whenever result is false.
     */
    public static class InputResult
    {
        public final boolean result;
        public final char[] password;

        InputResult(boolean result, char[] password)
        {
            this.result = result;
            this.password = password;
        }
    }

    public static InputResult execute(JDialog xOwnerFrame, EthGetConfReply[] getConfReplies)
    {
        EthInputDevicePasswordDialog instance = new EthInputDevicePasswordDialog(xOwnerFrame, getConfReplies);
        instance.setVisible(true);

        // JPasswordField.getPassword returns a new char array, so the caller receives its own copy
        // of the text.
        return new InputResult(instance.validPassword, instance.validPassword? instance.passwordField.getPassword() : null);
    }

    public EthInputDevicePasswordDialog(JDialog xOwnerFrame, EthGetConfReply[] getConfReplies)
    {
        super(xOwnerFrame, Common.getStr("EthInputDevicePasswordDialog.Title"));

        setResizable(false);
        setSize(500, 125);
        center();

        setLayout(new GridBagLayout());

        JLabel inputPasswordLbl = new JLabel(Common.getStr("EthInputDevicePasswordDialog.Label"));
        JLabel wrongPasswordLabel = new JLabel(Common.getStr("EthInputDevicePasswordDialog.WrongPassword"));
        wrongPasswordLabel.setVisible(false);
        wrongPasswordLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());

        passwordField = new JPasswordField();
        passwordValidator.bindTo(passwordField);

        passwordField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent documentEvent)
            {
                onChanges();
            }

            @Override
            public void removeUpdate(DocumentEvent documentEvent)
            {
                onChanges();
            }

            @Override
            public void changedUpdate(DocumentEvent documentEvent)
            {
                onChanges();
            }

            private void onChanges()
            {
                // okButton is assigned only further down; this works because document events fire
                // only on edits made after construction.
                okButton.setEnabled(passwordValidator.validate());
            }
        });

        passwordField.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent keyEvent)
            {
                // Checks the enabled state so that Enter cannot bypass the validator.
                if(keyEvent.getKeyCode() == KeyEvent.VK_ENTER && okButton.isEnabled())
                {
                    okButton.doClick();
                }
            }
        });

        okButton = new JButton(Common.getStr("Common.ok"));
        JButton cancelButton = new JButton(Common.getStr("Common.cancel"));

        okButton.addActionListener(e ->
        {
            try
            {
                // Every V3 reply is decrypted with the same text; other reply types are skipped.
                // If a later reply fails, replies decrypted earlier stay decrypted.
                for(EthGetConfReply r : getConfReplies)
                {
                    char[] password = passwordField.getPassword();
                    if(r instanceof EthGetConfReplyV3)
                    {
                        ((EthGetConfReplyV3) r).decryptData(password);
                    }
                }

                validPassword = true;
            }
            catch (Exception ex)
            {
                // Any exception, not only a wrong password, ends up here and keeps the dialog
                // open.
                validPassword = false;
            }

            if(validPassword)
            {
                wrongPasswordLabel.setVisible(false);
                setVisible(false);
            }
            else
            {
                wrongPasswordLabel.setVisible(true);
            }
        });

        cancelButton.addActionListener(e -> setVisible(false));

        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.add(inputPasswordLbl, new GridBagConstraints(0, 0, GridBagConstraints.RELATIVE, 1, 0f, 0f, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mainPanel.add(passwordField, new GridBagConstraints(1, 0, GridBagConstraints.REMAINDER, 1, 1.f, 0f, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        mainPanel.add(wrongPasswordLabel, new GridBagConstraints(1, 1, 1, 1, 1.f, 0f, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 1.f, 0f, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 1.f, 0f, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        add(mainPanel, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 1.f, 0f, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Filler panel with weighty 1 that takes the spare height and pushes the buttons to the
        // bottom.
        add(new JPanel(), new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, GridBagConstraints.RELATIVE, 1.f, 1.f, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The wide left and right insets keep the two buttons narrower than the dialog.
        add(buttonPanel, new GridBagConstraints(0, 2, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1.f, 0f, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 100, 0, 100), 0, 0));
    }
}
