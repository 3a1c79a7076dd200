/*
 * Lifecycle states of a camera-list request: not sent, sent, replied, or failed.
 */
package com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.model;

public enum HikCentralResponseStatus {
	SENT_REQUEST, REPLY_RESPONSE, ERROR, NOT_SENT
}
