/*
 * Checks that a value is a GUID, with or without dashes and braces. normalizeGUID lowercases the
 * value and strips those symbols, then validateImpl requires exactly 32 hex digits.
 */
package com.zennenia.tc.tools.validation;

public class GuidValueValidator extends AbstractTextFieldValidator
{
	//----------------------------------------------------------------------------------------------------------------------
	private static final String PERMITED_SYMBOLS = "-{}";
	private static final String CONTENT_SYMBOLS = "1234567890abcdef";
	/**
	 * 32 hex digits make up the 128 bits of a GUID once separators are removed.
	 */
	private static final int GUID_CONTENT_LENGTH = 32;
	//----------------------------------------------------------------------------------------------------------------------
	public boolean validate(String value)
	{
		// The value is normalized first, so "{0123ABCD-...}" is checked as bare lowercase digits.
		value = normalizeGUID(value);
		return validateImpl(value);
	}
	//----------------------------------------------------------------------------------------------------------------------
	public static String normalizeGUID(String sGUIDValue)
	{
		// Dashes and braces are removed wherever they occur, not only at the usual positions, so
		// "0-1-2..." with 32 digits still passes.
		sGUIDValue = sGUIDValue.toLowerCase();
		for(int i = 0; i < PERMITED_SYMBOLS.length(); i++)
			sGUIDValue = sGUIDValue.replace(PERMITED_SYMBOLS.substring(i, i + 1), "");
		return sGUIDValue;
	}
	//----------------------------------------------------------------------------------------------------------------------
	private boolean validateImpl(String sGUIDValue)
	{
		// check length
		if(sGUIDValue.length() != GUID_CONTENT_LENGTH)
			return false;

		// check content
		for(Character c : sGUIDValue.toCharArray())
		{
			// Uppercase A to F were lowercased earlier and pass here; any other character fails.
			if(CONTENT_SYMBOLS.indexOf(c) == -1)
				return false;
		}

		return true;
	}
	//----------------------------------------------------------------------------------------------------------------------
}
