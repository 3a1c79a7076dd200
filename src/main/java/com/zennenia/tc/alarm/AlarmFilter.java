package com.zennenia.tc.alarm;

/**
 * A true result means the alarm passes and is shown, despite the method name.
 */
public interface AlarmFilter {
	/**
	 * Tells whether the alarm passes the filter.
	 * 
	 * @param xItem
	 *            Alarm.
	 * @return True if alarm should be visible.
	 */
	boolean isFiltered(Alarm xItem);
}
