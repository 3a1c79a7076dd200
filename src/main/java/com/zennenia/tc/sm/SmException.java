/*
 * Checked exception carrying a message when state machine loading or serialization fails.
 */
package com.zennenia.tc.sm;

public class SmException extends Exception
{
	public SmException(String sMessage)
	{
		super(sMessage);
	}
}
