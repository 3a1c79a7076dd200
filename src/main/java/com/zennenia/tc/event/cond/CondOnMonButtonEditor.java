/*
 * A Swing panel that edits a CondOnMonButton through a label and a MonButtonCombo placed at
 * absolute bounds. setData moves the condition's button into the combo. Every combo action copies
 * the selection back into the condition and notifies listeners.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.condhelpers.MonButtonCombo;
import com.zennenia.tc.event.condhelpers.MonButtonItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class CondOnMonButtonEditor extends CondEditor<CondOnMonButton> {

    private MonButtonCombo m_xMonButtonCombo;
    public CondOnMonButtonEditor() {

        JLabel xButtonLabel = new JLabel(Common.getStr("CondEditor.OnMonButton"));
        add(xButtonLabel);
        xButtonLabel.setBounds(0, 10, 100, 20);

        m_xMonButtonCombo = new MonButtonCombo();
        add(m_xMonButtonCombo);
        m_xMonButtonCombo.setBounds(100, 10, 300, 20);
        m_xMonButtonCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onDataChanged();
            }
        });

        setSize(530, 35);
    }

    @Override
    public void setData(Object xData) {
        super.setData(xData);
        // With no button set, the first entry is selected. If the combo then shows an item that
        // differs from the stored one (including when the stored one is null), that item is
        // written straight into the condition so the model matches the screen.
        if (m_xData.getMonButton() == null) {
            m_xMonButtonCombo.setSelectedIndex(0);
        } else {
            m_xMonButtonCombo.setSelectedItem(m_xData.getMonButton());
        }
        MonButtonItem selectedItem = (MonButtonItem)m_xMonButtonCombo.getSelectedItem();
        if (selectedItem != null) {
            if (!selectedItem.equals(m_xData.getMonButton()))
                m_xData.setMonButton(selectedItem);
        }
    }

    /**
     * JComboBox fires an action on every setSelectedItem call, so this can also run from the
     * selection calls in setData, not only from user picks.
     */
    private void onDataChanged() {
        m_xData.setMonButton((MonButtonItem)m_xMonButtonCombo.getSelectedItem());
        notifyListeners();
    }
}
