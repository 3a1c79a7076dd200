/*
 * Accepts a day time whose hour, as read by DayTime, is 0 to 23 and whose minute is 0 to 59.
 */
package com.zennenia.tc.tools.validation;

import com.zennenia.tc.rules.DayTime;

public class DayTimeFieldValidator extends AbstractTextFieldValidator
{
	public boolean validate(String value)
	{
		boolean fromTime =
			DayTime.getHours(value) >= 0 &&
				DayTime.getMinutes(value) >= 0;
		boolean toTime =
			DayTime.getHours(value) <= 23 &&
				DayTime.getMinutes(value) <= 59;


		// The value fails if either the hour or the minute is outside its range.
		if(fromTime && toTime)
		{
			return true;
		}
		return false;
	}
}
