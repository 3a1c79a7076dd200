/*
 * A text field that serves as the editor of a single-date DatePicker and converts the picker's
 * LocalDate selection to and from java.util.Date at midnight in the system default zone. The
 * static format and week-start settings are only read in the constructor, so they must be set
 * before a picker is created to affect it.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.tools.editor.FormattedTextFieldWithContextMenu;

import java.time.ZoneId;
import java.util.Date;

import javax.swing.UIManager;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

import raven.datetime.DatePicker;

public class SpnxDatePicker extends FormattedTextFieldWithContextMenu {
    @Getter
    @Setter
    private static String dateFormat;
    @Getter
    @Setter
    private static boolean startWeekOnMonday;

    @Getter
    @Setter
    private DatePicker datePicker = new DatePicker();

    public SpnxDatePicker() {
        datePicker.setDateSelectionMode(DatePicker.DateSelectionMode.SINGLE_DATE_SELECTED);
        datePicker.setDateFormat(dateFormat);
        datePicker.setStartWeekOnMonday(startWeekOnMonday);
        datePicker.setColor(UIManager.getColor("DateTimePicker.color"));
        datePicker.setEditor(this);
        datePicker.setCloseAfterSelected(true);
    }

    /**
     * pNullAllowed both turns off the picker's validation on empty input and shows the text
     * field's clear button. pFillNow preselects the current date.
     */
    public SpnxDatePicker(boolean pFillNow, boolean pNullAllowed) {
        this();
        if (pFillNow) {
            datePicker.now();
        }

        datePicker.setValidationOnNull(!pNullAllowed);
        putClientProperty("JTextField.showClearButton", pNullAllowed);
    }

    public static void setDateFormat(String dateFormat) {
        SpnxDatePicker.dateFormat = dateFormat;
    }

    @Nullable
    public Date getSelectedDate() {
        return datePicker.getSelectedDate() == null ? null : Date.from(datePicker.getSelectedDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public void setSelectedDate(Date pValue) {
        if (pValue == null) {
            datePicker.clearSelectedDate();
        } else if (pValue instanceof java.sql.Date) {
            datePicker.setSelectedDate(((java.sql.Date) pValue).toLocalDate());
        } else {
            datePicker.setSelectedDate(pValue.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        }
    }
}
