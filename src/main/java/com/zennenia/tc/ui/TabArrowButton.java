/*
 * Paints an up or down tab-switch arrow button by hand. The nested UI picks a background color and
 * one of six shared arrow icons from the model's armed or rollover state. It then fills the
 * button, draws a one-pixel separator line at the bottom for UP or at the top for DOWN, and
 * centers the icon. The button stores its type so updateUI can build a new UI with the right
 * arrow.
 */
package com.zennenia.tc.ui;

import com.zennenia.tc.Common;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;

public class TabArrowButton extends JButton {

    private final Type type;

    public enum Type {
        UP, DOWN;
    }

    public static class UI extends BasicButtonUI {
        /**
         * The colors are read from UIManager each time a UI is constructed, so a rebuilt UI picks
         * up the current look-and-feel values.
         */
        public final Color normalBg = (Color) UIManager.get("TabbedPane.background");
        public final Color hoverBg = (Color) UIManager.get("TabbedPane.hoverColor");
        public final Color armedBg = (Color) UIManager.get("TabbedPane.focusColor");
        public final Color lineColor = (Color) UIManager.get("TabbedPane.background");
        /**
         * These icons are loaded once per class and shared by every arrow button, each derived to
         * 24x24.
         */
        private static FlatSVGIcon upArrowNormal, upArrowHover, upArrowArmed, downArrowNormal, downArrowHover, downArrowArmed;

        static {
            try {
                final int iconSize = 24;

                upArrowNormal = Common.createFlatSVGIcon("tabswitch_arrow_up.svg", Common.IconType.NORMAL).derive(iconSize, iconSize);
                upArrowHover = Common.createFlatSVGIcon("tabswitch_arrow_up.svg", Common.IconType.HOVER).derive(iconSize, iconSize);
                upArrowArmed = Common.createFlatSVGIcon("tabswitch_arrow_up.svg", Common.IconType.ARMED).derive(iconSize, iconSize);
                downArrowNormal = Common.createFlatSVGIcon("tabswitch_arrow_down.svg", Common.IconType.NORMAL).derive(iconSize, iconSize);
                downArrowHover = Common.createFlatSVGIcon("tabswitch_arrow_down.svg", Common.IconType.HOVER).derive(iconSize, iconSize);
                downArrowArmed = Common.createFlatSVGIcon("tabswitch_arrow_down.svg", Common.IconType.ARMED).derive(iconSize, iconSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Type type;

        public UI(Type type) {
            this.type = type;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            AbstractButton button = (AbstractButton) c;
            Graphics2D g2d = (Graphics2D) g;

            button.setBorder(null);
            Color bgColor;
            ImageIcon icon;

            // Armed is checked before rollover, so a button pressed under the mouse shows the
            // armed look.
            if(button.getModel().isArmed()) {
                bgColor = armedBg;
                icon = type == Type.UP ? upArrowArmed : downArrowArmed;
            }
            else if(button.getModel().isRollover()) {
                bgColor = hoverBg;
                icon = type == Type.UP ? upArrowHover : downArrowHover;
            }
            else {
                bgColor = normalBg;
                icon = type == Type.UP ? upArrowNormal : downArrowNormal;
            }

            if(type == Type.UP) {
                g2d.setColor(bgColor);
                // The fill stops one row short of the bottom to leave room for the line; for a
                // height of 30 it covers rows 0 to 28 and the line goes on row 29.
                g2d.fillRect(0, 0, button.getWidth(), button.getHeight() - 1);

                g2d.setColor(lineColor);
                g2d.drawLine(0, button.getHeight() - 1, button.getWidth(), button.getHeight() - 1);
            }
            else {
                g2d.setColor(bgColor);
                // For DOWN the fill starts at y=1, so row 0 is left for the separator line.
                g2d.fillRect(0, 1, button.getWidth(), button.getHeight() - 1);

                g2d.setColor(lineColor);
                g2d.drawLine(0, 0, button.getWidth(), 0);
            }

            if (icon != null) {
                // Centers the icon: with a 40-pixel width and a 24-pixel icon, x is 20 - 12 = 8.
                icon.paintIcon(button, g2d, button.getWidth() / 2 - icon.getIconWidth() / 2, button.getHeight() / 2 - icon.getIconHeight() / 2);
            }
        }
    }

    public TabArrowButton(Type type) {
        this.type = type;
        // JButton's constructor calls updateUI before type is assigned, which installs a UI with a
        // null type. This call replaces it with a UI that knows the arrow direction.
        super.setUI(new UI(type));
        setRolloverEnabled(true);
    }

    @Override
    public void updateUI() {
        // Rebuilds the UI with the stored type, so a look-and-feel change keeps the correct arrow.
        setUI(new UI(type));
    }
}
