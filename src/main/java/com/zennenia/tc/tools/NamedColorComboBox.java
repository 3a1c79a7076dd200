package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.awt.Color;
import java.awt.Component;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Combo box of the basic colours, each shown as a swatch with its name. A colour outside the list
 * that is selected with setSelectedColor is added to it under its hex code. With allowNull the
 * first entry is "no colour" (null).
 */
public class NamedColorComboBox extends JComboBox<NamedColorComboBox.Item> {

    /**
     * COLORS and NAMES are parallel arrays; NAMES[i] is the key suffix for COLORS[i], so both must
     * keep the same length and order.
     */
    private static final Color[] COLORS = {Color.WHITE, Color.LIGHT_GRAY, Color.GRAY, Color.DARK_GRAY, Color.BLACK,
            Color.RED, Color.PINK, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};
    private static final String[] NAMES = {"White", "LightGray", "Gray", "DarkGray", "Black",
            "Red", "Pink", "Orange", "Yellow", "Green", "Cyan", "Blue", "Magenta"};

    /**
     * A colour (null for "no colour") as an entry of the combo box; entries with the same colour
     * are equal.
     */
    public static class Item {
        private final Color color;

        public Item(Color color) {
            this.color = color;
        }

        public Color getColor() {
            return color;
        }

        @Override
        public boolean equals(Object o) {
            // Equality by colour lets getIndexOf find an existing entry for a new Item, so
            // setSelectedColor adds no duplicates; two null colours are equal.
            return o instanceof Item item && Objects.equals(color, item.color);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(color);
        }

        @Override
        public String toString() {
            return nameOf(color);
        }
    }

    public NamedColorComboBox(boolean allowNull) {
        if (allowNull) {
            addItem(new Item(null));
        }
        for (Color color : COLORS) {
            addItem(new Item(color));
        }
        // One panel renders every cell, so the renderer sets all of its properties on each call.
        NamedColorPanel panel = new NamedColorPanel(null);
        setRenderer(new ListCellRenderer<>() {
            @Override
            public Component getListCellRendererComponent(JList<? extends Item> list, Item value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                panel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
                panel.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
                // A null value, as for an empty selection, shows as "no colour" like the null
                // entry.
                panel.setColor(value == null ? null : value.getColor());
                return panel;
            }
        });
    }

    /**
     * The localized name of a basic colour, "#RRGGBB" for another colour, or the "no colour" text
     * for null.
     */
    public static String nameOf(Color color) {
        if (color == null) {
            return Common.getStr("NamedColor.None");
        }
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i].equals(color)) {
                return Common.getStr("NamedColor." + NAMES[i]);
            }
        }
        // Alpha is masked off, so a translucent red prints "#FF0000", yet it still fails the
        // equals test against Color.RED.
        return String.format("#%06X", color.getRGB() & 0xFFFFFF);
    }

    public void setSelectedColor(Color color) {
        Item item = new Item(color);
        // The cast relies on the default model that JComboBox creates.
        if (((javax.swing.DefaultComboBoxModel<Item>) getModel()).getIndexOf(item) < 0) {
            // A colour not yet listed, or null without allowNull, is appended at the end.
            addItem(item);
        }
        setSelectedItem(item);
    }

    public Color getSelectedColor() {
        Item item = (Item) getSelectedItem();
        // Null both when nothing is selected and for the "no colour" entry.
        return item == null ? null : item.getColor();
    }
}
