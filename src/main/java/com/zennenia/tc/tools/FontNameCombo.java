/*
 * Filterable combo listing every font family of the local graphics environment, optionally headed
 * by a localized "default" entry. setValue maps null or empty input to that entry, and getValue
 * maps it back to an empty string, so an empty string means the default font.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.awt.GraphicsEnvironment;

public class FontNameCombo extends FilterableComboBox {
    private boolean showDefault = true;
    /**
     * Field initializers run before the constructor body, so this is set when fillCombo adds it.
     */
    private String defaultName = Common.getStr("Common.byDefault");

    public FontNameCombo(boolean showDefault) {
        super();
        this.showDefault = showDefault;

        fillCombo();
    }

    private void fillCombo() {
        removeAllItems();
        if (showDefault)
            addItem(defaultName);

        GraphicsEnvironment ge =
                GraphicsEnvironment.getLocalGraphicsEnvironment();

        String[] fontFamilyNames = ge.getAvailableFontFamilyNames();

        for (String s : fontFamilyNames) {
            addItem(s);
        }

    }

    public void setValue(String value) {
        if (value == null || value.length() < 1)
            value = defaultName;

        // A name missing from the list is ignored by FilterableComboBox.setSelectedItem, leaving
        // the previous selection. This also happens to the default entry when showDefault is
        // false.
        setSelectedItem(value);
    }

    public String getValue() {
        String result = "";

        Object selectedObject = getSelectedItem();

        if (selectedObject != null) {
            if (!selectedObject.equals(defaultName))
                result = selectedObject.toString();
        }

        return result;
    }
}
