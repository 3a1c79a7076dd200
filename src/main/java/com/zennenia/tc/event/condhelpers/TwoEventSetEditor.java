package com.zennenia.tc.event.condhelpers;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.EditorListener;

import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Edits a set of two events a condition reacts to: a label and one check box for bit 1 and one
 * for bit 2. Higher bits passed to setValue are kept.
 */
public class TwoEventSetEditor extends JPanel
{
    /**
     * Listeners run in the order they were added. Adding the same listener twice makes it run
     * twice.
     */
    private Vector<EditorListener> m_xListeners = new Vector<EditorListener>();
    private int m_iValue;

    private JCheckBox m_xBit1Check;
    private JCheckBox m_xBit2Check;

    /**
     * The arguments are the string ids of the label and of the two check boxes.
     */
    protected TwoEventSetEditor(String sLabelId, String sBit1Id, String sBit2Id)
    {
        setLayout(null);

        JLabel xPrefixLabel = new JLabel(Common.getStr(sLabelId));
        add(xPrefixLabel);
        xPrefixLabel.setBounds(0, 0, 180, 20);

        ActionListener xActionListener = xEvent -> onDataChanged();

        m_xBit1Check = new JCheckBox(Common.getStr(sBit1Id));
        add(m_xBit1Check);
        m_xBit1Check.setBounds(180, 0, 160, 20);
        m_xBit1Check.addActionListener(xActionListener);

        m_xBit2Check = new JCheckBox(Common.getStr(sBit2Id));
        add(m_xBit2Check);
        m_xBit2Check.setBounds(340, 0, 160, 20);
        m_xBit2Check.addActionListener(xActionListener);

        setSize(500, 20);
        // Runs last because setValue sets both check boxes, which must exist by then.
        setValue(0);
    }

    protected void onDataChanged()
    {
        // Only bits 1 and 2 are rebuilt from the boxes, and the mask 3 leaves higher bits alone.
        // For example, 13 with box 1 cleared becomes 12.
        m_iValue &= ~3;
        if (m_xBit1Check.isSelected())
            m_iValue |= 1;
        if (m_xBit2Check.isSelected())
            m_iValue |= 2;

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

    /**
     * Shows the value; listeners are not called.
     */
    public void setValue(int iValue)
    {
        m_iValue = iValue;
        // setSelected fires no ActionEvent, so onDataChanged does not run and the value just
        // stored is kept as given.
        m_xBit1Check.setSelected((m_iValue & 1) != 0);
        m_xBit2Check.setSelected((m_iValue & 2) != 0);
    }

    public int getValue()
    {
        return m_iValue;
    }
}
