package com.zennenia.tc.alarm;

/**
 * Listener notified of global alarm data changes and of a single line's state change.
 */
public interface AlarmChangeListener
{
	/**
	 * Global data change
	 */
	void onGlobalDataChange();

	/**
	 * Change state of an alarm line.
	 */
	void onAlarmLineStateChanged(Alarm xAlarm);
}
