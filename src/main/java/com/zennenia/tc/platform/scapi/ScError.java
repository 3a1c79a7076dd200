/*
 * Exception carrying a numeric code and a text for scanning-library failures. Constructors that
 * take an ScInstance look the text up natively from the code, and the one-argument instance form
 * first reads the current code from that instance. Constructors given only text keep it as is,
 * with code -1 when no code is passed.
 */
package com.zennenia.tc.platform.scapi;

public class ScError extends Exception {

	private long errorCode = 0;
	private String errorText = null;

	public ScError(ScInstance scInstance) {
		super("ScError");
		ScCommon.log("ScGetErrorCode("+scInstance.getHandle()+") ->");
		long errCode = ScapiImpl.ScGetErrorCode(scInstance.getHandle());
		ScCommon.log("ScGetErrorCode("+scInstance.getHandle()+") -> "+errCode);
		setErrorCode(scInstance, errCode);
	}	
	
	public ScError(ScInstance scInstance, long errorCode) {
		super("ScError");
		setErrorCode(scInstance, errorCode);
	}
	
	public ScError(long errorCode, String errorText) {
		super("ScError");
		this.errorCode = errorCode;
		this.errorText = errorText;
	}

	public ScError(String errorText) {
		this(-1, errorText);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(errorText == null ? "null" : errorText);
		sb.append(" (");
		sb.append(errorCode);
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Overwrites both fields and calls into the library for the message that matches the given
	 * code.
	 */
	public void setErrorCode(ScInstance scInstance, long errorCode) {
		this.errorCode = errorCode;
		ScCommon.log("ScGetErrorCode("+scInstance.getHandle()+") ->");
		errorText = ScapiImpl.ScGetErrorMessage(scInstance.getHandle(), errorCode);
		ScCommon.log("ScGetErrorCode("+scInstance.getHandle()+") -> "+errorText);
	}

	public long getErrorCode() {
		return errorCode;
	}

	public String getErrorText() {
		return errorText;
	}

}
