/*
 * String editor for URLs. A UrlValidator is bound to the text field, and getData throws
 * IncompleteEntityException instead of returning text that fails validation. Callers therefore
 * have to handle that exception.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.validation.UrlValidator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTextField;

public class SwingPanelUrlField extends SwingPanelDataEditor<String> {
    private JTextField textField = new TextFieldWithContextMenu();
    private UrlValidator urlValidator = new UrlValidator();

    public SwingPanelUrlField() {
        setLayout(new GridBagLayout());

        this.add(textField, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        urlValidator.bindTo(textField);
       
        fillListeners();
    }
    @Override
    protected void setDataImplementation(String data) {
        textField.setText(data);
    }

    @Override
    public String getData() throws IncompleteEntityException {
        if(!urlValidator.validate()) {
            throw new IncompleteEntityException(Common.getStr("UrlField.Error"));
        }
        return textField.getText();
    }
}
