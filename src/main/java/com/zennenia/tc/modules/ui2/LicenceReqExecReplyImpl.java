package com.zennenia.tc.modules.ui2;

import com.zennenia.tc.Common;
import com.zennenia.tc.vccommon.LicenceReqExecReply;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Licence request reply as the activation server sends it: a JSON object with the fields of
 * LicenceReqExecReply ("status" as its numeric code, the licence file in Base64).
 */
class LicenceReqExecReplyImpl extends LicenceReqExecReply {

	static LicenceReqExecReplyImpl parseJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		LicenceReqExecReplyImpl reply = new LicenceReqExecReplyImpl();
		// getInt throws JSONException when "status" is missing or not a number, so the whole parse
		// fails.
		int code = obj.getInt("status");
		// An unknown status code leaves reply.status unassigned here; if two constants share a
		// code, the later one in values() wins.
		for (Status s : Status.values())
			if (s.getCode() == code)
				reply.status = s;
		reply.publicTxtRu = obj.optString("publicTxtRu");
		reply.publicTxtEn = obj.optString("publicTxtEn");
		reply.internalTxt = obj.optString("internalTxt");
		String licFile = obj.optString("licFile");
		// optString gives "" for a missing key, so an absent or empty licFile becomes null rather
		// than an empty array.
		reply.licFile = licFile.isEmpty() ? null : Base64.getDecoder().decode(licFile);
		return reply;
	}

	/**
	 * The user message in the program's language (Russian text for "ru", English otherwise).
	 */
	String getPublicTxt() {
		return "ru".equals(Common.getLanguage()) ? publicTxtRu : publicTxtEn;
	}
}
