/*
 * Fetches the channel list of a DOMINATION_AUTO server that uses the HTTP_REST protocol, going
 * through the program's own server request channel rather than contacting the camera server
 * directly. get hands out one shared manager per set of server parameters. requestUpdate runs the
 * request on a new thread, decodes the reply and passes the channels to setData.
 */
package com.zennenia.tc.Integration.Vipaks;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.param.cctv.CCTVDominationAutoEditor;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerRequestor;

import java.util.ArrayList;
import java.util.Vector;

public class DominationAutoChannelsManager extends VideoChannelsManager
{
	private final static ArrayList<DominationAutoChannelsManager> instances = new ArrayList<>();
			
	private final CCTVServer server;
	
	private DominationAutoChannelsManager(CCTVServer server)
	{
		this.server = server;
		instances.add(this);
	}
	
	public static DominationAutoChannelsManager get(CCTVServer server)
	{
		// Any other server type or protocol gets null, so callers must check the result.
		if (server.getServerType() != CCTVServer.CCTVServerType.DOMINATION_AUTO ||  !server.getParam1().equals(CCTVDominationAutoEditor.Protocol.HTTP_REST.name()))
			return null;
		
		// Managers are matched by equalsParameters, not by identity, and the constructor registers
		// each new one in instances.
		return instances.stream().filter((item) -> item.server.equalsParameters(server)).findFirst().orElseGet(() -> new DominationAutoChannelsManager(server));
	}

	@Override
	public void requestUpdate()
	{
		Thread dominationGetChannelsThread = new Thread(() ->
		{
			try
			{
				Message request = new Message();
				request.putRequestHeader(350);
				request.putInt(server.getId());

				Message reply = ServerRequestor.request(request, 5000);
				Vector<VideoChannel> channels = new Vector<>();
				
				// A null reply still reaches setData, with an empty list.
				if (reply != null)
				{
					int serverId = reply.extractInt();
					
					// A reply for another server is rejected; the thrown exception is only logged
					// and setData is not called.
					if (serverId != server.getId())
						throw new Exception("serverId != server.getId()");
					
					int count = reply.extractInt();

					for (int i = 0; i < count; i++)
					{
						VideoChannel videoChannel = new VideoChannel();
						videoChannel.setParam1(String.valueOf(reply.extractInt()));
						videoChannel.setParam2(reply.extractStr());
						channels.add(videoChannel);
					}
				}
				
				setData(channels);
			}
			 catch (Exception xE)
			 {
				 Common.logException(xE);
			 }
		});
		
		dominationGetChannelsThread.start();
	}
	
}
