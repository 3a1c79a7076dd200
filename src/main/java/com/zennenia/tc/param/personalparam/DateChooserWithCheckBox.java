/*
 * Combines a tristate check box with a date chooser so a date parameter can be set, cleared, or
 * left as a mixed value. The chooser is visible only while the box is SELECTED. Changes from the
 * box and from the chooser reach registered ChangeListeners, except while m_bSuppressChanges is
 * raised inside setText or setMult. Callers load a value with setText or setMult, then read it
 * back with getText.
 */
package com.zennenia.tc.param.personalparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.JTristateCheckBox.State;
import com.zennenia.tc.JTristateCheckBoxStateListener;
import com.zennenia.tc.tools.FlexDateChooser;

import java.util.Date;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DateChooserWithCheckBox
    extends JPanel {
    
    private JTristateCheckBox m_xCheckBox;
    private FlexDateChooser   m_xDateChooser;
    /**
     * Raised only for the duration of setText and setMult, so values loaded by code reach no
     * listener while user edits still do.
     */
    private boolean           m_bSuppressChanges = false;
    /**
     * True after setMult; makes getText return null instead of "" when the box is in DONT_CARE.
     */
    private boolean           m_bMult            = false;
    
    private Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();

    public DateChooserWithCheckBox() {
        init();
    }

    private void init() {
        setLayout(null);
        setVisible(true);
        
        m_xCheckBox = new JTristateCheckBox(Common.getStr("TypeSideParam.SetDate"));
        m_xCheckBox.setBounds(0, 0, 150, 20);
        // Every box state change both updates chooser visibility and notifies listeners through
        // onChangedSelect.
        m_xCheckBox.addStateListener(new JTristateCheckBoxStateListener() {
            @Override
            public void onStateChanged(State eNewState) {
                onChangedSelect();
            }
        });
        add(m_xCheckBox);

        m_xDateChooser = new FlexDateChooser();
        m_xDateChooser.setBounds(150, 0, 180, 20);
        m_xDateChooser.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if(!m_bSuppressChanges)
                    notifyChangeListeners();
            }
        });
        add(m_xDateChooser);
        setSize(280, 20);
        // Applies the chooser visibility for the box's starting state; the listener list is still
        // empty here, so the notification reaches no one.
        onChangedSelect();
    }

    private void onChangedSelect() {
        // Hidden in both NOT_SELECTED and DONT_CARE, so a date is only shown when it will be
        // returned.
        m_xDateChooser.setVisible(m_xCheckBox.getState() == State.SELECTED);
        if(!m_bSuppressChanges)
            notifyChangeListeners();
    }

    public void setText(String text) {
        m_bSuppressChanges = true;
        
        m_bMult = false;
        // With the third state disabled the box only toggles between checked and unchecked after a
        // single value is loaded.
        m_xCheckBox.setThirdStateEnabled(false);
        
        Date xDate = Common.strToDateNoTime2(text);
        // An unparseable or empty string gives a null date, which leaves the box unchecked.
        m_xCheckBox.setSelected(xDate != null);
        // Falls back to today so checking the box later shows a usable date rather than an empty
        // chooser.
        m_xDateChooser.setDate(xDate != null ? xDate : new Date());

        m_bSuppressChanges = false;
    }

    public void setMult() {
        m_bSuppressChanges = true;
        
        m_bMult = true;
        // Enabling the third state before setting DONT_CARE lets the box hold the mixed state;
        // getText then returns null until the user picks checked or unchecked.
        m_xCheckBox.setThirdStateEnabled(true);
        
        m_xCheckBox.setState(State.DONT_CARE);
        m_xDateChooser.setDate(new Date());
        
        m_bSuppressChanges = false;
    }

    /**
     * Selected gives the formatted date, unselected gives "", and in mixed mode the DONT_CARE
     * state gives null, read as "leave unchanged".
     */
    public String getText() {
        // Example: with the box checked it returns the chooser's date formatted; unchecked gives
        // ""; DONT_CARE after setMult gives null.
        return m_xCheckBox.getState() == State.SELECTED ? Common.formatDate(m_xDateChooser.getDate()) : (m_bMult && m_xCheckBox.getState() == State.DONT_CARE ? null : "");
    }

    public void setEditable(boolean bEditable) {
        m_xCheckBox.setEnabled(bEditable);
        m_xDateChooser.setEditable(bEditable);
    }

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(l);
    }
    
    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(l);
    }
    
    void notifyChangeListeners() {
        ChangeEvent e = new ChangeEvent(this);
        for(ChangeListener l : changeListeners)
            l.stateChanged(e);
    }
}
