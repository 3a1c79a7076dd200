/*
 * Accepts a time string that TimeFormat.parse converts, with an optional rule against a zero
 * result.
 */
package com.zennenia.tc.tools.validation;

import com.zennenia.tc.tools.TimeFormat;

public class FormattedTimeTextFieldValidator extends AbstractTextFieldValidator
{
	private boolean canBeZero = true;

	public void setCanBeZero(boolean value)
	{
		canBeZero = value;
	}

	@Override
	public boolean validate(String value)
	{
		int t = TimeFormat.parse(value);

		// The code treats -1 from the parser as a value it could not read.
		if(t == -1)
			return false;

		if(t == 0 && !canBeZero)
			return false;

		return true;
	}
}
