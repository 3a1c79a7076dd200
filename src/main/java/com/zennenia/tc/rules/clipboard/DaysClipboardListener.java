package com.zennenia.tc.rules.clipboard;

/**
 * Receives the copy and paste requests of a {@link DaysClipboard} (shortcuts or popup menu).
 */
public interface DaysClipboardListener
{
	/**
	 * Each DaysClipboard in RulesTab routes these two calls to copyDays or pasteDays, passing the
	 * flag that says whether the list holds special days.
	 */
	void onCopy();

	void onPaste();
}
