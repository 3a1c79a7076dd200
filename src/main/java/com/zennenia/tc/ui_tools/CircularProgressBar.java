package com.zennenia.tc.ui_tools;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

import lombok.Builder;

/**
 * Spinning arc that shows work in progress of unknown length. It turns only while it is shown
 * (between addNotify and removeNotify). Built with the defaults (40 px, 4 px stroke) or through
 * builder().size(..).strokeWidth(..).build().
 */
public class CircularProgressBar extends JComponent {
    private static final int DEFAULT_SIZE = 40;
    private static final int DEFAULT_STROKE_WIDTH = 4;
    private static final int FRAME_DELAY_MS = 40;
    private static final int DEGREES_PER_FRAME = 10;
    private static final int ARC_EXTENT = 270;

    private final int strokeWidth;
    private final Timer timer;
    private int startAngle = 90;

    public CircularProgressBar() {
        this(DEFAULT_SIZE, DEFAULT_STROKE_WIDTH);
    }

    @Builder
    private CircularProgressBar(int size, int strokeWidth) {
        // Zero or negative values fall back to the defaults. This also covers builder fields left
        // unset, which Lombok leaves at 0.
        int diameter = size > 0 ? size : DEFAULT_SIZE;
        this.strokeWidth = strokeWidth > 0 ? strokeWidth : DEFAULT_STROKE_WIDTH;
        setPreferredSize(new Dimension(diameter, diameter));
        setMinimumSize(new Dimension(diameter, diameter));
        setOpaque(false);
        timer = new Timer(FRAME_DELAY_MS, e -> {
            // Arc2D angles grow counterclockwise, so subtracting turns the arc clockwise, one turn
            // every 1.44 s. Java's % keeps the sign, so the angle runs 90, 80, ..., 0, -10, ...,
            // -350, 0.
            startAngle = (startAngle - DEGREES_PER_FRAME) % 360;
            repaint();
        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    @Override
    public void removeNotify() {
        // Stopped before detaching, so no tick repaints a component that has left its hierarchy.
        timer.stop();
        super.removeNotify();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A copy, so the hint and stroke set here do not leak into the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Half the stroke lies outside the path on each side. Example: 40 px with a 4 px
            // stroke gives 36 and an offset of 2.
            int diameter = Math.min(getWidth(), getHeight()) - strokeWidth;
            if (diameter <= 0) {
                return;
            }
            double x = (getWidth() - diameter) / 2.0;
            double y = (getHeight() - diameter) / 2.0;
            g2.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            java.awt.Color color = UIManager.getColor("ProgressBar.foreground");
            g2.setColor(color != null ? color : getForeground());
            g2.draw(new Arc2D.Double(x, y, diameter, diameter, startAngle, ARC_EXTENT, Arc2D.OPEN));
        } finally {
            g2.dispose();
        }
    }
}
