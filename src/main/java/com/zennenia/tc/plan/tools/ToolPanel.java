/*
 * Builds a strip of six plan-editing tool buttons in one ButtonGroup, so only one can be selected,
 * and the first is selected at start. Clicking any button notifies the panel's Notifier listeners.
 * Those listeners can then call createXorMark to get the mark made by whichever button is
 * selected.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.plan.xormark.XorMark;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class ToolPanel extends JPanel implements Notifier
{
    public enum Layout
    {
        HORIZONTAL,
        VERTICAL
    }
    
    /**
     * Holds the buttons in display order; index 0 is preselected, and createXorMark scans them in
     * this order.
     */
    private final List<ToolButton> buttons;
        
    public ToolPanel(Layout layout)
    {
        this.buttons = new ArrayList<>();
        initComponents(layout);
    }
    
    public ToolPanel()
    {
        this.buttons = new ArrayList<>();
        initComponents(Layout.VERTICAL);
    }
    
    private void initComponents(Layout layout)
    {
        this.buttons.add(new CursorToolButton());
        this.buttons.add(new PolyToolButton());
        this.buttons.add(new TextToolButton());
        this.buttons.add(new ApToolButton());
        this.buttons.add(new CameraToolButton());
        this.buttons.add(new AlarmLineToolButton());
        
        ActionListener buttonActionListener = (e) -> 
        {
            notifyNotifierListeners();
        };
        
        ButtonGroup bg = new ButtonGroup();
        for (ToolButton b : buttons)
        {
            bg.add(b);
            b.addActionListener(buttonActionListener);
        }
        // Preselecting index 0 gives createXorMark a selected button before any click; setSelected
        // does not fire an action event, so listeners are not notified here.
        this.buttons.get(0).setSelected(true);
        
        setLayout(new FlowLayout(layout == Layout.HORIZONTAL? FlowLayout.LEADING: FlowLayout.LEFT, 0, 0));
        // Allows 40 px per button along the main axis; for example, six buttons give 240 x 40
        // horizontally or 40 x 240 vertically.
        if (layout == Layout.HORIZONTAL)
            this.setSize(40 * this.buttons.size(), 40);
        else
            this.setSize(40, 40 * this.buttons.size());
        
        for (ToolButton b : buttons)
            add(b);   
    }
    
    /**
     * Returns the mark of the first selected button found, or null when none is selected.
     */
    public XorMark createXorMark()
    {
        for (ToolButton b : this.buttons)
        {
            if (b.isSelected())
                return b.createXorMark();
        }
        return null;
    }
    
    public void setButtonsEnabled(boolean enabled)
    {
        this.buttons.forEach((b) ->
        {
            b.setEnabled(enabled);
        });
    }
}
