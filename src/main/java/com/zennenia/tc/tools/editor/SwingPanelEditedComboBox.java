/*
 * Editable, filterable combo box editor whose data is the combo's selected item; when the item
 * array is not empty, the first item starts selected.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class SwingPanelEditedComboBox<T> extends SwingPanelDataEditor<T> {

    FilterableComboBox comboBox;

    public SwingPanelEditedComboBox(T[] items) {
        comboBox = new FilterableComboBox(items);
        comboBox.setEditable(true);
        if (items.length != 0) {
            comboBox.setSelectedIndex(0);
        }
        setLayout(new GridBagLayout());
        add(comboBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fillListeners();
    }

    @Override
    protected void setDataImplementation(T data) {
        comboBox.setSelectedItem(data);
    }

    @Override
    public T getData() {
        // Unchecked cast: whatever the combo holds as selected is returned as T without any
        // conversion.
        return (T) comboBox.getSelectedItem();
    }
}
