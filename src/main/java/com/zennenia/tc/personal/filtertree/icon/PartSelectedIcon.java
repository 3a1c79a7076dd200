package com.zennenia.tc.personal.filtertree.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Check box icon of a tree node whose children are only partly selected: a box with a dash. When
 * the node itself was added automatically, the box is filled instead of showing a dash.
 */
public class PartSelectedIcon implements Icon {
    private static final int DEFAULT_SIZE = 15;

    private final boolean withAuto;
    private final int width;
    private final int height;

    public PartSelectedIcon(boolean withAuto) {
        this.withAuto = withAuto;
        Icon checkBoxIcon = UIManager.getIcon("CheckBox.icon");
        // The size follows the installed look and feel's check box icon so tree rows line up.
        // Without one it falls back to 15 by 15.
        width = checkBoxIcon != null ? checkBoxIcon.getIconWidth() : DEFAULT_SIZE;
        height = checkBoxIcon != null ? checkBoxIcon.getIconHeight() : DEFAULT_SIZE;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy so the hint and colors do not leak into the caller's Graphics; the copy
        // is disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color accent = color("CheckBox.icon.selectedBackground", new Color(0x4B6EAF));
            Color border = color("CheckBox.icon.borderColor", Color.GRAY);
            // One less than the smaller side because drawRoundRect covers size + 1 pixels, so a 16
            // by 16 icon gives size 15.
            int size = Math.min(width, height) - 1;
            g2.setColor(color("CheckBox.icon.background", Color.WHITE));
            g2.fillRoundRect(x, y, size, size, 4, 4);
            g2.setColor(border);
            g2.drawRoundRect(x, y, size, size, 4, 4);
            g2.setColor(accent);
            // For size 15, inset is 3, so the fill is 10 pixels wide, and the dash is 2 high at y
            // + 7.
            int inset = Math.max(3, size / 4);
            if (withAuto) {
                g2.fillRect(x + inset, y + inset, size - 2 * inset + 1, size - 2 * inset + 1);
            } else {
                int barHeight = Math.max(2, size / 7);
                g2.fillRect(x + inset, y + (size - barHeight) / 2 + 1, size - 2 * inset + 1, barHeight);
            }
        } finally {
            g2.dispose();
        }
    }

    private static Color color(String key, Color fallback) {
        Color c = UIManager.getColor(key);
        return c != null ? c : fallback;
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
