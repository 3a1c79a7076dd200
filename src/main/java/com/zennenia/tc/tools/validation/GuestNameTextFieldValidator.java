/*
 * Rejects only the text "(?)" after trimming; anything else passes, including empty text.
 */
package com.zennenia.tc.tools.validation;

public class GuestNameTextFieldValidator extends AbstractTextFieldValidator {

	@Override
	public boolean validate(String value) {
		return !value.trim().equals("(?)");
	}
}
