/*
 * Single-line String editor wrapping a text field with a context menu; getData returns the text as
 * typed, with no validation.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.RestrictedField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTextField;

public class SwingPanelTextField extends SwingPanelDataEditor<String> {
    JTextField textField = new TextFieldWithContextMenu();

    public SwingPanelTextField() {
        setLayout(new GridBagLayout());

        this.add(textField, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
       
        fillListeners();
    }
    
    /**
     * Replaces the whole document, so any text already in the old document is not carried over.
     * fillListeners is run again after the swap because the document has changed.
     */
    public void setMaxTextLength(int length) {
        RestrictedField.RestrictedDocument document = new RestrictedField.RestrictedDocument();
        document.maxLength = length;
        textField.setDocument(document);
        fillListeners();
    }

    @Override
    protected void setDataImplementation(String data) {
        textField.setText(data);
    }

    @Override
    public String getData() {
        return textField.getText();
    }

    @Override
    public void setEnabled(boolean enabled) {
        textField.setEnabled(enabled);
    }

    @Override
    public void setEditable(boolean editable) {
        textField.setEditable(editable);
        super.setEditable(editable);
    }
}
