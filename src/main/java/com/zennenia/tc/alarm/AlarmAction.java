package com.zennenia.tc.alarm;

/**
* An interface with all methods necessary for a particular action
* performed over every alarm (or a single alarm).
*
* */
public interface AlarmAction
{
	/**
	 * Do action for alarm
	 *
	 * @param xAlarm		alarm
	 */
	void doAction(Alarm xAlarm);
}
