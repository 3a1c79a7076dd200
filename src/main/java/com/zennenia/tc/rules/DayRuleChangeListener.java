package com.zennenia.tc.rules;

//Listener for day rule editor
public interface DayRuleChangeListener
{
	/**
	 * Called after any range editor inside the day editor changes.
	 */
	public void onChanged();
}
