/*
 * Accepts any text that parses as a double after trimming. The sign and zero checks can be
 * switched on through the setters before validation.
 */
package com.zennenia.tc.tools.validation;

public class DoubleValueTextFieldValidator extends AbstractTextFieldValidator
{
	//----------------------------------------------------------------------------------------------------------------------
	private boolean canBeNegative = true;
	/**
	 * Both flags default to true, so any parseable number passes until a setter clears them.
	 */
	private boolean canBeZero = true;
	//----------------------------------------------------------------------------------------------------------------------
	public void setCanBeNegative(boolean value)
	{
		canBeNegative = value;
	}
	//----------------------------------------------------------------------------------------------------------------------
	public void setCanBeZero(boolean value)
	{
		canBeZero = value;
	}
	//----------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean validate(String value)
	{
		try
		{
			// Surrounding spaces are trimmed away, and exponent forms such as "1e3" parse here
			// too.
			double v = Double.parseDouble(value.trim());

			if(!canBeNegative && (v < 0))
				return false;

			// Because -0.0 == 0 is true, "-0" is also rejected when zero is disallowed.
			if(!canBeZero && (v == 0))
				return false;

			return true;
		}
		catch(Exception e)
		{
			// A null value throws NullPointerException at trim, and unparseable text throws
			// NumberFormatException; both end here as false.
			return false;
		}
	}
	//----------------------------------------------------------------------------------------------------------------------
}
//----------------------------------------------------------------------------------------------------------------------
