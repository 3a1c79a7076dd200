/*
 * Treats null as invalid and leaves the check of every other value to ValidationTools.checkPort.
 */
package com.zennenia.tc.tools.validation;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class PortValueTextFieldValidator extends AbstractTextFieldValidator {

	@Override
	public boolean validate(@Nullable String value) {
		if(value == null) return false;
		return ValidationTools.checkPort(value);
	}
}
