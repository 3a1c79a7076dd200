/*
 * Collects employee IDs, sends them to the server as a location request, and parses the reply into
 * a map from ID to zone and time. Call addEmp for each ID, then requestBlocking or
 * requestNonBlocking. Both build the message the same way and share parseReplyMessage, and get
 * reads the results afterwards. Each parse replaces the results of the previous one.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.server.ServerProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ServerGetEmpsLocation
{
	public static class EmpData
	{
		public int		zoneId;
		public Date	actTime;
	}; // End EmpData class

	public static class Callback
	{
		public void onResultReceived(ServerGetEmpsLocation xObj)
		{
		}

		public void onError(ServerGetEmpsLocation xObj)
		{
		}
	}; // End request callback

	/**
	 * IDs queued by addEmp, in order; nothing here clears them, so reusing the object sends the
	 * earlier IDs again.
	 */
	private ArrayList<Integer>			m_xRequestData = new ArrayList<Integer>();
	/**
	 * Null until a reply has been parsed, which is how get returns null before any request.
	 */
	private HashMap<Integer, EmpData>	m_xReplyData = null;
	
	public void addEmp(int nID)
	{
		m_xRequestData.add(nID);
	}

	public boolean requestBlocking()
	{
		// A null reply and a failed parse both give false; the 5000 timeout matches the
		// non-blocking path.
		Message xReply = ServerRequestor.request(createRequestMessage(), 5000);
		if (xReply == null)
			return false;
		else
		if (!parseReplyMessage(xReply))
			return false;
		else
			return true;
	}

	public void requestNonBlocking(final Callback cb)
	{
		Server.get().sendRequest(createRequestMessage(), 5000, new ServerReplyListener()
		{
			@Override
			public void onReplyReceived(Message xMessage)
			{
				if (parseReplyMessage(xMessage))
					cb.onResultReceived(ServerGetEmpsLocation.this);
				else
					cb.onError(ServerGetEmpsLocation.this);
			}

			@Override
			public void onReplyTimedout()
			{
				cb.onError(ServerGetEmpsLocation.this);
			}
		});
	}

	public EmpData get(int nID)
	{
		if (m_xReplyData == null)
			return null;
		return m_xReplyData.get(nID);
	}

	private Message createRequestMessage()
	{
		try
		{
			// Capacity is 100 plus 4 per ID, e.g. 3 IDs give 112, leaving one int of room per ID
			// after the header.
			Message xMsg = new Message(100 + 4 * m_xRequestData.size());
			xMsg.putRequestHeader(ServerProtocol.GATE_GETEMPSLOCATION_REQUEST);
			xMsg.putInt(1);

			for (int i = 0; i < m_xRequestData.size(); i++)
				xMsg.putInt(m_xRequestData.get(i));

			xMsg.putInt(-1); // End
			return xMsg;
		}
		catch (Exception e)
		{
			// Build failures are reported through Common, and the send calls then receive null.
			Common.fatalErrorNoOwner(e.toString());
			return null;
		}
	}

	private boolean parseReplyMessage(Message xMsg)
	{
		try
		{
			// A new map is made before reading, so earlier results are dropped even when this
			// parse fails.
			m_xReplyData = new HashMap<Integer, EmpData>();

			int nID = -1;
			do
			{
				nID = xMsg.extractInt();
				// A non-positive ID ends the list; e.g. the reply 7, zone, time, -1 yields one
				// entry for ID 7. A repeated ID overwrites its earlier entry.
				if (nID > 0)
				{
					EmpData xItem = new EmpData();
					xItem.zoneId = xMsg.extractInt();
					xItem.actTime = xMsg.extractDatetime();
					m_xReplyData.put(nID, xItem);
				}
			}
			while (nID > 0);

			return true;
		}
		catch (Exception e)
		{
			// Entries read before the exception stay in the map, so get can still return them
			// after false.
			return false;
		}
	}
}
