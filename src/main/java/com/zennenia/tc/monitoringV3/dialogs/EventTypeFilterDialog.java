/*
 * Lets the user choose which FilterFlags event types to show, with one checkbox per flag, and
 * returns an updated integer mask in which a set flag bit means that type is unchecked. execute
 * builds the dialog, runs init to lay out the checkbox list and buttons, shows the dialog, and
 * returns the mask field. Only onOkClick rewrites that field, so closing with Cancel returns the
 * mask that was passed in. The checkbox listeners and the All and Clear buttons together keep OK
 * disabled while no box is ticked.
 */
package com.zennenia.tc.monitoringV3.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.monitoringV3.sqlobjects.FilterFlags;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EventTypeFilterDialog extends TCDialog
{
    /**
     * Indexed in the same order as FilterFlags.values(), so index i in every loop refers to the
     * same flag.
     */
    protected JCheckBox[] eventTypeChecks = null;
    private JButton okButton;
    /**
     * Holds a set bit for each excluded flag; bits that belong to no FilterFlags value survive,
     * because onOkClick only touches each flag's own bits.
     */
    private int mask = 0;

    protected EventTypeFilterDialog(JDialog xOwnerFrame, String sTitle, int _mask)
    {
        super(xOwnerFrame, sTitle);
        this.mask = _mask;
    }
    
    protected EventTypeFilterDialog(JFrame xOwnerFrame, String sTitle, int _mask)
    {
        super(xOwnerFrame, sTitle);
        this.mask = _mask;
    }
    
    protected void init()
    {
        setLayout(new BorderLayout());
        
        JPanel listPanel = new JPanel();
        listPanel.setLayout(new GridLayout(0, 1, 3, 3));
        
        // Each row is taken as 20 pixels. If the list plus margin is taller than the owner, the
        // minimum height is capped at the owner's height; otherwise it is the list plus 80. With
        // 10 flags and a 600 pixel owner, 230 is not above 600, so the minimum size becomes 750 by
        // 280.
        if (20 * FilterFlags.values().length + 30 > getOwner().getHeight())
            setMinimumSize(new Dimension(750, getOwner().getHeight()));
        else
            setMinimumSize(new Dimension(750, 20 * FilterFlags.values().length + 80));
        
        
        // Centres the dialog over its owner using the dialog's current size.
        setLocation(getOwner().getX() + (getOwner().getWidth() - getWidth()) / 2, getOwner().getY() + (getOwner().getHeight() - getHeight()) / 2);
        
        setResizable(true);
        
        eventTypeChecks = new JCheckBox[FilterFlags.values().length];
        
        for (int i=0; i<FilterFlags.values().length; ++i)
        {
            
            JCheckBox checkBox = new JCheckBox(FilterFlags.values()[i].toString());
            eventTypeChecks[i] = checkBox;
            checkBox.setFocusPainted(false); //disable focus on a component
            
            // Enables OK as soon as any box is ticked and disables it when the last one is
            // unticked; okButton is assigned later in init, which works because this only runs on
            // a user click after init has finished.
            checkBox.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent xEvent) {
                    for (int i=0; i<eventTypeChecks.length; ++i) if (eventTypeChecks[i].isSelected())
                    {
                        okButton.setEnabled(true);
                        return;
                    }
                    
                    //no flag selected
                    okButton.setEnabled(false);
                }
            });
            
            // A clear bit means the type is shown, so its box starts ticked; for example, mask 0
            // ticks every box.
            checkBox.setSelected((mask & FilterFlags.values()[i].getMask()) == 0);
            
            listPanel.add(checkBox);
        }
        
        JScrollPane scrollPane = new JScrollPane(listPanel);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        // A fixed preferred height of 20 per row lets the scroll pane scroll when the dialog is
        // shorter than the list; the unit increment set above matches one row.
        listPanel.setPreferredSize(new Dimension(600, 20 * FilterFlags.values().length));
        add(scrollPane, BorderLayout.CENTER);
        
        
        JPanel bottomPanel = new JPanel();
        // Two equal columns: All and Clear on the left, OK and Cancel on the right.
        bottomPanel.setLayout(new GridLayout(1, 2, 0, 0));
        JPanel rightButtonPanel = new JPanel();
        rightButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        
        okButton = new JButton(Common.getStr("MonitoringViewParamPanel.EventFilterDialog.Ok"));
        okButton.setPreferredSize(new Dimension(160, 30));
        rightButtonPanel.add(okButton);
        okButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent xEvent) {onOkClick();}
        });
        
        JButton cancelButton = new JButton(Common.getStr("MonitoringViewParamPanel.EventFilterDialog.Cancel"));
        cancelButton.setPreferredSize(new Dimension(160, 30));
        rightButtonPanel.add(cancelButton);
        cancelButton.addActionListener(new ActionListener() {
            // Closes without touching mask, so execute returns the caller's original value.
            @Override public void actionPerformed(ActionEvent xEvent) {dispose();}
        });
        
        JPanel leftButtonPanel = new JPanel();
        leftButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        JButton allButton = new JButton(Common.getStr("MonitoringViewParamPanel.EventFilterDialog.All"));
        allButton.setPreferredSize(new Dimension(160, 30));
        leftButtonPanel.add(allButton);
        allButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent xEvent) {onAllClick();}
        });
        
        JButton clearButton = new JButton(Common.getStr("MonitoringViewParamPanel.EventFilterDialog.Clear"));
        clearButton.setPreferredSize(new Dimension(160, 30));
        leftButtonPanel.add(clearButton);
        clearButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent xEvent) {onClearClick();}
        });
        
        bottomPanel.add(leftButtonPanel);
        bottomPanel.add(rightButtonPanel);
        add(bottomPanel, BorderLayout.SOUTH);
    }
    
    public static int execute(JFrame owner, int mask)
    {
        EventTypeFilterDialog instance = new EventTypeFilterDialog(owner, Common.getStr("MonitoringViewParamPanel.KeepTitle"), mask);
        instance.init();
        instance.setVisible(true);
        // mask is read as soon as setVisible returns, so it holds the edited value only if
        // onOkClick has run by then.
        return instance.mask;
    }
    
    protected void onOkClick()
    {
        for(int i=0; i<FilterFlags.values().length; ++i)
        {
            int flagMask = FilterFlags.values()[i].getMask();
            // Clears this flag's bits first and sets them again only for an unticked box, leaving
            // bits outside every flag mask unchanged. For example, with flag mask 4, mask 5 and
            // the box ticked, 5 & ~4 gives 1, so 1 remains.
            mask &= ~flagMask;
            if(!eventTypeChecks[i].isSelected())
                mask |= flagMask;
        }
        dispose();
    }
    
    protected void onAllClick()
    {
        for(int i=0; i<eventTypeChecks.length; ++i)
            eventTypeChecks[i].setSelected(true);
        // setSelected does not fire the checkboxes' action listeners, so the OK state is set here
        // directly.
        okButton.setEnabled(true);
    }
    
    protected void onClearClick()
    {
        for(int i=0; i<eventTypeChecks.length; ++i)
            eventTypeChecks[i].setSelected(false);
        // Disabled for the same reason that All enables it directly: no box is now ticked.
        okButton.setEnabled(false);
    }
}
