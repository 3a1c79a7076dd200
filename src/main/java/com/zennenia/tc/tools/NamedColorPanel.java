package com.zennenia.tc.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Shows a colour as a small swatch followed by its name (see NamedColorComboBox.nameOf); null
 * shows an empty swatch with the "no colour" name.
 */
public class NamedColorPanel extends JPanel {
    private static final int SWATCH_WIDTH = 24;
    private Color color;

    public NamedColorPanel(Color color) {
        this.color = color;
        setOpaque(true);
        setPreferredSize(new Dimension(120, 18));
    }

    public void setColor(Color color) {
        this.color = color;
        repaint();
    }

    public Color getColor() {
        return color;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The swatch is the panel height minus 6, at least 4, centred vertically; the preferred 18
        // px gives 12.
        int swatchHeight = Math.max(4, getHeight() - 6);
        int y = (getHeight() - swatchHeight) / 2;
        if (color != null) {
            g.setColor(color);
            g.fillRect(3, y, SWATCH_WIDTH, swatchHeight);
        }
        g.setColor(getForeground());
        // The outline is drawn even for null, so "no colour" still shows an empty box.
        g.drawRect(3, y, SWATCH_WIDTH, swatchHeight);
        // Centres the text between ascent and descent.
        int baseline = (getHeight() + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2;
        // The text starts 6 px after the swatch's right edge (3 + 24 + 6 = 33).
        g.drawString(NamedColorComboBox.nameOf(color), SWATCH_WIDTH + 9, baseline);
    }
}
