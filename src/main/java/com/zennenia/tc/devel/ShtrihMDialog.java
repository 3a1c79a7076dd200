package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.pay.shtrihm.ShtrihMException;
import com.zennenia.tc.pay.shtrihm.ShtrihMPrinter;

import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Developer dialog for the Shtrih-M fiscal printer on a local COM port: sends a beep or prints a
 * one-line refill receipt. The port is opened for each command and closed after it.
 */
public class ShtrihMDialog extends TCDialog {
    private final JTextField portField = new JTextField("COM1");
    private final JTextField passwordField = new JTextField("30");
    private final JTextField textField = new JTextField("Refill");
    private final JTextField valueField = new JTextField("1.00");

    public ShtrihMDialog(Window owner) {
        super(owner, "Shtrih M");
        setSize(400, 200);
        // Five rows of two cells hold the four label and field pairs, then the two buttons, placed
        // in the order they are added.
        setLayout(new GridLayout(5, 2, 5, 5));
        add(new JLabel("COM port:"));
        add(portField);
        add(new JLabel("Password:"));
        add(passwordField);
        add(new JLabel("Text:"));
        add(textField);
        add(new JLabel("Value:"));
        add(valueField);
        JButton beepButton = new JButton("Beep");
        beepButton.addActionListener(e -> run(false));
        add(beepButton);
        JButton refillButton = new JButton("Print refill");
        refillButton.addActionListener(e -> run(true));
        add(refillButton);
        center();
    }

    private void run(boolean printRefill) {
        try {
            // The password is parsed before the port is opened, so a non-numeric value fails
            // without touching the port.
            int password = Integer.parseInt(passwordField.getText().trim());
            ShtrihMPrinter printer = ShtrihMPrinter.open(portField.getText().trim());
            try {
                if (printRefill) {
                    // The value is parsed inside the inner try, so a bad amount still reaches the
                    // finally block and closes the port.
                    printer.printRefill(password, textField.getText(), Double.parseDouble(valueField.getText().trim()));
                } else {
                    printer.beep(password);
                }
            } finally {
                printer.close();
            }
        } catch (ShtrihMException e) {
            showError(e);
        } catch (RuntimeException e) {
            showError(e);
        }
    }

    private void showError(Exception e) {
        Common.logException(e);
        // String.valueOf turns a null message into the text "null" instead of passing null on.
        Common.error(this, String.valueOf(e.getMessage()));
    }
}
