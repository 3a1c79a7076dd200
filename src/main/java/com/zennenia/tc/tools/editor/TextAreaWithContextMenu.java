/*
 * JTextArea whose constructors each pass their arguments to the superclass and then attach the
 * standard text popup menu.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.StdTextPopupMenu;

import javax.swing.JTextArea;

public class TextAreaWithContextMenu extends JTextArea {
    public TextAreaWithContextMenu(){
        super();
        StdTextPopupMenu.addPopupMenuTo(this);
    }
    
    public TextAreaWithContextMenu(int rows, int columns){
        super(rows, columns);
        StdTextPopupMenu.addPopupMenuTo(this);
    }
    
    public TextAreaWithContextMenu(String str){
        super(str);
        StdTextPopupMenu.addPopupMenuTo(this);
    }
}
