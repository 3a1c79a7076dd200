/*
 * Accepts a serial port entry such as " COM7 ", "com7" or plain "7". It trims the value,
 * lowercases it and drops a leading "com", then requires the rest to parse as an integer from 1 to
 * 255.
 */
package com.zennenia.tc.tools.validation;

//----------------------------------------------------------------------------------------------------------------------
public class ComPortValueTextFieldValidator extends AbstractTextFieldValidator
{
	//----------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean validate(String sValue)
	{
		if(sValue == null)
			return false;

		// trim whitespace
		sValue = sValue.trim();

		// empty value
		if(sValue.length() == 0)
			return false;

		// Lowercasing first lets "COM", "Com" and "com" all match the prefix test below.
		sValue = sValue.toLowerCase();

		// strip "com" from start
		if(sValue.startsWith("com"))
			sValue = sValue.substring(3);

		// check it is parseable
		try
		{
			int portNum = Integer.parseInt(sValue);
			// "com256" leaves 256, which is out of range and fails.
			return portNum >= 1 && portNum <= 255;
		}
		catch(Exception e)
		{
			// A remainder that is not a number, such as "comx" or "", ends here.
			return false;
		}
	}
	//----------------------------------------------------------------------------------------------------------------------
}
//----------------------------------------------------------------------------------------------------------------------
