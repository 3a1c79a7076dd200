/*
 * A text field limited by a mask to six digits shown as HH:mm:ss, holding a time of day with
 * seconds. Unfilled positions show '-', which getSelectedTime reads as no time. setSelectedTime
 * writes a formatted LocalTime into the field, or clears it for null.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.tools.editor.FormattedTextFieldWithContextMenu;

import java.text.ParseException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

public class SpnxSecondsTimePicker extends FormattedTextFieldWithContextMenu {
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    public SpnxSecondsTimePicker() {
        MaskFormatter formatter;
        try {
            // The checked ParseException can only come from the mask pattern itself, so it is
            // wrapped in an unchecked exception.
            formatter = new MaskFormatter("##:##:##");
            formatter.setPlaceholderCharacter('-');
            formatter.setCommitsOnValidEdit(true);
            setFormatterFactory(new DefaultFormatterFactory(formatter));
            putClientProperty("JTextField.showClearButton", true);
        } catch (ParseException pE) {
            throw new IllegalStateException(pE);
        }
    }

    public LocalTime getSelectedTime() {
        String text = getText();
        // A remaining '-' means the mask is not fully filled in. A full but invalid value such as
        // "25:00:00" passes this check and makes LocalTime.parse throw DateTimeParseException.
        if (text == null || text.contains("-")) {
            return null;
        }
        return LocalTime.parse(text, FORMATTER);
    }

    public void setSelectedTime(LocalTime pTime) {
        setValue(pTime == null ? null : FORMATTER.format(pTime));
    }

}
