/*
 * Builds a date picker that opens on today's date, with week numbers hidden and Sundays drawn in
 * black.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.toedter.calendar.JCalendar;
import com.toedter.calendar.JDateChooser;

import java.awt.Color;
import java.util.Date;

public class SpnxDateChooser {
	
  // Creates DateChooser panel with the current date	
	public static JDateChooser create() {
    JCalendar calendar = new JCalendar();
    calendar.setWeekOfYearVisible(false);
    calendar.setSundayForeground(Color.BLACK);

    String formatStr = null;
		// The dd.MM.yyyy pattern is used only for Russian; otherwise null leaves the format to
		// JDateChooser.
		if ("ru".equals(Common.getLanguage()))
			formatStr = "dd.MM.yyyy";
    
    return new JDateChooser(calendar, new Date(), formatStr, null);
	}
	
}
