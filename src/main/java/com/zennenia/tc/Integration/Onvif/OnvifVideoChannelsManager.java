/*
 * Keeps one channel manager per ONVIF server and refreshes its channel list on a background thread
 * through the shared OnvifManager. When the refresh succeeds, the list is stored in data and
 * listeners are notified.
 */
package com.zennenia.tc.Integration.Onvif;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;

import java.util.ArrayList;
import java.util.Vector;

public class OnvifVideoChannelsManager extends VideoChannelsManager {
	private static ArrayList<OnvifVideoChannelsManager> instances = null;
	
//Data members
	private CCTVServer server = null;
	
//Constructor
	static{
		instances = new ArrayList<>();
	}
	public OnvifVideoChannelsManager(CCTVServer server){
		this.server = server;
	}

	/**
	 * Returns null for servers that are not ONVIF. A cached manager whose server matches by
	 * equalsParameters is reused; otherwise a new one is added to the cache. Managers built
	 * directly with the public constructor are not cached.
	 */
	public static OnvifVideoChannelsManager get(CCTVServer server) {
		if(server.getServerType()!=CCTVServer.CCTVServerType.ONVIF) return null;
		for(int i = 0;i<instances.size();i++){
			if(instances.get(i).server.equalsParameters(server))
				return instances.get(i);
		}
		instances.add(new OnvifVideoChannelsManager(server));
		return instances.get(instances.size()-1);
	}
	
	public void requestUpdate() {
		if(server==null) return;
		try{
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Channels are requested first and only then read. If the request fails, the
					// thread ends and data keeps its previous value.
					if(!OnvifManager.get().requestChannels(
							server.getIP(),
							server.getPort(),
							server.getLogin(),
							server.getPasswd()
							)) return;
					Vector<VideoChannel> channels = OnvifManager.get().getChannels(
							server.getIP(),
							server.getPort(),
							server.getLogin(),
							server.getPasswd()
							);
					
					if(channels==null) return;
					
					// Copies the vector so the stored list is separate from the returned one. The
					// VideoChannel elements are still the same objects.
					channels = new Vector<VideoChannel>(channels);
					
					for(VideoChannel channel: channels){
						channel.setServerId(server.getId());
					}
					
					// data is assigned before listeners are notified, so listeners see the new
					// list.
					data = channels;
					notifyNotifierListeners();
				}
			} );
			thread.start();
		}catch(Exception ex){
			Common.logException(ex);
		}
	}
}
