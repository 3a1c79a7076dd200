/*
 * Edits the BLE service password, stored in MifareDbParams under qualifier "BLE" and key
 * "SERVICE_PASSWORD". The constructor lays out a label and a text field and reports each edit
 * through fireModification. cfgToControl loads the stored value, validateControl refuses a blank
 * entry, and controlToCfg writes the trimmed text back.
 */
package com.zennenia.tc.param.mifare.BLE;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class BleServiceControl extends MifareEditorControl
{
    private final JTextField passwordField;

    BleServiceControl ()
    {
        DocumentListener documentListener = new DocumentListener()
        {
            @Override
            public void removeUpdate (DocumentEvent e)
            {
                fireModification ();
            }

            @Override
            public void insertUpdate (DocumentEvent e)
            {
                fireModification ();
            }

            // Left empty because this event reports attribute changes, not edits to the text.
            @Override
            public void changedUpdate (DocumentEvent e)
            {
            }
        };

        JLabel passwordLabel = new JLabel (Common.getStr ("MifareEditTab.BLE.Service.Password"));
        passwordField = new TextFieldWithContextMenu ();
        // Each insert or removal, including the setText in cfgToControl, notifies the owning
        // editor through fireModification.
        passwordField.getDocument ().addDocumentListener (documentListener);

        setLayout (new GridBagLayout ());
        add (
            passwordLabel,
            new GridBagConstraints (
                0, 0, 1, 1,
                0.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets (0, 0, 0, 0), 0, 0
            )
        );

        // The field takes all spare width (weight 1.0) and sits 5 pixels right of the label.
        add (
            passwordField,
            new GridBagConstraints (
                1, 0, 1, 1,
                1.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets (0, 5, 0, 0), 0, 0
            )
        );
    }

    @Override
    public boolean validateControl ()
    {
        // Trimming means a whitespace-only entry such as "   " counts as empty and is refused with
        // a message.
        String password = passwordField.getText ().trim ();
        if (password.isEmpty ())
        {
            Common.info (this, Common.getStr ("MifareEditTab.BLE.Service.EmptyPassword"));
            return false;
        }

        return true;
    }

    @Override
    public void cfgToControl ()
    {
        String qualifier = "BLE";

        // Get password
        String password = MifareDbParams.getString (qualifier, "SERVICE_PASSWORD");
        // A missing or empty stored value shows the non-blank text "<SERVICE_PASSWORD>". That text
        // passes validateControl and is stored as-is if the user leaves it unchanged.
        if ((password == null) || password.isEmpty ())
            password = "<SERVICE_PASSWORD>";

        // Set password
        passwordField.setText (password);
    }

    @Override
    public void controlToCfg ()
    {
        String qualifier = "BLE";

        // Set password
        MifareDbParams.setString (qualifier, "SERVICE_PASSWORD", passwordField.getText ().trim ());
    }
}
