package com.zennenia.tc;

/**
 * Listener of a FlexibleTextField: told when its text changes to another non-empty value.
 */
public interface QuietMaskFieldListener
{
	/**
	 * Takes no arguments, so the new text has to be read from the field.
	 */
	void onTextChanged();
}
