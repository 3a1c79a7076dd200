/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package com.zennenia.tc.personaltab;

public class InvalidPersonalDataException extends Exception
{
	public InvalidPersonalDataException(String msg)
	{
		super(msg);
	}
}
