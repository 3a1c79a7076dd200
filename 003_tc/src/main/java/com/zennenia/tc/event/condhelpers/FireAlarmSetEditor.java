package com.zennenia.tc.event.condhelpers;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.EditorListener;

import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Edits the set of fire alarm events a condition reacts to (PARAM2 of an ON_FIREALARM condition):
 * bit 1 = alarm start, bit 2 = alarm end. Higher bits passed to setValue are kept.
 */
public class FireAlarmSetEditor extends JPanel
{
    private Vector<EditorListener> m_xListeners = new Vector<EditorListener>();
    private int m_iValue;

    private JCheckBox m_xStartAlarmCheck;
    private JCheckBox m_xFinishAlarmCheck;

    public FireAlarmSetEditor()
    {
        setLayout(null);

        JLabel xPrefixLabel = new JLabel(Common.getStr("FireAlarmSetEditor.Events"));
        add(xPrefixLabel);
        xPrefixLabel.setBounds(0, 0, 180, 20);

        ActionListener xActionListener = xEvent -> onDataChanged();

        m_xStartAlarmCheck = new JCheckBox(Common.getStr("FireAlarmSetEditor.StartAlarm"));
        add(m_xStartAlarmCheck);
        m_xStartAlarmCheck.setBounds(180, 0, 160, 20);
        m_xStartAlarmCheck.addActionListener(xActionListener);

        m_xFinishAlarmCheck = new JCheckBox(Common.getStr("FireAlarmSetEditor.FinishAlarm"));
        add(m_xFinishAlarmCheck);
        m_xFinishAlarmCheck.setBounds(340, 0, 160, 20);
        m_xFinishAlarmCheck.addActionListener(xActionListener);

        setSize(500, 20);
        setValue(0);
    }

    protected void onDataChanged()
    {
        m_iValue &= ~3;
        if (m_xStartAlarmCheck.isSelected())
            m_iValue |= 1;
        if (m_xFinishAlarmCheck.isSelected())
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
        m_xStartAlarmCheck.setSelected((m_iValue & 1) != 0);
        m_xFinishAlarmCheck.setSelected((m_iValue & 2) != 0);
    }

    public int getValue()
    {
        return m_iValue;
    }
}
