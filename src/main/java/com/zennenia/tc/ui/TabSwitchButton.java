/*
 * Paints a toggle button as a flat tab. The background comes from the selected, rollover or normal
 * state. The icon is centered in a square the height of the button at its left edge, and the text
 * is drawn to the right in a fixed 13-pixel font. The UI is installed only through updateUI, which
 * JToggleButton calls during construction, so each new button and each look-and-feel change gets a
 * UI with fresh colors.
 */
package com.zennenia.tc.ui;

import com.zennenia.tc.Common;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;

public class TabSwitchButton extends JToggleButton {
    public static class UI extends BasicButtonUI {
        public final Color normalBg = (Color) UIManager.get("TabbedPane.background");
        public final Color hoverBg = (Color) UIManager.get("TabbedPane.hoverColor");
        public final Color selectedBg = (Color) UIManager.get("TabbedPane.focusColor");
        public final Color fontColorNormal = (Color) UIManager.get("Button.selectedForeground");
        public final Color fontColorHover = (Color) UIManager.get("Button.selectedForeground");
        public final Color fontColorSelected = (Color) UIManager.get("Button.selectedForeground");
        public static final int FONT_HEIGHT_PX = 13;

        /**
         * A single font, derived once from the default font at 13 pixels, is shared by every tab
         * button.
         */
        final static Font font = Common.getDefaultFont().deriveFont((float)FONT_HEIGHT_PX);

        @Override
        public void paint(Graphics g, JComponent c) {
            AbstractButton button = (AbstractButton) c;
            Graphics2D g2d = (Graphics2D) g;

            button.setBorder(null);

            if(button.getModel().isSelected()) {
                g2d.setColor(selectedBg);
            }
            else {
                g2d.setColor(button.getModel().isRollover() ? hoverBg : normalBg);
            }
            g2d.fillRect(0, 0, button.getWidth(), button.getHeight());

            Icon icon = button.getIcon();
            if (icon != null) {
                // The x offset uses the height, not the width, so the icon is centered in a left
                // square; with a height of 32 and a 16-pixel icon it lands at (8, 8).
                icon.paintIcon(button, g2d, button.getHeight()/ 2 - icon.getIconWidth() / 2, button.getHeight() / 2 - icon.getIconHeight() / 2);
            }

            // All three text colors come from the same UIManager key, so the text color does not
            // change with the button state.
            if(button.getModel().isSelected()) {
                g.setColor(fontColorSelected);
            }
            else if(button.getModel().isRollover()) {
                g.setColor(fontColorHover);
            }
            else {
                g.setColor(fontColorNormal);
            }

            g.setFont(font);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The text starts at x equal to the height, just right of the icon square; its
            // baseline sits 6 pixels below the middle, for example y=22 for a height of 32.
            g.drawString(button.getText(), button.getHeight(), button.getHeight()/2 + 6);
        }
    }

    public TabSwitchButton(String text, Icon icon) {
        super(text, icon);
        setRolloverEnabled(true);
    }

    @Override
    public void updateUI() {
        setUI(new UI());
    }
}
