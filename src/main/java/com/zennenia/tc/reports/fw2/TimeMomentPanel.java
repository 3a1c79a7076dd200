/*
 * Shows a Swing panel where the user picks a moment, either "now" or a date and time from two
 * pickers, and tells Notifier listeners about each change. The two radio buttons share a
 * ButtonGroup, and the pickers are enabled only while the specified button is selected. A radio
 * click first refreshes that enabled state and then notifies listeners; an edit to either picker's
 * "value" property only notifies. getDate turns the current choice into a Date each time it is
 * called.
 */
package com.zennenia.tc.reports.fw2;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class TimeMomentPanel extends JPanel implements Notifier
{
    private final JRadioButton nowButton;
    private final JRadioButton specifiedButton;
    private final SpnxDatePicker date;
    private final SpnxTimePicker time;

    public TimeMomentPanel(String xTitle)
    {
        super();
        setLayout(new GridBagLayout());
        setAlignmentX(Component.LEFT_ALIGNMENT);

        // Title
        JLabel xLabel = new JLabel(xTitle);
        xLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The title spans all three grid columns of row 0, above the radio buttons and the
        // pickers.
        add(xLabel, new GridBagConstraints(0, 0, 3, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
            new Insets(0, 5, 0, 55), 0, 0));

        // Current moment radio button
        nowButton = new JRadioButton(Common.getStr("TimeMomentPanel.Now")); //$NON-NLS-1$
        nowButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(nowButton, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.VERTICAL, new Insets(2, 20, 0, 5), 0, 0));
        // The panel starts in "now" mode, so the pickers start disabled once updateControlsState
        // runs at the end of the constructor.
        nowButton.setSelected(true);

        // Specified moment radio button
        specifiedButton = new JRadioButton(Common.getStr("TimeMomentPanel.Specified")); //$NON-NLS-1$
        specifiedButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(specifiedButton,
            new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL, new Insets(0, 20, 0, 5), 0, 0));

        // Radio button group
        ButtonGroup xRadioGroup = new ButtonGroup();
        // In the group, selecting one button deselects the other.
        xRadioGroup.add(nowButton);
        xRadioGroup.add(specifiedButton);

        // Date of specified moment
        date = new SpnxDatePicker(true, false);
        date.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Column 1 of row 2 puts the date picker beside the specified button, with the time picker
        // in column 2.
        add(date, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

        // Time of specified moment
        time = new SpnxTimePicker(true, false);
        time.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The time defaults to 00:00, so choosing "specified" without touching the time gives
        // midnight of the picked date.
        time.setSelectedTime(0, 0);
        add(time, new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

        // Event handling
        ActionListener al = e ->
        {
            onRadioButtonClick();
            notifyNotifierListeners();
        };
        nowButton.addActionListener(al);
        specifiedButton.addActionListener(al);
        date.addPropertyChangeListener("value", e -> notifyNotifierListeners()); //$NON-NLS-1$
        time.addPropertyChangeListener("value", e -> notifyNotifierListeners()); //$NON-NLS-1$

        // Brings the pickers' enabled state in line with the initial "now" selection.
        updateControlsState();
    }

    public boolean isNowSelected()
    {
        return nowButton.isSelected();
    }

    public boolean isSpecSelected()
    {
        return specifiedButton.isSelected();
    }

    /**
     * In "now" mode each call builds a fresh Date, so two calls return different instants. In
     * specified mode the picker date and the time string are combined by Common.createDate.
     */
    public Date getDate()
    {
        if (isNowSelected())
            return new Date();
        else if (isSpecSelected())
            return Common.createDate(date.getSelectedDate(), time.getSelectedTimeAsString(), false);
        else
            return null;
    }

    /**
     * Only takes effect in specified mode; otherwise the value is ignored. Only hours and minutes
     * are copied, so seconds are lost. xDate must not be null here, since getHours is called on
     * it.
     */
    public void setDatetime(Date xDate)
    {
        if (isSpecSelected())
        {
            date.setSelectedDate(xDate);
            time.setSelectedTime(xDate.getHours(), xDate.getMinutes());
        }
    }

    private void onRadioButtonClick()
    {
        updateControlsState();
    }

    private void updateControlsState()
    {
        boolean bSelected = specifiedButton.isSelected();
        date.setEnabled(bSelected);
        time.setEnabled(bSelected);
    }

    /**
     * doClick is used instead of setSelected so the action listener fires, updating the pickers'
     * enabled state and notifying listeners.
     */
    public void setMomentNow(boolean b)
    {
        if (b)
            nowButton.doClick();
        else
            specifiedButton.doClick();
    }
}
