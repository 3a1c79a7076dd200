/*
 * Callback interface whose single no-argument method carries no change details.
 */
package com.zennenia.tc.rules;

public interface DayListChangeListener 
{
	public void onChanged();
}
