/*
 * Edits a Calendar through a date picker and a time picker side by side, with the date taking 0.7
 * and the time 0.3 of any extra width. A value change in either picker notifies listeners. getData
 * starts from the current moment, applies the picked date, and overrides hours and minutes only
 * when a time is picked.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.SpnxTimePicker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;

public class DateTimeChooser extends SwingPanelDataEditor<Calendar> {
    SpnxDatePicker dateChooser = new SpnxDatePicker(true, false);
    SpnxTimePicker timeChooser = new SpnxTimePicker(true, false);

    public DateTimeChooser() {
        setLayout(new GridBagLayout());

        add(dateChooser, new GridBagConstraints(0, 0, 1, 1, 0.7, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(timeChooser, new GridBagConstraints(1, 0, 1, 1, 0.3, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

        dateChooser.addPropertyChangeListener("value", evt -> notifyNotifierListeners());
        timeChooser.addPropertyChangeListener("value", evt -> notifyNotifierListeners());
    }

    @Override
    public void setDataImplementation(Calendar data) {
        // The time picker receives only the hour and minute; seconds and milliseconds of the given
        // Calendar are not shown.
        dateChooser.setSelectedDate(data.getTime());
        timeChooser.setSelectedTime(data.get(Calendar.HOUR_OF_DAY), data.get(Calendar.MINUTE));
    }

    @Override
    public Calendar getData() throws IncompleteEntityException {
        try {
            Calendar date = Calendar.getInstance();
            // setTime replaces every field, so seconds and milliseconds, and the hour and minute
            // when no time is picked, come from the selected date.
            date.setTime(dateChooser.getSelectedDate());// throws NullPointerException when no date is selected
            if (timeChooser.isTimeSelected()) {
                date.set(Calendar.HOUR_OF_DAY, timeChooser.getHours());
                date.set(Calendar.MINUTE, timeChooser.getMinutes());
            }
            return date;
        } catch (NullPointerException e) {
            // A missing date is reported as an incomplete entity, which DataEditor's notification
            // path catches and ignores.
            throw new IncompleteEntityException(Common.getStr("DateTimeChooser.WrongValue"));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The panel and both pickers are switched together.
        super.setEnabled(enabled);
        dateChooser.setEnabled(enabled);
        timeChooser.setEnabled(enabled);
    }
}
