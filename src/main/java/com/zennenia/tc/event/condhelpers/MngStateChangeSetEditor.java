/*
 * Shows a row of three checkboxes that edit a bit set held as an int: 1 for the Normal box, 2 for
 * Locked and 4 for Unlocked. setValue pushes an int into the boxes without notifying anyone. A
 * click on any box runs onDataChanged, which rebuilds the box bits from the boxes and then tells
 * each registered EditorListener, which can read the result through getValue.
 */
package com.zennenia.tc.event.condhelpers;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.EditorListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MngStateChangeSetEditor extends JPanel
{
    /**
     * Told after each user click; setValue alone does not reach them.
     */
    private Vector<EditorListener>	m_xListeners;
    private int						m_iValue;
    
    private JCheckBox               m_xNormalCheck;
    private JCheckBox               m_xLockedCheck;
    private JCheckBox               m_xUnlockedCheck;
    
    
	public MngStateChangeSetEditor()
	{
		m_xListeners = new Vector<EditorListener>();
		
		// No layout manager, so each child is placed with setBounds and the panel fixes its own
		// size.
		setLayout(null);

        JLabel xPrefixLabel = new JLabel(Common.getStr("MngStateSetEditor.Events"));
        add(xPrefixLabel);
        xPrefixLabel.setBounds(0,0,180,20);
        
        // One listener is shared by all three boxes, so any click recomputes the whole value.
        ActionListener xActionListener =
            new ActionListener()
            {
                public void actionPerformed(ActionEvent xEvent)
                {
                    onDataChanged();
                 }
            };

        m_xNormalCheck = new JCheckBox(Common.getStr("MngStateSetEditor.ToNormal"));
        add(m_xNormalCheck);
        m_xNormalCheck.setBounds(180,0,110,20);
        m_xNormalCheck.addActionListener(xActionListener);
        
        m_xLockedCheck = new JCheckBox(Common.getStr("MngStateSetEditor.ToLocked"));
        add(m_xLockedCheck);
        m_xLockedCheck.setBounds(290,0,140,20);
        m_xLockedCheck.addActionListener(xActionListener);
        
        m_xUnlockedCheck = new JCheckBox(Common.getStr("MngStateSetEditor.ToUnlocked"));
        add(m_xUnlockedCheck);
        m_xUnlockedCheck.setBounds(430,0,140,20);
        m_xUnlockedCheck.addActionListener(xActionListener);

        setSize(580,20);
        // Starts with every box cleared and the value zero; no listener is told.
        setValue(0);
	}
	
    protected void onDataChanged()
    {
        m_iValue &= 0xFFFFFF8;
        
        // Each selected box adds its bit, so Normal plus Unlocked gives 1 | 4 = 5.
        if (m_xNormalCheck.isSelected())
            m_iValue |= 1;
        if (m_xLockedCheck.isSelected())
            m_iValue |= 2;
        if (m_xUnlockedCheck.isSelected())
            m_iValue |= 4;
        
        for (EditorListener xListener : m_xListeners)
            xListener.onDataChanged();

    }
    
	public void addListener(EditorListener xListener)
    {
	    m_xListeners.add(xListener);
    }

    public void removeListener(EditorListener xListener)
    {
        m_xListeners.remove(xListener);
    }

    public void setValue(int iValue)
    {
        // Stored as given, so getValue returns it unchanged even with bits beyond the three boxes;
        // 6 selects Locked and Unlocked.
        m_iValue = iValue;
        
        m_xNormalCheck.setSelected((m_iValue & 1) != 0);
        m_xLockedCheck.setSelected((m_iValue & 2) != 0);
        m_xUnlockedCheck.setSelected((m_iValue & 4) != 0);
    }
    
    public int getValue()
    {
        return m_iValue;
    }
}
