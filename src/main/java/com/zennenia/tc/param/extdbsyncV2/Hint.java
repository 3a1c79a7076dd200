/*
 * Swing panel that shows one validation message. It holds a left-aligned label coloured by
 * severity, plus an optional help button added on first use. The owning query sets level, text and
 * help on a reused instance. isAdded is a flag stored for whoever places the panel on screen; this
 * class never changes it on its own.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class Hint extends JPanel {

    public enum HintLevel {
        ERROR,
        WARNING
    }
    
    private JLabel hintLabel;
    private HelpButton help;
    
    private boolean isAdded;
    
    /**
     * Null until setHintLevel is first called.
     */
    private HintLevel hintLevel;
    
    
    private void init() {
        setLayout(new FlowLayout(FlowLayout.LEFT));
        hintLabel = new JLabel();
        add(hintLabel);
        isAdded = false;
    }
    
    public Hint() {
        init();
    }
    
    public void setHintText(String text) {
        hintLabel.setText(text);
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean added) {
        this.isAdded = added;
    }
    
    @Override
    public String toString() {
        // Returns the label text, so a hint prints as its message.
        return hintLabel.getText();
    }

    public HintLevel getLevel() {
        return hintLevel;
    }

    public void setHintLevel(HintLevel lvl) {
        this.hintLevel = lvl;
        
        // Only ERROR gets the error colour; WARNING, and any other value, uses the normal theme
        // font colour.
        if (lvl == HintLevel.ERROR) {
            hintLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
        } else {
            hintLabel.setForeground(ColorHandler.ForegroundColor.THEME_FONT.getColor());
        }
    }
    
    public void setHelpMessage(String helpText) {
        // The button is created and added once; later calls reuse it and make it visible again
        // after removeHelpMessage hid it.
        if (help == null) {
            help = new HelpButton(helpText);
            help.setPreferredSize(new Dimension(16, 16));
            help.setFocusPainted(false);
            add(help);
        } else {
            help.setHelpMessage(helpText);
            help.setVisible(true);
        }
    }
    
    public void removeHelpMessage() {
        if (help == null) return;
        
        // Hidden, not removed, so that setHelpMessage can show it again.
        help.setVisible(false);
    }
    
}
