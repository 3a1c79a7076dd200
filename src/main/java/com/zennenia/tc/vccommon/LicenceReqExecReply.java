/*
 * Holds the reply to a licence request: a status, user messages in Russian and English, an
 * administrator message and an optional licence file. Callers read these through getters or
 * toText.
 */
package com.zennenia.tc.vccommon;

public class LicenceReqExecReply {

	/**
	 * Each status carries a fixed numeric code from 1 to 6, returned by getCode.
	 */
	public static enum Status {
		SYSERROR(1),
		SUCCESSFULLY_ACTIVATED(2),
		ALREADY_ACTIVATED(3),
		UNBOUND_REQUESTED(4),
		UNBOUND_AND_NEW_ISSUED(5),
		INSTALLATION_CONFIRMED(6);

		private int code;

		private Status(int _code) {
			code = _code;
		}

		public int getCode() { return code; }
	}

	// Status
	protected Status status = Status.SYSERROR;
	// Сообщение пользователю на RU
	protected String publicTxtRu = "";
	// Сообщение пользователю на EN
	protected String publicTxtEn = "";
	// Сообщение администратору
	protected String internalTxt = "";
	// Файл с лицензией
	protected byte[] licFile = null;


	public Status getStatus() { return status; }
	public String getPublicTxtRu() { return publicTxtRu; }
	public String getPublicTxtEn() { return publicTxtEn; }
	public String getInternalTxt() { return internalTxt; }
	public byte[] getLicFile() { return licFile; }

	/**
	 * Builds one "name: value" line per field, each ending in a newline; the status prints as its
	 * enum name.
	 */
	public String toText() {
		StringBuilder sb = new StringBuilder();
		sb.append("status: ").append(status).append("\n");
		sb.append("publicTxtRu: ").append(publicTxtRu).append("\n");
		sb.append("publicTxtEn: ").append(publicTxtEn).append("\n");
		sb.append("internalTxt: ").append(internalTxt).append("\n");
		// Only the size of the licence is printed, not its bytes, e.g. "licFile: 512 bytes", or
		// "null" when no file is set.
		sb.append("licFile: ").append(
				licFile==null?"null":String.format("%d bytes", licFile.length)).
				append("\n");
		return sb.toString();
	}
}
