/*
 * Wraps a filterable combo box as a data editor whose value is the selected item. Its choices come
 * from a supplier that is queried again on every setData, so the choices can change between edits.
 * The array constructor supplies the same array each time.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Supplier;

import javax.swing.DefaultComboBoxModel;

public class SwingPanelComboBox<T> extends SwingPanelDataEditor<T> {

    Supplier<T[]> itemsSupplier;
    FilterableComboBox comboBox;

    public SwingPanelComboBox(T[] items) {
        this(()->items);
    }

    public SwingPanelComboBox(Supplier<T[]> itemsSupplier) {
        this.itemsSupplier = itemsSupplier;
        T[] items = itemsSupplier.get();
        comboBox = new FilterableComboBox(items);
        if (items.length != 0) comboBox.setSelectedIndex(0);
        this.setLayout(new GridBagLayout());
        this.add(comboBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Listeners are wired after the combo box is added, since fillListeners only visits
        // components already in the panel.
        fillListeners();
    }

    @Override
    protected void setDataImplementation(T data) {
        comboBox.setModel(new DefaultComboBoxModel(itemsSupplier.get()));
        comboBox.setSelectedItem(data);
    }

    @Override
    public T getData() {
        return (T) comboBox.getSelectedItem();
    }

    @Override
    public void setEditable(boolean editable) {
        comboBox.setEnabled(editable);
        super.setEditable(editable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // This does not call the base setEnabled, so only the combo box is toggled.
        comboBox.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return comboBox.isEnabled();
    }
}
