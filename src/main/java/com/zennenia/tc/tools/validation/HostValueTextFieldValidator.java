/*
 * Accepts the value when EthTools.checkHostName accepts it, with no checks of its own.
 */
package com.zennenia.tc.tools.validation;

import com.zennenia.tc.eth.EthTools;

public class HostValueTextFieldValidator extends AbstractTextFieldValidator
{
	public boolean validate(String value)
	{
		return EthTools.checkHostName(value);
	}
}
