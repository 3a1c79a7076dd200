/*
 * Serves one gate connection. It reads UTF-8 lines and answers each with exactly one line ending
 * in CRLF, closing the socket at end of stream or on an I/O error. StringToTokens splits each line
 * and processCommand dispatches it, supporting LOGIN and VIDEO_PLAY_ARCHIVE. Login state lives per
 * connection in isAuthorised, so LOGIN must succeed before playback commands are accepted.
 */
package com.zennenia.tc.Integration.textgate;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.archivetab.ArchiveTab;
import com.zennenia.tc.users.ActiveUser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class TextGateClient implements Runnable
{
	/**
	 * An entry's position in this array is the error number sent to the client, so reordering it
	 * changes the protocol.
	 */
	private static final String[] ERRORS =
	{
		"SYNTAX ERROR",
		"INCORRECT VERSION",
		"LOGIN OR PASSWORD DOESN'T MATCH WITH CURRENT USER'S CREDENTIALS",
		"UNSUPPORTED COMMAND",
		"ALREADY AUTHORISED",
		"NOT AUTHORISED",
		"SPECIFIED ACCESS POINT DOESN'T EXIST",
		"SPECIFIED ACCESS POINT DOESN'T BIND WITH CHANNEL (CAMERA)"
	};
	private static final String UNKNOWN_ERROR = "UNKNOWN ERROR";
	private static final String VERSION = "1.0";
	private final String end = "\r\n";
	private static final String OK = "OK";

	private Socket clientSocket;
	private boolean isAuthorised = false;

	@Override
	public void run()
	{
		try
		{
			BufferedReader xBR = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "UTF-8"));
			DataOutputStream xDOS = new DataOutputStream(clientSocket.getOutputStream());
			while (true)
			{
				String sLine = xBR.readLine();				
				if (sLine == null)
					return;
				
				// If processCommand throws, the client still gets a line, UNKNOWN ERROR, and the
				// connection stays open.
				String sResponse = UNKNOWN_ERROR;
				try
				{
					sResponse = processCommand(sLine);
				}
				catch (Exception xE)
				{
					Common.logException(xE);
				}
				
				xDOS.write(Common.strToBytes(sResponse + end));
			}
		}
		catch (SocketException xSE)
		{
			Common.logException(xSE);
		}
		catch (IOException xIOE)
		{
			Common.logException(xIOE);
			xIOE.printStackTrace();
		}
		finally
		{
			try
			{
				clientSocket.close();
			}
			catch (IOException xCE)
			{
				Common.logException(xCE);
			}
		}
	}

	public TextGateClient(Socket xClientSocket)
	{
		clientSocket = xClientSocket;
	}

	public void clientServe()
	{
		// One thread per connection, and run() closes the socket when it finishes.
		Thread serveThread = new Thread(this);
		serveThread.start();
	}
	
	public String processCommand(String command)
	{
		String[] tokens = StringToTokens(command);
		// A line of only spaces splits to an empty array and gives error 0. An empty line gives
		// one empty token and falls through to error 3.
		if (tokens.length < 1)
			return getErrorString(0);
		String sCommand = tokens[0];
		String sResponce = OK;
		if (sCommand.equals("LOGIN"))
		{
			if (tokens.length != 4)
				return getErrorString(0);
			if (isAuthorised)
				return getErrorString(4);
			if (!tokens[1].equals(VERSION))
				return getErrorString(1);
			// The login must be 1 to 100 characters. It and the password are compared with the
			// credentials of the user currently active in the application.
			if (tokens[2].length() < 1 || tokens[2].length() > 100)
				return getErrorString(0);
			if (!ActiveUser.getUser().getLogin().equals(tokens[2]) || !ActiveUser.getUser().getPassword().equals(tokens[3]))
				return getErrorString(2);
			isAuthorised = true;
		}
		else if (sCommand.equals("VIDEO_PLAY_ARCHIVE"))
		{
			//VIDEO_PLAY_ARCHIVE {ACCESS_POINT_ID} IN/OUT {TIME}
			if (tokens.length != 4)
				return getErrorString(0);
			if (!isAuthorised)
				return getErrorString(5);
			int iApId = 0;
			try
			{
				iApId = Integer.parseInt(tokens[1]);
			}
			catch (NumberFormatException xNFE)
			{
				Common.logException(xNFE);
				return getErrorString(0);
			}
			// Zero and negative access point ids are treated as syntax errors.
			if (iApId <= 0)
				return getErrorString(0);
			VideoChannel xCamA = new VideoChannel();
			VideoChannel xCamB = new VideoChannel();
			if (!ArchiveTab.loadChannelsFromDbByApId(iApId, xCamA, xCamB))
				return getErrorString(6);
			if (!tokens[2].equals("OUT") && !tokens[2].equals("IN"))
				return getErrorString(0);
			// OUT plays the first channel loaded for the access point and IN the second; any other
			// word was rejected just above.
			VideoChannel xCam = tokens[2].equals("OUT") ? xCamA : xCamB;
			// A channel whose server type is NOT_CHANGED or NOT_SELECTED counts as not bound to a
			// camera, giving error 7.
			if (xCam.getServer().getServerType() == CCTVServer.CCTVServerType.NOT_CHANGED || xCam.getServer().getServerType() == CCTVServer.CCTVServerType.NOT_SELECTED)
				return getErrorString(7);
			Date xDate = null;
			try
			{
				xDate = Common.parseDateTime(tokens[3]);
			}
			catch (NoSuchElementException xNSEE)
			{
				Common.logException(xNSEE);
				return getErrorString(0);
			}
			ArchiveTab.showCam(xDate, 0L, xCam);
		}
		else
			return getErrorString(3);
		return sResponce;
	}

	/**
	 * Splits on single spaces, then rejoins words between double quotes into one token with the
	 * quotes removed. Example: LOGIN 1.0 "front desk" pw splits into LOGIN, 1.0, "front, desk",
	 * pw. "front opens a quoted token and desk" closes it, giving four tokens with front desk
	 * third. Two spaces in a row give an empty token, and an unclosed quote folds the rest of the
	 * line into the last token.
	 */
	public  static String[] StringToTokens(String string)
	{
		String[] tokens = string.split(" ");
		LinkedList<String> merged = new LinkedList<>();
		boolean isFullToken = true;
		for (String s : tokens)
		{
			if (isFullToken && !s.contains("\""))
				merged.add(s);
			else if (isFullToken)
			{
				// A word that both opens and closes a quote, such as "x", stays a complete token.
				isFullToken = s.endsWith("\"");
				s = s.replace("\"", "");
				merged.add(s);
			}
			else
			{
				if (!s.contains("\""))
				{
					merged.set(merged.size() - 1, merged.get(merged.size() - 1) + " " + s);
				}
				else
				{
					s = s.replace("\"", "");
					merged.set(merged.size() - 1, merged.get(merged.size() - 1) + " " + s);
					isFullToken = true;
				}
			}
		}
		String[] strs = new String[merged.size()];
		int idx = 0;
		for (String s : merged)
			strs[idx++] = s;
		return strs;
	}
	
	/**
	 * Indexes past the table give UNKNOWN ERROR. For example, 5 gives "ERROR 5: NOT AUTHORISED".
	 */
	private String getErrorString(int iErrIdx)
	{
		if (iErrIdx >= ERRORS.length)
			return UNKNOWN_ERROR;
		return "ERROR " + iErrIdx + ": " + ERRORS[iErrIdx];
	}
}
