/*
 * String editor for a host name. getData rejects text longer than MAX_NAME_LENGTH characters or
 * containing any character from FORBIDDEN_SYMBOLS by throwing IncompleteEntityException. Empty
 * text passes both checks.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTextField;

public class SwingPanelWindowsHostNameField extends SwingPanelDataEditor<String> {
    /**
     * Space and underscore are on this list too, so for example "my pc" and "my_pc" are both
     * rejected.
     */
    private static final String FORBIDDEN_SYMBOLS = "/\\[]\":;|<>+=,?* _";
    private static final int MAX_NAME_LENGTH = 15;
    
    JTextField textField = new TextFieldWithContextMenu();

    public SwingPanelWindowsHostNameField() {
        setLayout(new GridBagLayout());

        this.add(textField, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
       
        fillListeners();
    }
    @Override
    protected void setDataImplementation(String data) {
        textField.setText(data);
    }

    @Override
    public String getData() throws IncompleteEntityException {
        if(textField.getText().length() > MAX_NAME_LENGTH) {
            throw new IncompleteEntityException(Common.getStr("MiscMOLockers.Error"));
            
        }
        for(Character c: textField.getText().toCharArray()) {
            if(FORBIDDEN_SYMBOLS.indexOf(c) != -1) {
                throw new IncompleteEntityException(Common.getStr("MiscMOLockers.Error"));
            }
        }
        return textField.getText();
    }
}
