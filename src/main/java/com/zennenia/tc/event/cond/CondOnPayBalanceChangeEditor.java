/*
 * A Swing editor for CondOnPayBalanceChange with a combo listing every Kind and a text field for
 * the value, checked by a DoubleValueTextFieldValidator. Combo actions and text inserts or
 * removals all call onDataChanged. onDataChanged copies the selected Kind and, when the text
 * parses, the value into the condition, then notifies listeners. The value field is hidden while
 * ANY is selected.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.validation.DoubleValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CondOnPayBalanceChangeEditor extends CondEditor<CondOnPayBalanceChange> {

    private JComboBox<CondOnPayBalanceChange.Kind> kindCombo;
    private JTextField valueField;

    public CondOnPayBalanceChangeEditor() {
        JLabel kindLabel = new JLabel(Common.getStr("CondEditor.OnPayBalanceChange.Kind"));
        add(kindLabel);
        kindLabel.setBounds(0, 50, 100, 20);

        kindCombo = new JComboBox<>();
        // Items are added in declaration order, so the combo shows EQ, DOWN, UP, ANY using their
        // resource texts.
        for(CondOnPayBalanceChange.Kind x : CondOnPayBalanceChange.Kind.values()) {
            kindCombo.addItem(x);
        }
        add(kindCombo);
        kindCombo.setBounds(100, 50, 300, 20);
        kindCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                updateValueFieldVisibility();
                onDataChanged();
            }
        });

        valueField = new JTextField();
        add(valueField);
        valueField.setBounds(100, 75, 300, 20);
        DoubleValueTextFieldValidator valueValidator = new DoubleValueTextFieldValidator();
        valueValidator.bindTo(valueField);
        // changedUpdate is left empty because a plain text field reports typing only through
        // insert and remove events; changedUpdate covers attribute changes.
        valueField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                onDataChanged();
            }
            public void removeUpdate(DocumentEvent e) {
                onDataChanged();
            }
            public void changedUpdate(DocumentEvent e) {
            }
        });
        setSize(530, 100);
        addAllListeners();
    }

    @Override
    public void setData(Object xData) {
        super.setData(xData);
        kindCombo.setSelectedItem(m_xData.getKind());
        valueField.setText(Double.toString(m_xData.getValue()));
        updateValueFieldVisibility();
    }

    private void onDataChanged() {
        m_xData.setKind((CondOnPayBalanceChange.Kind)kindCombo.getSelectedItem());
        // Text that does not parse, such as an empty field part-way through typing, leaves the
        // stored value unchanged, but listeners are still notified.
        try {
            m_xData.setValue(Double.parseDouble(valueField.getText()));
        }catch(Exception e) {
        }
        notifyListeners();
    }

    private void updateValueFieldVisibility() {
        // Hiding the field does not reset the stored value, so a value entered before switching to
        // ANY is still saved by updateDb.
        valueField.setVisible(kindCombo.getSelectedItem() != CondOnPayBalanceChange.Kind.ANY);
    }

    /**
     * The combo and document listeners are attached once in the constructor and never detached, so
     * both overrides have nothing to do.
     */
    @Override
    public void removeAllListeners() {
    }

    @Override
    public void addAllListeners() {
    }
}
