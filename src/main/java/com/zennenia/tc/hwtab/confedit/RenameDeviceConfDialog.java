/*
 * Lets the user rename a DeviceConf through a small dialog with a name field, OK and Cancel.
 * execute fills the field with the current name when there is one, sets the OK button's state and
 * shows the dialog. It then reads result after setVisible returns. Each edit is checked by the
 * validator to enable or disable OK. On OK with a changed name, the name is stored through
 * saveConfigToSql.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RenameDeviceConfDialog extends TCDialog {

    private JLabel nameString;
    private JTextField name;
    private JButton okButton;
    private JButton cancelButton;
    private AbstractTextFieldValidator nameValidator;

    DeviceConf conf;
    /**
     * Set by the OK and Cancel handlers, and read by execute after the dialog closes.
     */
    private boolean result;

    public RenameDeviceConfDialog(JDialog xOwner, String windowName) {
        super(xOwner, windowName);
        initialize();
    }

    public RenameDeviceConfDialog(JFrame xOwner, String windowName) {
        super(xOwner, windowName);
        initialize();
    }

    private void initialize() {
        // Absolute positioning: every component is placed with setBounds inside the fixed 333×100
        // window.
        setLayout(null);
        setResizable(false);

        setSize(333, 100);
        center();

        nameString = new JLabel(Common.getStr("DeviceConfEditor.Name"));
        nameString.setBounds(5, 5, 50, 20);
        add(nameString);
        name = new RestrictedField(200);
        name.setBounds(60, 5, 250, 20);
        name.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {

            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                onFieldsEdit();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onFieldsEdit();
            }
        });
        add(name);

        nameValidator = new AbstractTextFieldValidator() {
            @Override
            public boolean validate(String value) {
                // Before execute sets conf, every value is invalid.
                if( conf == null )
                    return false;
                // Keeping the current name of a named config is valid without calling checkName.
                // Any other value is valid only when checkName returns an empty string.
                return (conf.isHaveName() && conf.toString().equals(value)) || conf.checkName(value).length() == 0;
            }
        };
        nameValidator.bindTo(name);

        okButton = new JButton(Common.getStr("Common.ok"));
        okButton.setBounds(105, 30, 100, 20);
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onOkButtonClicked();
            }
        });
        add(okButton);

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.setBounds(210, 30, 100, 20);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onCancelButtonClicked();
            }
        });
        add(cancelButton);

        result = false;
    }

    private void onFieldsEdit() {
        // OK is enabled only while the name is valid; Cancel stays available.
        if (nameValidator.validate()) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }

    private void onOkButtonClicked() {
        result = true;
        dispose();
    }

    private void onCancelButtonClicked() {
        result = false;
        dispose();
    }

    public boolean execute(DeviceConf conf) {
        this.conf = conf;
        // For an unnamed config, the field keeps whatever text it already holds.
        if( conf.isHaveName() )
            name.setText(conf.toString());
        // Needed because setText fires the document listener only when the text changes, and an
        // unnamed config calls no setText at all.
        onFieldsEdit();
        setVisible(true);
        if (result) {
            // An unchanged name returns false without saving, the same result as Cancel.
            if( conf.isHaveName() && conf.toString().equals(name.getText()) ){
                return false;
            } else {
                try{
                    // A failed save returns false, so the caller knows the name was not stored.
                    conf.saveConfigToSql( name.getText() );
                } catch (Exception ignored){
                    return false;
                }
            }
        }
        // Reached with true only when OK was pressed and saving did not throw.
        return result;
    }

}
