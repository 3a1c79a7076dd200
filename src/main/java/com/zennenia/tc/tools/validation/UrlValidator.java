package com.zennenia.tc.tools.validation;

public class UrlValidator extends AbstractTextFieldValidator {

	@Override
	public boolean validate(String value) {

		// Invalid by null pointer
		if(value == null) return false;
		
		// Strip white space
		value = value.trim();

		// Invalid by empty
		if(value.isEmpty()) return false;

		// Find protocol end
		int i = value.indexOf("://");

		// Invalid by missing protocol
		if(i == -1) return false;

		// Extract protocol
		String s = value.substring(0, i);

		// Invalid by protocol
		if(!(s.equals("http") || s.equals("rtsp") || s.equals("rtp"))) return false;
		
		// Invalid by missing any other data
		if(value.equals(s + "://")) return false;

		// Valid by any other data
		return true;
	}
}
