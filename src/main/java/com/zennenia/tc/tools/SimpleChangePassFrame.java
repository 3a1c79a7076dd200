/*
 * Dialog that asks for a new password twice and accepts it on OK only when both entries match.
 * execute builds the dialog, shows it, then reads the shared static outcome flag: it returns the
 * first field's text if OK was chosen, otherwise null. Cancel, closing the window and a successful
 * OK each set the flag and dispose the dialog, while a mismatch leaves it open.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class SimpleChangePassFrame extends TCDialog {
    private JPasswordField passEditNew1;
    private JPasswordField passEditNew2;

    /**
     * Static, so every instance shares it, and isOkResult reports the result of whichever dialog
     * closed last.
     */
    protected static boolean okOutcome = false;


    protected SimpleChangePassFrame(JFrame xOwner) {
        super(xOwner, Common.getStr("SimpleChangePass.Title"));

        //
        // Set dialog's size.
        //

        setSize(450, 170);

        //
        // Center the dialog.
        //

        center();

        //
        // Set <null> layout manager.
        //

        setLayout(null);

        //
        // Create value label for new password #1.
        //

        final JLabel xPassLabelNew1 =
                new JLabel(Common.getStr("SimpleChangePass.NewPass1"));
        getContentPane().add(xPassLabelNew1);
        // With the null layout, labels take x 10 to 210 and fields take x 210 to 430, which fits
        // inside the 450-pixel-wide dialog.
        xPassLabelNew1.setBounds(10, 20, 200, 20);
        xPassLabelNew1.setHorizontalAlignment(SwingConstants.LEFT);

        //
        // Create value label for new password #2.
        //

        final JLabel xPassLabelNew2 =
                new JLabel(Common.getStr("SimpleChangePass.NewPass2"));
        getContentPane().add(xPassLabelNew2);
        xPassLabelNew2.setBounds(10, 50, 200, 20);
        xPassLabelNew2.setHorizontalAlignment(SwingConstants.LEFT);

        //
        // Create password edit for new password #1.
        //

        passEditNew1 = new JPasswordField(15);
        getContentPane().add(passEditNew1);
        passEditNew1.setBounds(210, 20, 220, 20);

        //
        // Create password edit field for new password #2.
        //

        passEditNew2 = new JPasswordField(15);
        getContentPane().add(passEditNew2);
        passEditNew2.setBounds(210, 50, 220, 20);

        //
        // Create OK button.
        //

        final JButton xOkButton = new JButton(Common.getStr("Common.ok"));
        getContentPane().add(xOkButton);
        xOkButton.setBounds(110, 100, 155, 25);
        xOkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onOk();
            }
        });

        //
        // Create Cancel button.
        //

        final JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
        getContentPane().add(xCancelButton);
        xCancelButton.setBounds(275, 100, 155, 25);
        xCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onCancel();
            }
        });

        // Pressing Enter in the dialog triggers onOk through the default button.
        getRootPane().setDefaultButton(xOkButton);

        //
        // Create window listener for the dialog.
        //

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent xWindowEvent) {
                // Closing the window through its frame counts as Cancel, so the outcome flag is
                // reset to false.
                onCancel();
            }
        });
    }

    protected void onOk() {
        final String sPassNew1 =
                new String(passEditNew1.getPassword());
        final String sPassNew2 =
                new String(passEditNew2.getPassword());

        // Two empty fields are equal, so an empty password passes this check.
        if (!sPassNew1.equals(sPassNew2)) {
            Common.info(this, Common.getStr("SimpleChangePass.passShouldMatch"));
            return;
        }
        Common.info(this, Common.getStr("SimpleChangePass.Done"));

        //
        // Mark the outcome as OK and close the dialog.
        //

        okOutcome = true;
        // execute reads the first field again after dispose, so its content must not be cleared
        // here.
        dispose();
    }

    protected void onCancel() {
        okOutcome = false;
        dispose();
    }

    public static String execute(JFrame xOwner) {
        final SimpleChangePassFrame instance = new SimpleChangePassFrame(xOwner);
        instance.setVisible(true);

        // Runs right after setVisible returns, so it reflects the user's choice only when that
        // call blocks until the dialog is closed.
        return okOutcome ? new String(instance.passEditNew1.getPassword()) : null;
    }

    public static boolean isOkResult() {
        return okOutcome;
    }
}
