/*
 * Accepts any value that MetricTools can convert in unit M without throwing.
 */
package com.zennenia.tc.tools.validation;

import com.zennenia.tc.tools.MetricTools;

public class MetricValueTextFieldValidator extends AbstractTextFieldValidator
{
	public boolean validate(String value)
	{
		try
		{
			// The converted value is thrown away; only the absence of an exception matters.
			MetricTools.stringToValue(value, MetricTools.Unit.M);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
