package com.zennenia.tc.tools.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPasswordField;

/**
 * String editor over a password field; the text is masked on screen.
 */
public class SwingPanelPasswordField extends SwingPanelDataEditor<String> {
    private final JPasswordField passwordField = new JPasswordField();

    public SwingPanelPasswordField() {
        setLayout(new GridBagLayout());

        this.add(passwordField, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fillListeners();
    }

    @Override
    protected void setDataImplementation(String data) {
        passwordField.setText(data);
    }

    @Override
    public String getData() {
        // getPassword returns a char array, so a new String is built on every call; an empty field
        // gives an empty string, never null.
        return new String(passwordField.getPassword());
    }

    @Override
    public void setEnabled(boolean enabled) {
        passwordField.setEnabled(enabled);
    }

    @Override
    public void setEditable(boolean editable) {
        passwordField.setEditable(editable);
        // The field is changed first, then the base editor is told, so both keep the same editable
        // state.
        super.setEditable(editable);
    }
}
