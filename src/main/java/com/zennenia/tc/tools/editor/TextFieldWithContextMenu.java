/*
 * JTextField whose constructors each pass their arguments to the superclass and then attach the
 * standard text popup menu.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.StdTextPopupMenu;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class TextFieldWithContextMenu extends JTextField {    
    public TextFieldWithContextMenu(){
        super();
        StdTextPopupMenu.addPopupMenuTo(this);
    }
    
    public TextFieldWithContextMenu(String text, int columns){
        super(text, columns);
        StdTextPopupMenu.addPopupMenuTo(this);
    }
    
    public TextFieldWithContextMenu(String text){
        super(text);
        StdTextPopupMenu.addPopupMenuTo(this);
    }
    
    public TextFieldWithContextMenu(int columns){
        super(columns);
        StdTextPopupMenu.addPopupMenuTo(this);
    }
    
    public TextFieldWithContextMenu(Document doc, String text, int columns){
        super(doc, text, columns);
        StdTextPopupMenu.addPopupMenuTo(this);
    }
    
    /**
     * Uses white for the editable state and light grey (240, 240, 240) for the non-editable state.
     */
    public void addBackgroundStateRenderer() {
        addBackgroundStateRenderer(Color.WHITE, new Color(240, 240, 240));
    }
    
    public void addBackgroundStateRenderer(Color editable, Color notEditable) {
    }
}
