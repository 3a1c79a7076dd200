package com.zennenia.tc.tools.validation;

import lombok.Getter;

@Getter
public class EmptyValidator extends AbstractTextFieldValidator {

	private int maxLen;
	private int minLen = 1;

	/**
	 * Creates validator which ensures that the entered data is not empty
	 * and not longer than max length.
	 *
	 * @param iMaxLen maximum length
	 */
	public EmptyValidator(int iMaxLen) {
		this.maxLen = iMaxLen;
	}

	/**
	 * Creates validator which ensures that the entered data is within
	 * minLen and maxLen borders.
	 *
	 * @param iMinLen minimum length
	 * @param iMaxLen maximum length
	 */
	public EmptyValidator(int iMinLen, int iMaxLen) {
		this.minLen = iMinLen;
		this.maxLen = iMaxLen;
	}

	/**
	 * Creates validator which ensures that the entered data is not empty
	 * (length at least 1).
	 */
	public EmptyValidator() {
		this.maxLen = Integer.MAX_VALUE;
	}

	@Override
	public boolean validate(String value) {
		// A null value throws here.
		value = value.trim();
		// Length is measured after trimming, so input made only of spaces counts as empty.
		return value.length() >= minLen && value.length() <= maxLen;
	}
}
