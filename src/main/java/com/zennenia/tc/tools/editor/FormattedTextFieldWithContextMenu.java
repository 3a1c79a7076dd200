/*
 * A formatted text field that attaches the shared text popup menu in each constructor, after any
 * formatter has been handed to the superclass.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.StdTextPopupMenu;

import javax.swing.JFormattedTextField;

public class FormattedTextFieldWithContextMenu extends JFormattedTextField {
    public FormattedTextFieldWithContextMenu() {
        StdTextPopupMenu.addPopupMenuTo(this);
    }
    
    public FormattedTextFieldWithContextMenu(JFormattedTextField.AbstractFormatter formatter){
        super(formatter);
        StdTextPopupMenu.addPopupMenuTo(this);
    }
}
