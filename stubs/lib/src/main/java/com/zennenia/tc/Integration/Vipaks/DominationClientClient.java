/*
 * Stand-in for the control connection to the local Domination video client (the vendor's desktop
 * program and its command protocol, which no package registry serves and which is not published).
 * It behaves as a system where that client is not installed: no connection is ever made, so every
 * command fails and DominationClientMng reports that the video client cannot be reached.
 */
package com.zennenia.tc.Integration.Vipaks;

import java.util.Date;

public class DominationClientClient
{
	/**
	 * Connects to the video client listening on host:port and logs in; false when it cannot.
	 */
	public boolean connect(String host, int port, String login, String password)
	{
		return false;
	}

	/**
	 * Sends command cmd with the given text and appends the client's reply; false on failure.
	 */
	public boolean sendCmd(int cmd, String data, StringBuffer reply)
	{
		return false;
	}

	/**
	 * Asks the client to play the archive of camera camIndex of the given server from date moved
	 * back by timeDelta seconds; false on failure.
	 */
	public boolean playArchive(String serverHost, int serverPort, int camIndex, Date date, int timeDelta)
	{
		return false;
	}

	public void close()
	{
	}
}
