package com.zennenia.tc.AutoUpdate;

/**
 * Failure of an update step; info is the text shown to the user.
 */
public class UpdateException extends Exception {
	/**
	 * Holds the same text as the exception message. getInfo returns it for display.
	 */
	private final String info;

	public UpdateException(Throwable ex, String info) {
		super(info, ex);
		this.info = info;
	}

	public UpdateException(String info) {
		super(info);
		this.info = info;
	}

	public String getInfo() {
		return info;
	}
}
