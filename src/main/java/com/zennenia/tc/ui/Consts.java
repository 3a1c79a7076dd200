/*
 * Shared UI constants: a border color read from UIManager when the class loads, plus the default
 * and wait cursors.
 */
package com.zennenia.tc.ui;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.UIManager;

public class Consts {
    /**
     * The color is read only once, when the class is loaded, so a later look-and-feel change does
     * not update it.
     */
    public static Color LINE_COLOR = UIManager.getColor("Component.borderColor");
    public static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
    public static final Cursor LOADING_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
}
