/*
 * Accepts the value when EthTools.checkIp accepts it with false as its second argument.
 */
package com.zennenia.tc.tools.validation;

import com.zennenia.tc.eth.EthTools;

public class IPValueTextFieldValidator extends AbstractTextFieldValidator
{
	public boolean validate(String value)
	{
		return EthTools.checkIp(value, false);
	}
}
