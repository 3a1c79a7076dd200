package com.zennenia.tc.personal.filtertree;

import javax.swing.JCheckBox;

/**
 * Check box painted by the filter tree's cell renderer: transparent and never focused, also after
 * a look-and-feel change.
 */
public class PersonalFilterTreeCheckBox extends JCheckBox {
    /**
     * Runs again on every look-and-feel change, so both settings are reapplied after the new UI
     * resets them.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        setOpaque(false);
        setFocusable(false);
    }
}
