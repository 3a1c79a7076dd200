/*
 * Edits a CondVoltage through three check boxes: two map to bit 0 and bit 1 of its voltage set,
 * and the third maps to its online-only flag. setValue must be called first, because it supplies
 * the object that each box click writes into. After each write, every registered EditorListener is
 * told the data changed.
 */
package com.zennenia.tc.event.condhelpers;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.cond.CondVoltage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VoltageSetEditor extends JPanel
{
    private Vector<EditorListener> m_xListeners = new Vector<EditorListener>();

    private CondVoltage m_xValue;

    private JCheckBox m_xBatteryCheckBox;
    private JCheckBox m_xOnlineCheckBox;
    private JCheckBox m_xOnlineOnlyCheck;

    public VoltageSetEditor()
    {
        // With no layout manager, every child is placed by setBounds, and setSize fixes the panel
        // at 460 by 60 to hold them.
        setLayout(null);

        JLabel xPrefixLabel = new JLabel(Common.getStr("VoltageSetEditor.Events"));
        add(xPrefixLabel);
        xPrefixLabel.setBounds(0, 0, 100, 20);

        ActionListener xActionListener = new ActionListener()
            {
                public void actionPerformed(ActionEvent xEvent)
                {
                    onDataChanged();
                }
            };

        m_xBatteryCheckBox = new JCheckBox(Common.getStr("VoltageSetEditor.ToBattery"));
        add(m_xBatteryCheckBox);
        m_xBatteryCheckBox.setBounds(100, 0, 250, 20);
        m_xBatteryCheckBox.addActionListener(xActionListener);

        m_xOnlineCheckBox = new JCheckBox(Common.getStr("VoltageSetEditor.ToLine"));
        add(m_xOnlineCheckBox);
        m_xOnlineCheckBox.setBounds(100, 20, 250, 20);
        m_xOnlineCheckBox.addActionListener(xActionListener);

        m_xOnlineOnlyCheck = new JCheckBox(Common.getStr("CondEditor.OnlineOnly"));
        add(m_xOnlineOnlyCheck);
        m_xOnlineOnlyCheck.setBounds(0, 40, 500, 20);
        m_xOnlineOnlyCheck.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent xEvent)
                {
                    onDataChanged();
                }
            });

        setSize(460, 60);
    }

    protected void onDataChanged()
    {
        // Clearing bits 0 and 1 first lets the boxes fully decide them: a set of 0x3 with only the
        // battery box ticked goes to 0x0, then 0x1.
        m_xValue.setVoltageSet(m_xValue.getVoltageSet() & 0xffffffc);

        if (m_xBatteryCheckBox.isSelected())
            m_xValue.setVoltageSet(m_xValue.getVoltageSet() | 0x1);

        if (m_xOnlineCheckBox.isSelected())
            m_xValue.setVoltageSet(m_xValue.getVoltageSet() | 0x2);

        if (m_xOnlineOnlyCheck.isSelected())
            m_xValue.setOnlineOnly(true);
        else
            m_xValue.setOnlineOnly(false);

        // Listeners run only after the value is fully updated, so they read the new state.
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

    public void setValue(CondVoltage xValue)
    {
        m_xValue = xValue;

        // setSelected fires no action events, so loading a value neither triggers onDataChanged
        // nor notifies listeners.
        m_xBatteryCheckBox.setSelected((m_xValue.getVoltageSet() & 0x1) != 0);
        m_xOnlineCheckBox.setSelected((m_xValue.getVoltageSet() & 0x2) != 0);
        m_xOnlineOnlyCheck.setSelected(m_xValue.getOnlineOnly());
    }

    /**
     * Returns the same object passed to setValue, which the boxes have been changing in place.
     */
    public CondVoltage getValue()
    {
        return m_xValue;
    }
}
