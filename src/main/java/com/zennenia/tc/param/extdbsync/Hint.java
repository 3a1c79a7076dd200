/*
 * A Swing panel that shows one validation message in a left-aligned row, red for ERROR and black
 * otherwise, with an optional help button. The help button is created on first use and is
 * afterwards only shown or hidden.
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.tools.HelpButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class Hint extends JPanel {
    private JLabel hintLabel;
    private HelpButton help;
    /**
     * Set false by init() and otherwise changed only through setAdded(). Hint does not read it
     * itself.
     */
    private boolean isAdded;
    private HintLevel hintLevel;

    public enum HintLevel{
        ERROR,
        WARNING,
    }

    private void init(){
        setLayout(new FlowLayout(FlowLayout.LEFT));
        hintLabel = new JLabel();
        add(hintLabel);
        isAdded = false;
    }

    public Hint(){
        init();
    }

    public void setHintText(String s){
        hintLabel.setText(s);
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean b){
        isAdded = b;
    }

    @Override
    public String toString(){
        return hintLabel.getText();
    }

    public HintLevel getLevel(){
        return hintLevel;
    }

    /**
     * Any level other than ERROR, including null, paints the text black.
     */
    public void setHintLevel(HintLevel hintLevel){
        this.hintLevel = hintLevel;
        if (hintLevel == HintLevel.ERROR) hintLabel.setForeground(Color.RED);
        else hintLabel.setForeground(Color.BLACK);
    }

    /**
     * The first call adds a 16x16 button to the panel. Later calls replace its text and re-show
     * it, since removeHelpMessage() only hides it.
     */
    public void setHelpMessage(String helpMessage){
        if (help == null){
            help = new HelpButton(helpMessage);
            help.setPreferredSize(new Dimension(16, 16));
            help.setFocusPainted(false);
            add(help);
        } else {
            help.setHelpMessage(helpMessage);
            help.setVisible(true);
        }
    }

    /**
     * Hides rather than removes, so the button object stays for reuse.
     */
    public void removeHelpMessage(){
        if (help == null) return;
        else help.setVisible(false);
    }
}
