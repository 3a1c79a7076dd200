/*
 * A dialog with one button per fixed colour, eight in a single row, used through one shared
 * instance. chooseColorOrDefault shows the dialog. Clicking a button stores its background, marks
 * a choice and disposes the dialog. The caller gets that colour, or its default when no button was
 * clicked.
 */
package com.zennenia.tc.param.ind.ui.actions;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;

public class OSDPColorChooser extends TCDialog {

    private static final OSDPColorChooser staticInstance = new OSDPColorChooser(MainWindow.get());

    /**
     * Reads the choice right after setVisible(true) returns, then clears the flag so the next call
     * starts with no choice.
     */
    public static Color chooseColorOrDefault(Color def) {
        Color result = def;
        staticInstance.setVisible(true);
        if (staticInstance.colorIsChanged) {
            result = staticInstance.color;
            staticInstance.colorIsChanged = false;
        }
        return result;
    }

    private final ArrayList<Color> osdpColors = new ArrayList<>(Arrays.asList(Color.BLACK, Color.RED, Color.GREEN, Color.ORANGE, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.WHITE));
    private final int BUTTON_SIZE = 50;

    private Color color = null;
    private boolean colorIsChanged = false;

    /**
     * One action serves all buttons and tells them apart by the background of the clicked button.
     */
    Action setColorAction = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent evt) {
            JButton button = (JButton) evt.getSource();
            colorIsChanged = true;
            color = button.getBackground();
            dispose();
        }
    };

    private OSDPColorChooser(JFrame xOwner) {
        super(xOwner, Common.getStr("IndEditTab.ActionsTab.Led.ColorChooserTitle"));
        setLayout(new GridLayout(1, osdpColors.size()));
        setResizable(false);
        // The width leaves 100 pixels beside the buttons: 100 + 8 × 50 = 500, with a height of
        // 100.
        setSize(new Dimension(100 + osdpColors.size() * BUTTON_SIZE, 100));
        center();

        osdpColors.forEach(this::makeAddButton);
    }

    private void makeAddButton(Color color) {
        JButton button = new JButton();
        button.setVisible(true);
        button.setPreferredSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));
        button.setBorder(null);
        button.setBackground(color);
        button.setAction(setColorAction);
        add(button);
    }

    @Override
    public void setVisible(boolean b) {
        // Clearing the flag on every show means a choice from an earlier opening can't be returned
        // for a later one.
        colorIsChanged = false;
        super.setVisible(b);
    }
}
