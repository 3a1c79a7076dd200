/*
 * A text field that acts as the editor of a TimePicker and exposes its LocalTime selection, along
 * with the hour and minute parts. The static 24-hour flag is read in the constructor, so changing
 * it affects only pickers created afterwards.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.tools.editor.FormattedTextFieldWithContextMenu;

import java.time.LocalTime;

import javax.swing.UIManager;

import lombok.Getter;
import lombok.Setter;

import raven.datetime.TimePicker;

public class SpnxTimePicker extends FormattedTextFieldWithContextMenu {

    @Getter
    @Setter
    private static boolean b24HourFormat;

    @Getter
    @Setter
    private TimePicker timePicker = new TimePicker();

    public SpnxTimePicker() {
        timePicker.set24HourView(b24HourFormat);
        timePicker.setColor(UIManager.getColor("DateTimePicker.color"));
        timePicker.setEditor(this);
    }

    /**
     * As in the date picker, pNullAllowed disables validation on empty input and shows the clear
     * button, and pFillNow selects the current time.
     */
    public SpnxTimePicker(boolean pFillNow, boolean pNullAllowed) {
        this();
        if (pFillNow) {
            timePicker.now();
        }

        timePicker.setValidationOnNull(!pNullAllowed);
        putClientProperty("JTextField.showClearButton", pNullAllowed);
    }

    public LocalTime getSelectedTime() {
        return timePicker.getSelectedTime();
    }

    public void setSelectedTime(LocalTime pTime) {
        timePicker.setSelectedTime(pTime);
    }

    /**
     * LocalTime.of throws DateTimeException for hours outside 0-23 or minutes outside 0-59. The
     * seconds of the resulting time are zero.
     */
    public void setSelectedTime(int pHours, int pMinutes) {
        setSelectedTime(LocalTime.of(pHours, pMinutes));
    }

    public int getHours() {
        return getSelectedTime().getHour();
    }

    public int getMinutes() {
        return getSelectedTime().getMinute();
    }

    public boolean isTimeSelected() {
        return timePicker.isTimeSelected();
    }

    public String getSelectedTimeAsString() {
        return timePicker.getSelectedTimeAsString();
    }

}
