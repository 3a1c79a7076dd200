/*
 * Edits a time of day as hours and minutes in a masked field paired with a check box. getText
 * returns null whenever the box is unchecked. setText loads a single value and forces the box
 * checked and hidden. setMult shows the box unchecked, so the value stays null until the user opts
 * in. Field edits and box clicks notify ChangeListeners, except while m_bSuppressChanges is raised
 * during loading. validateValue runs the DayTimeFieldValidator bound to the field.
 */
package com.zennenia.tc.param.personalparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.QuietMaskFieldListener;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.MaskFormatter;

/**
 * Поле времени в виде часов и минут с флажком; при снятом флажке
 * значение не задано (null).
 */
public class FlexFieldWithCheckBox
    extends JPanel {

    private FlexibleTextField m_xFlexField;
    private JCheckBox         m_xCheckBox;
    private DayTimeFieldValidator  m_xValidator;
    /**
     * Raised only inside setText and setMult, so loading a value fires no change events.
     */
    private boolean           m_bSuppressChanges = false;

    private Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();

    /**
     * Конструктор.
     */
    public FlexFieldWithCheckBox() {
        setLayout(null);

        MaskFormatter xMaskFormatter = null;
        try {
            // The mask takes two digits, a colon and two digits; the placeholder '0' fills unset
            // positions.
            xMaskFormatter = new MaskFormatter("##:##");
            xMaskFormatter.setPlaceholderCharacter('0');
        } catch(Exception xE) {
            Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + xE);
        }

        m_xFlexField = new FlexibleTextField(xMaskFormatter);
        m_xFlexField.setCycleSelectionMode(true);
        m_xFlexField.setGainedFocusSelectionMode(true);
        m_xFlexField.setBounds(0, 0, 40, 20);
        m_xFlexField.addListener(new QuietMaskFieldListener() {
            @Override
            public void onTextChanged() {
                if(!m_bSuppressChanges) {
                    notifyChangeListeners();
                }
            }
        });

        m_xValidator = new DayTimeFieldValidator();
        // Binding attaches the validator to this field; validateValue later calls validate on it.
        m_xValidator.bindTo(m_xFlexField);

        add(m_xFlexField);

        m_xCheckBox = new JCheckBox(Common.getStr("FlexFieldWithCheckBox.Cha"));
        m_xCheckBox.setBounds(45, 0, 160, 20);
        // An action listener fires for user clicks on the box.
        m_xCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onStateChanged();
            }
        });
        add(m_xCheckBox);

        setSize(200, 20);
    }

    private void onStateChanged() {
        // The field accepts typing only while the box is checked, so an unchecked box never
        // carries edited text.
        m_xFlexField.setEditable(m_xCheckBox.isSelected());
        if(!m_bSuppressChanges) {
            notifyChangeListeners();
        }
    }

    public void setText(String text) {
        m_bSuppressChanges = true;
        // In single-value mode the box is forced checked and hidden, so getText always returns the
        // field text there.
        m_xCheckBox.setSelected(true);
        m_xCheckBox.setVisible(false);
        // Null text, or text for which strToTime returns -1, is replaced by "00:00", so the field
        // always gets a value fitting the mask.
        m_xFlexField.setText(text == null || Common.strToTime(text, false, false) == -1 ? "00:00" : text);
        // Follows the box's enabled flag, which setEditable sets, so a read-only panel keeps the
        // field locked after loading.
        m_xFlexField.setEditable(m_xCheckBox.isEnabled());
        
        m_bSuppressChanges = false;
    }

    public void setMult() {
        m_bSuppressChanges = true;
        
        m_xCheckBox.setSelected(false);
        m_xFlexField.setText("00:00");
        // The field stays locked until the user checks the now visible box; onStateChanged then
        // unlocks it.
        m_xFlexField.setEditable(false);
        
        m_xCheckBox.setVisible(true);
        
        m_bSuppressChanges = false;
    }

    public boolean validateValue() {
        return m_xValidator.validate();
    }
    
    public String getText() {
        // Example: after setMult this returns null until the box is checked; after
        // setText("08:30") it returns the field text.
        return m_xCheckBox.isSelected() ? m_xFlexField.getText() : null;
    }

    /**
     * Enables the field only while the box is checked; onStateChanged updates it on each box
     * toggle.
     */
    public void setEditable(boolean bEditable) {
        m_xFlexField.setEditable(bEditable && m_xCheckBox.isSelected());
        // The box keeps the caller's editable flag, which setText later reads to decide whether
        // the field may be edited.
        m_xCheckBox.setEnabled(bEditable);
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
