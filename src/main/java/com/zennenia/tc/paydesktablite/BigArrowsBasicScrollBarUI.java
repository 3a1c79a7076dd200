package com.zennenia.tc.paydesktablite;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Scroll bar look for touch screens: the arrow buttons are as large as the scroll bar is wide
 * (40 px, the width callers give it), so they can be hit with a finger.
 */
public class BigArrowsBasicScrollBarUI extends BasicScrollBarUI {
    /**
     * This matches the 40 px width that ServicePanel gives its scroll bars, so each arrow button
     * fills the bar's full width.
     */
    private static final int ARROW_SIDE = 40;

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return createBigArrowButton(orientation);
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return createBigArrowButton(orientation);
    }

    private JButton createBigArrowButton(int orientation) {
        // Both directions use the same square button, so the decrease and increase ends get equal
        // touch targets.
        return new BasicArrowButton(orientation) {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(ARROW_SIDE, ARROW_SIDE);
            }
        };
    }
}
