/*
 * Shows the stored MISC_PERSAUTOID_NEXTID parameter and lets the user replace it with a new
 * non-negative integer. On construction the dialog reads the current value from the PARAMI table
 * into a read-only field. Every edit to the second field reruns updateState, which enables the OK
 * button only when the validator accepts the text and the field is not empty. OK writes the parsed
 * value through Globals and closes the dialog; Cancel only closes it.
 */
package com.zennenia.tc.misc.persautoid;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MiscEditNextIdDialog extends TCDialog {
    JTextField nw;
    IntValueTextFieldValidator validator;
    JButton ok;

    public MiscEditNextIdDialog(final JFrame owner) {
        super(owner, Common.getStr("Misc.PersAutoId.CountValue"));
        setSize(305, 130);
        setLayout(null);

        JLabel curLabel = new JLabel(Common.getStr("Misc.PersAutoId.Cur"));
        curLabel.setBounds(5, 10, 90, 20);
        add(curLabel);
        JTextField cur = new TextFieldWithContextMenu();
        cur.setEditable(false);
        cur.setBounds(100, 10, 190, 20);
        add(cur);

        JLabel newLabel = new JLabel(Common.getStr("Misc.PersAutoId.New"));
        newLabel.setBounds(5, 35, 90, 20);
        add(newLabel);
        nw = new TextFieldWithContextMenu();
        nw.setBounds(100, 35, 190, 20);
        // Typing and deleting both re-check the OK button; changedUpdate reports attribute changes
        // rather than text edits, so it is left empty.
        nw.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateState();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateState();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // ignore
            }
        });
        add(nw);
        validator = new IntValueTextFieldValidator();
        // An empty field passes the validator, so updateState adds its own length check to keep OK
        // disabled until something is typed; values below 0 fail validation.
        validator.allowEmptyValue(true);
        validator.setMin(0l);
        validator.bindTo(nw);

        ok = new JButton(Common.getStr("Common.ok"));
        ok.setBounds(5, 60, 140, 30);
        add(ok);
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Exceptions from parsing or saving are caught here, and the dialog is disposed
                // either way.
                try {
                    Globals.get().setInt(
                            "MISC_PERSAUTOID_NEXTID",
                            Integer.parseInt(nw.getText())
                    );
                } catch (Exception ex) {
                }
                dispose();
            }
        });
        JButton cancel = new JButton(Common.getStr("Common.cancel"));
        cancel.setBounds(150, 60, 140, 30);
        add(cancel);
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        center();

        SqlConnection xConn = null;
        try {
            xConn = SqlPool.alloc();
            // If the parameter row is missing, the current-value field stays blank; the finally
            // block returns the connection to the pool whatever happens.
            ResultSet xRes = xConn.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='MISC_PERSAUTOID_NEXTID'");
            if (xRes != null && xRes.next()) {
                cur.setText(String.valueOf(xRes.getInt("PARAMVALUE")));
            }
        } catch (Exception x) {
            Common.logException(x);
            x.printStackTrace();
        } finally {
            SqlPool.release(xConn);
            xConn = null;
        }
        // Sets the initial button state: the new-value field is still empty, so OK starts
        // disabled.
        updateState();
    }

    private void updateState() {
        // Both conditions must hold: for example 12 enables OK, while an empty field (accepted by
        // the validator) and -3 (below the minimum) leave it disabled.
        ok.setEnabled(validator.validate() && nw.getText().length() > 0);
    }
}
