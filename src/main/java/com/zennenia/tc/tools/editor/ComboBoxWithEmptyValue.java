package com.zennenia.tc.tools.editor;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box whose first entry is empty: choosing it (index 0) selects null, and getSelectedItem
 * then returns null. A new combo box starts with the empty entry selected.
 */
public class ComboBoxWithEmptyValue<T> extends JComboBox<T> {

    /**
     * Items are stored behind a leading null entry, so item i of the array sits at index i + 1.
     */
    public ComboBoxWithEmptyValue(Object[] items) {
        super(new ComboModelWithEmptyValue<T>(items));
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getSelectedItem() {
        return (T) super.getSelectedItem();
    }

    /**
     * Model holding null followed by the given items, with null selected.
     */
    public static class ComboModelWithEmptyValue<T> extends DefaultComboBoxModel<T> {
        @SuppressWarnings("unchecked")
        public ComboModelWithEmptyValue(Object[] items) {
            addElement(null);
            for (Object item : items) {
                // Unchecked cast: a wrongly typed item fails only when it is later read as T.
                addElement((T) item);
            }
            setSelectedItem(null);
        }
    }
}
