package com.zennenia.tc.tools.editor;

import com.zennenia.tc.db.orm.entities.Condition;
import com.zennenia.tc.db.orm.entities.FullCondition;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;

/**
 * Editor of a comparison with a count: the operator (>, <, =) and a whole number from 0 up.
 */
public class SwingPanelFullCondition extends SwingPanelDataEditor<FullCondition> {
    /**
     * Lists every Condition in declaration order; the first is selected until data is set.
     */
    private final JComboBox<Condition> conditionCombo = new JComboBox<>(Condition.values());
    private final SwingPanelNumericField valueField = new SwingPanelNumericField(0, Integer.MAX_VALUE);

    public SwingPanelFullCondition() {
        setLayout(new GridBagLayout());

        this.add(conditionCombo, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        this.add(valueField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fillListeners();
    }

    @Override
    protected void setDataImplementation(FullCondition data) {
        conditionCombo.setSelectedItem(data.condition);
        valueField.setData(data.value);
    }

    @Override
    public FullCondition getData() {
        return new FullCondition((Condition) conditionCombo.getSelectedItem(), valueField.getData());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Toggles only the inner controls; the panel itself keeps its state.
        conditionCombo.setEnabled(enabled);
        valueField.setEnabled(enabled);
    }

    @Override
    public void setEditable(boolean editable) {
        // JComboBox.setEditable would toggle free-text entry, so read-only is expressed by
        // disabling the combo; a later setEnabled(true) re-enables it.
        conditionCombo.setEnabled(editable);
        valueField.setEditable(editable);
        super.setEditable(editable);
    }
}
