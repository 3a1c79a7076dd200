/*
 * Shows a small dialog of fixed color swatches and returns the swatch picked, or a default given
 * by the caller if no swatch was picked. Each public entry point builds its own title and palette,
 * creates a dialog and passes it to chooseColor. chooseColor shows the dialog and then reads the
 * color and the changed flag. Both are set by the action that all swatch buttons share, just
 * before it disposes the dialog.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.UIManager;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class LimitedColorChooser extends TCDialog
{
    /**
     * Side in pixels of each square swatch, and also the width each swatch adds to the dialog.
     */
    private static final int BUTTON_SIZE = 50;

    private Color color;
    /**
     * Set only when a swatch is clicked, so chooseColor can tell a real pick from a dialog closed
     * some other way.
     */
    private boolean colorIsChanged;
    /**
     * One action shared by every swatch. It reads the picked color from the clicked button's
     * background, so the button's background is the only place that holds each swatch's color.
     */
    private final Action setColorAction;

    private LimitedColorChooser(Window owner, String title, List<Color> paletteColors) {
        super(owner, title);

        color = Color.WHITE;
        colorIsChanged = false;
        setColorAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JButton button = (JButton)evt.getSource();

                colorIsChanged = true;
                color = button.getBackground();

                dispose();
            }
        };

        paletteColors.forEach(this::makeAddButton);
        // One row with one column per palette color, so the swatches sit side by side in palette
        // order.
        setLayout(new GridLayout(1, paletteColors.size()));
        setResizable(false);
        // A fixed 100 pixels plus one swatch width per color. For example, 100 + 9 * 50 = 550 wide
        // for the button palette and 500 for the eight OSDP colors, always 100 high.
        setSize(new Dimension(100 + paletteColors.size() * BUTTON_SIZE, 100));
        center();
    }

    private void makeAddButton(Color color) {
        JButton button = new JButton();
        button.setVisible(true);
        button.setPreferredSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));
        button.setBorder(null);
        button.setBackground(color);
        // The action has no name, so the button shows no text, only its background color.
        button.setAction(setColorAction);
        add(button);
    }

    public static Color chooseButtonColorOrDefault(Window owner, Color defaultColor) {
        String title = Common.getStr("MonitoringV3.ViewEditor.ItemProperties.ColorChooserTitle");
        List<Color> palette = Arrays.asList(
                UIManager.getColor("Button.background"),
                new Color(254, 71, 54),
                new Color(11, 184, 102),
                new Color(61, 174, 244),
                new Color(250, 204, 21),
                new Color(154, 159, 163),
                new Color(245, 140, 11),
                new Color(156, 116, 225),
                new Color(69, 124, 253)
        );

        return chooseColor(new LimitedColorChooser(owner, title, palette), defaultColor);
    }

    public static Color chooseOSDPColorOrDefault(Window owner, Color defaultColor) {
        String title = Common.getStr("IndEditTab.ActionsTab.Led.ColorChooserTitle");
        List<Color> palette = Arrays.asList(
                Color.BLACK,
                Color.RED,
                Color.GREEN,
                Color.ORANGE,
                Color.BLUE,
                Color.MAGENTA,
                Color.CYAN,
                Color.WHITE
        );

        return chooseColor(new LimitedColorChooser(owner, title, palette), defaultColor);
    }

    private static Color chooseColor(LimitedColorChooser chooser, Color defaultColor) {
        chooser.setVisible(true);
        // The flag is cleared after it is read, so a later read gives the default unless a new
        // pick is made.
        if (chooser.colorIsChanged) {
            chooser.colorIsChanged = false;
            return chooser.color;
        } else
            return defaultColor;
    }

    @Override
    public void setVisible(boolean b) {
        // The flag is cleared on every show or hide, so a pick from an earlier showing is never
        // returned as a new one.
        colorIsChanged = false;
        super.setVisible(b);
    }
}
