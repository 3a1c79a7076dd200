package com.zennenia.tc.tools.validation;

/**
 * E-mail checking.
 *
 */
public class EMailsValidator extends AbstractTextFieldValidator {

	private boolean isMultiMode = true;
	private boolean allowEmpty = false;

	/**
	 * Create validator in single or multimode. In multimode e-mails are split
	 * with commas.
	 *
	 * @param isMultiMode true when multimode
	 */
	public EMailsValidator(boolean isMultiMode) {
		this.isMultiMode = isMultiMode;
	}

	/**
	 * Allows empty string as valid one.
	 * False by default.
	 *
	 * @param value true when empty string should be a valid one
	 */
	public void setAllowEmpty(boolean value) {
		allowEmpty = value;
	}

	@Override
	public boolean validate(String sValue) {

		// Check for null pointer
		if (sValue == null) return false;

		// A little trim on both sides
		sValue = sValue.trim();

		// Check for empty string
		if (sValue.isEmpty()) {
			return allowEmpty;
		}

		// SINGLE MODE
		if (!isMultiMode) {

			// This is only a coarse shape check: at least 5 characters with "@" and ".", and no
			// comma or space.
			if (!sValue.isEmpty() && sValue.length() >= 5 && sValue.contains("@") && sValue.contains(".") && !sValue.contains(",") && !sValue.contains(" "))
				return true;

			return false;
		}

		// MULTI MODE

		// Split it
		String[] sEMails = sValue.split(",");

		// split never returns null, so this check never triggers.
		if (sEMails == null) return false;

		// Check each one
		for (String sEMail : sEMails) {

			// Trim them
			sEMail = sEMail.trim();

			// Validate
			if (sEMail.isEmpty() || sEMail.length() < 5 || !sEMail.contains("@") || !sEMail.contains(".") || sEMail.contains(" ")) return false;

		}

		return true;
	}
}
