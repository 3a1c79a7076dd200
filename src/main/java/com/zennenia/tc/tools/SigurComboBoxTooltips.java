/*
 * Combo box that keeps a parallel list of tooltip strings, one per item, taken from each item's
 * toString. A custom renderer sets the dropdown list's tooltip to the matching entry as each row
 * is rendered. The combo itself shows the selected item's text as its own tooltip, updated on
 * selection by index or by item.
 */
package com.zennenia.tc.tools;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

public class SigurComboBoxTooltips<E> extends FilterableComboBox {
    /**
     * Matches the items by position. It stays null when the constructor gets a null item list, and
     * then the default renderer is kept.
     */
    private List<String> tooltips = null;

    private class ComboboxTooltipRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            final JComponent comp = (JComponent) super
                    .getListCellRendererComponent(list,  value, index, isSelected, cellHasFocus);
            if (value != null) {
                // The index is -1 when the renderer paints the closed combo's selected value
                // rather than a dropdown row, so that case clears the tooltip.
                if (index >= 0
                        && index < SigurComboBoxTooltips.this.tooltips.size()
                        && SigurComboBoxTooltips.this.tooltips != null) {
                    list.setToolTipText(SigurComboBoxTooltips.this.tooltips
                            .get(index));
                }
                else {
                    list.setToolTipText(null);
                }
            }
            else {
                list.setToolTipText(null);
            }
            return comp;
        }

        public void setTooltips(List<String> tooltips) {
            SigurComboBoxTooltips.this.tooltips = tooltips;
        }
    }

    public SigurComboBoxTooltips(List<E> items) {
        super();

        if (items == null) {
            return;
        }

        tooltips = new ArrayList<>();
        for (E e : items) {
            this.addItem(e);
            tooltips.add(e.toString());
        }
        this.setRenderer(new ComboboxTooltipRenderer());
    }

    @Override
    public void setSelectedIndex(int anIndex) {
        // Out-of-range indexes, including -1, are ignored, so a selection cannot be cleared
        // through this method.
        if (anIndex < 0 || anIndex >= this.getItemCount()) {
            return;
        }

        super.setSelectedIndex(anIndex);
        Object o = getSelectedItem();
        setSelectedItem(o);
    }

    @Override
    public void setSelectedItem(Object anObject) {
        super.setSelectedItem(anObject);
        if (anObject != null) {
            setToolTipText(anObject.toString());
        } else {
            setToolTipText(null);
        }
    }
}
