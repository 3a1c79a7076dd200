/*
 * Shows a title label above a column of radio buttons, one per option, joined in a ButtonGroup so
 * selecting one clears the others, and notifies listeners whenever a button is clicked; callers
 * read and set the choice by index.
 */
package com.zennenia.tc.reportstab.reports.paylog;

import com.zennenia.tc.tools.editor.Notifier;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class OptionsPanelV2 extends JPanel implements Notifier
{
    private JLabel titleLabel;
    private final JRadioButton[] buttons;

    public OptionsPanelV2(String sTitle, String[] options)
    {
        setLayout(new GridBagLayout());

        titleLabel = new JLabel(sTitle);
        add(titleLabel, new GridBagConstraints(0, 0,
                1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        buttons = new JRadioButton[options.length];
        ButtonGroup buttonGroup = new ButtonGroup();

        for(int i = 0; i < options.length; i++)
        {
            buttons[i] = new JRadioButton(options[i]);
            add(buttons[i], new GridBagConstraints(0, i + 1,
                    1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 25, 0, 5), 0, 0));
            buttonGroup.add(buttons[i]);

            buttons[i].addActionListener(e -> notifyNotifierListeners());
        }

        // The first option is preselected, so options must have at least one entry or this throws
        // ArrayIndexOutOfBoundsException.
        buttons[0].setSelected(true);
    }

    public boolean isSelected(int idx)
    {
        if (idx < 0 || idx >= buttons.length)
            return false;

        return buttons[idx].isSelected();
    }

    /**
     * Out-of-range indexes are ignored; setting the selection in code fires no action event, so no
     * notification follows.
     */
    public void setSelected(int idx)
    {
        if (idx >= 0 && idx < buttons.length)
            buttons[idx].setSelected(true);
    }
}
