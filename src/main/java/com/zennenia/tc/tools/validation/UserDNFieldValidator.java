package com.zennenia.tc.tools.validation;

public class UserDNFieldValidator extends AbstractTextFieldValidator {

	/**
	 * Attribute names that may start a component. The dc= part is rejected separately.
	 */
	private static final String[] prefix = {"cn", "sn", "l", "uid", "ou", "o", "st", "c"};

	@Override
	public boolean validate(String value) {
		
		// Empty or blank input is valid.
		if(value.length() < 1) return true;

		value = value.trim();

		if(value.isEmpty()) return true;

		if(value.charAt(value.length() - 1) == ',') {
			return false;
		}

		// Attribute names are compared in lowercase, so "CN=x" is accepted.
		String[] ss = value.toLowerCase().split(",");

		if(ss.length == 0) {
			return false;
		}

		for(String str : ss) {

			// Ensure string does not start or end with spaces
			if(!str.equals(str.trim())) {
				return false;
			}

			// Ensure string is at least 3 long (shortest case is c=x)
			if(str.length() < 3) {
				return false;
			}

			// Ensure this is not a prefix but a provided part
			if(str.startsWith("dc=")) {
				return false;
			}

			// Check a valid start
			if(!checkSyntax(str)) {
				return false;
			}

		}

		return true;
	}

	private boolean checkSyntax(String str) {

		for(String ss : prefix) {
			// The "=" is required, so that "c" does not match "cn=" and "o" does not match "ou=".
			if(str.startsWith(ss + "=")) {
				return true;
			}
		}

		return false;
	}
}
