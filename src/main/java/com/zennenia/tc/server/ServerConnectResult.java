/*
 * Pairs a ServerResult with a free-text details string about a connection attempt, and both are
 * fixed at construction.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.Common;

public class ServerConnectResult {

	private final ServerResult serverResult;
	private final String connectDetails;

	public ServerConnectResult(ServerResult serverResult) {
		// Without details, the string is empty instead of null, so the formatting methods never
		// print "null".
		this(serverResult, "");
	}

	public ServerConnectResult(ServerResult serverResult, String connectDetails) {
		this.serverResult = serverResult;
		this.connectDetails = connectDetails;
	}

	public ServerResult getServerResult() {
		return serverResult;
	}

	public String getConnectDetails() {
		return connectDetails;
	}

	public String getFormattedDetails() {
		// A details value of "timeout" gives the localized label, then a new line, then ">
		// timeout".
		return String.format("%s\n> %s", Common.getStr("ServerConnectResult.Details"), connectDetails);
	}

	@Override
	public String toString() {
		return "ServerConnectResult{" + "serverResult=" + serverResult + ", connectDetails='" + connectDetails + '\'' + '}';
	}
}
