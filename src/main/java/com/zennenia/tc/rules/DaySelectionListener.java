package com.zennenia.tc.rules;

//Listener for rules calendar selection
public interface DaySelectionListener
{
	/**
	 * iSelected is the newly selected index in the rules calendar.
	 */
	void selectionChanged(int iSelected);
}
