/*
 * Classifies PIN text against a stored initial PIN and the configured PIN length, and maps each
 * result to a display message.
 */
package com.zennenia.tc.apmodemanagement;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.PinUtils;

import lombok.Getter;
import lombok.Setter;

public class APModeManagementValidator {

	/**
	 * Must be set before validatePinValue is called, because that method calls equals on it.
	 */
	@Setter
	@Getter
	private String initialPinValue;

    public ValidationResult validatePinValue(String pinValue) {
        // Checks run in this order: unchanged or empty text is CORRECT, then length, then all
        // zeros. With length 6, "123" gives INCORRECT_SIZE and "000000" gives INCORRECT_ZEROS.
        if (initialPinValue.equals(pinValue) || pinValue.isEmpty()) {
            return ValidationResult.CORRECT;
        } else if (pinValue.length() != PinUtils.getApManagementPinLength()) {
            return ValidationResult.INCORRECT_SIZE;
        } else if (pinValue.chars().allMatch(c -> c == '0')) {
            return ValidationResult.INCORRECT_ZEROS;
        } else {
            return ValidationResult.CORRECT;
        }
    }

	public enum ValidationResult {
		CORRECT, INCORRECT_SIZE, INCORRECT_ZEROS;
		public String getErrorMessage() {
			// CORRECT yields an empty string; the size message receives the required length as its
			// argument.
			if (this == INCORRECT_ZEROS) {
				return Common.getStr("APModeManagementEditor.IncorrectPinTextValue.INCORRECT_ZEROS");
			} else if (this == INCORRECT_SIZE) {
				return Common.getStr("APModeManagementEditor.IncorrectPinTextValue.INCORRECT_SIZE", PinUtils.getApManagementPinLength());
			} else {
				return "";
			}
		}
		public boolean isValueCorrect() {
			return this == CORRECT;
		}
	}

}
