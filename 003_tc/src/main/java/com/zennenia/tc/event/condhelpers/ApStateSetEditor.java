package com.zennenia.tc.event.condhelpers;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.EditorListener;

import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Edits the set of AP state changes a condition reacts to (PARAM1 of an ON_APSTATECHA condition):
 * bit 1 = change to offline, bit 2 = change to online. Higher bits passed to setValue are kept.
 */
public class ApStateSetEditor extends JPanel
{
    private Vector<EditorListener> m_xListeners = new Vector<EditorListener>();
    private int m_iValue;

    private JCheckBox m_xToOfflineCheck;
    private JCheckBox m_xToOnlineCheck;

    public ApStateSetEditor()
    {
        setLayout(null);

        JLabel xPrefixLabel = new JLabel(Common.getStr("ApStateSetEditor.Events"));
        add(xPrefixLabel);
        xPrefixLabel.setBounds(0, 0, 180, 20);

        ActionListener xActionListener = xEvent -> onDataChanged();

        m_xToOfflineCheck = new JCheckBox(Common.getStr("ApStateSetEditor.ToOffline"));
        add(m_xToOfflineCheck);
        m_xToOfflineCheck.setBounds(180, 0, 160, 20);
        m_xToOfflineCheck.addActionListener(xActionListener);

        m_xToOnlineCheck = new JCheckBox(Common.getStr("ApStateSetEditor.ToOnline"));
        add(m_xToOnlineCheck);
        m_xToOnlineCheck.setBounds(340, 0, 160, 20);
        m_xToOnlineCheck.addActionListener(xActionListener);

        setSize(500, 20);
        setValue(0);
    }

    protected void onDataChanged()
    {
        m_iValue &= ~3;
        if (m_xToOfflineCheck.isSelected())
            m_iValue |= 1;
        if (m_xToOnlineCheck.isSelected())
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
        m_xToOfflineCheck.setSelected((m_iValue & 1) != 0);
        m_xToOnlineCheck.setSelected((m_iValue & 2) != 0);
    }

    public int getValue()
    {
        return m_iValue;
    }
}
