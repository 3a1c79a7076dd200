/*
 * Formatted text field bound to a date picker that edits a single date, converting between the
 * picker's LocalDate and java.util.Date in the system time zone. Each new instance reads the
 * static date format once in its constructor, so setDateFormat must be called before any fields
 * are created.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.tools.editor.FormattedTextFieldWithContextMenu;

import java.time.ZoneId;
import java.util.Date;

import raven.datetime.DatePicker;

public class SpnxDatePicker extends FormattedTextFieldWithContextMenu {
	private static String dateFormat;
	private static boolean startWeekOnMonday;
	
	private DatePicker datePicker = new DatePicker();
	
	public SpnxDatePicker() {
		super();
		datePicker.setDateSelectionMode(DatePicker.DateSelectionMode.SINGLE_DATE_SELECTED);
		datePicker.setDateFormat(dateFormat);
		// startWeekOnMonday is not applied: swing-datetime-picker 2.0.0 has no setStartWeekOnMonday (its weeks start on Sunday).
		datePicker.setEditor(this);
		datePicker.setCloseAfterSelected(true);
	}

	public SpnxDatePicker(boolean setCurrentDate, boolean canBeNull) {
		this();
		if (setCurrentDate) {
			datePicker.now();
		}
		datePicker.setValidationOnNull(!canBeNull);
		// Client property the look and feel reads to show a clear button, offered only when an
		// empty value is allowed.
		this.putClientProperty( "JTextField.showClearButton", canBeNull);
	}

	
	public DatePicker getDatePicker() {
		return datePicker;
	}

	public void setDatePicker(DatePicker datePicker) {
		this.datePicker = datePicker;
	}

	public static void setDateFormat(String dateFormatSet) {
		dateFormat = dateFormatSet;
	}
	
	public Date getSelectedDate() {
		// A picked date becomes the start of that day in the system default zone.
		return datePicker.getSelectedDate() == null ? null : Date.from(datePicker.getSelectedDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
	
	public void setSelectedDate(Date date) {
		if (date == null) {
			datePicker.clearSelectedDate();
		} else {
			// java.sql.Date does not support toInstant, so it is converted through its own
			// toLocalDate instead.
			if (date instanceof java.sql.Date) {
				datePicker.setSelectedDate(((java.sql.Date) date).toLocalDate());
			} else {
				datePicker.setSelectedDate(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
			}
		}
	}

	public static void setStartWeekOnMonday(boolean startWeekOnMondaySet) {
		startWeekOnMonday = startWeekOnMondaySet;
	}

	public static String getDateFormat() {
		return dateFormat;
	}

	public static boolean isStartWeekOnMonday() {
		return startWeekOnMonday;
	}

}
