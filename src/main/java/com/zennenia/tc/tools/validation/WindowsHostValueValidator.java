/*
 * Accepts a Windows host name of at most 15 characters with no forbidden symbol. Space and
 * underscore count as forbidden, and an empty value passes.
 */
package com.zennenia.tc.tools.validation;

public class WindowsHostValueValidator extends AbstractTextFieldValidator
{
	private static final String FORBIDDEN_SYMBOLS = "/\\[]\":;|<>+=,?* _";
	/**
	 * A 16-character name fails here.
	 */
	private static final int MAX_NAME_LENGTH = 15;

	public boolean validate(String value)
	{
		if(value.length() > MAX_NAME_LENGTH)
			return false;

		for(Character c : value.toCharArray())
		{
			if(FORBIDDEN_SYMBOLS.indexOf(c) != -1)
				return false;
		}

		return true;
	}
}
