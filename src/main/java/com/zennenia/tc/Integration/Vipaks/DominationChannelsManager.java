/*
 * Keeps one channel manager per DOMINATION server and talks to that server over HTTP with digest
 * authentication. requestUpdate fetches the camera list as JSON on a background thread, turns each
 * camera into a VideoChannel sorted by title and hands the list to setData. getRtspUrlForCamera
 * asks for one camera's live RTSP address and reports it through a listener. The static instances
 * list is shared by get and removeAllExcept, which prunes managers whose server no longer appears
 * in the given list.
 */
package com.zennenia.tc.Integration.Vipaks;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.tools.HttpURLConnectionEx;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class DominationChannelsManager extends VideoChannelsManager
{
	public static String GET_CAMERAS_URI = "/getcameras";
	public static String GET_LIVEURL_URI = "/getliveurl";
	
	private static Vector<DominationChannelsManager> instances = new Vector<DominationChannelsManager>(); 
	private CCTVServer server;
	
	private DominationChannelsManager(CCTVServer server)
	{
		this.server = server;
	}
	
	public static DominationChannelsManager get(CCTVServer server)
	{
		if (server.getServerType() != CCTVServer.CCTVServerType.DOMINATION)
			return null;
		
		for (int i = 0; i < instances.size(); i++)
			if (instances.get(i).server.equalsParameters(server))
				return instances.get(i);
		
		instances.add(new DominationChannelsManager(server));		
		return instances.get(instances.size()-1);
	}
	
	/**
	 * Drops every manager whose server matches no DOMINATION entry in servers; an empty servers
	 * vector removes all of them.
	 */
	public static void removeAllExcept(Vector<CCTVServer> servers)
	{
		for (int i = 0; i < instances.size(); i++)
		{
			boolean remove = true;
		
			for (CCTVServer server : servers)
				if (server.getServerType() == CCTVServer.CCTVServerType.DOMINATION && instances.get(i).server.equalsParameters(server))
				{
					remove = false;
					break;
				}
			
			if (remove)
			{
				instances.remove(i);
				// Stepping i back makes the loop revisit the index that the next element shifted
				// into after the removal.
				i--;
			}
		}
	}
	
	@Override
	public void requestUpdate()
	{
		Thread dominationGetChannelsThread = new Thread(() ->
		{
			try
			{
				String httpURL = "http://" + server.getIP() + ":" + server.getPort() + GET_CAMERAS_URI;
				HttpURLConnectionEx con = new HttpURLConnectionEx((new URL(httpURL)));
				con.setRequestMethod("GET");
				con.setConnectTimeout(20000);
				con.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.DIGEST);
				// The same path that forms the URL is passed with the credentials for the digest
				// exchange.
				con.setCredentials(server.getLogin(), server.getPasswd(), GET_CAMERAS_URI);
				String ct = con.getHeaderField("content-type");
				// Only a content-type naming charset=utf-8 switches decoding to UTF-8; a missing
				// header or any other charset falls back to windows-1251.
				boolean readUTF8 = ct != null && ct.toLowerCase().contains("charset=utf-8");
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), readUTF8 ? "utf-8" : "windows-1251"));
				String inputLine;
				StringBuilder total = new StringBuilder();
				
				while ((inputLine = in.readLine()) != null) 
					total.append(inputLine.trim());    
		
				con.disconnect();
				in.close();
				
				JSONObject jo = new JSONObject(total.toString());
				JSONArray ja = jo.getJSONArray("cameras");
				
				if (ja == null) return;

				Vector<VideoChannel> channels = jsonToDominationChannels(ja);
				setData(channels);
			}
			 catch (Exception xE)
			 {
				 Common.logException(xE);
			 }
		});
		
		dominationGetChannelsThread.start();
	}
	
	public void getRtspUrlForCamera(final int cameraId, final DominationRequestListener rl)
	{
		// A null listener or a negative id returns without starting a thread, so the listener gets
		// neither onOk nor onFail.
		if (rl == null || cameraId < 0) return;
		
		new Thread(() ->
		{
			try
			{
				String httpURL = "http://" + server.getIP() + ":" + server.getPort() + GET_LIVEURL_URI + "?cameraid=" + cameraId;
				HttpURLConnectionEx con = new HttpURLConnectionEx((new URL(httpURL)));
				con.setRequestMethod("GET");
				con.setConnectTimeout(20000);
				con.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.DIGEST);
				con.setCredentials(server.getLogin(), server.getPasswd(), GET_LIVEURL_URI + "?cameraid=" + cameraId);
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "windows-1251"));
				String inputLine;
				StringBuilder total = new StringBuilder();
			
				while ((inputLine = in.readLine()) != null) 
					total.append(inputLine.trim());    

				con.disconnect();
				in.close();

				JSONObject jo = new JSONObject(total.toString());
				rl.onOk(jo.getString("rtspurl"));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Common.logException(ex);
				// Any failure, including a missing rtspurl key, ends in onFail, called on the
				// worker thread.
				rl.onFail();
			}
		}).start();
	}
	
	/**
	 * Renders the bytes as an unsigned hex number left-padded with zeros to 32 characters; for
	 * example, a single byte 0x0A gives "a" with 31 zeros before it.
	 */
	private static String getMd5String(byte[] b)
    {
		BigInteger bigInt = new BigInteger(1,b);
        String result = bigInt.toString(16);
        while (result.length() < 32) result = "0" + result;
        return result;
    }
	
	private Vector<VideoChannel> jsonToDominationChannels(JSONArray jsonArr)
	{
		if (jsonArr == null) return null;
		
		Vector<VideoChannel> videoChannels = new Vector<VideoChannel>();

		try
		{
			for (int i = 0; i < jsonArr.length(); i++)
			{
				JSONObject joChannelProperties = jsonArr.getJSONObject(i);
				
				VideoChannel vc = new VideoChannel();
				vc.setParam1(joChannelProperties.getString("channel"));
				vc.setParam2(joChannelProperties.getString("title"));
				vc.setParam3(joChannelProperties.getString("id"));
				vc.setServerId(server.getId());

				videoChannels.add(vc);
			}
		} catch (JSONException xE)
		{
			Common.logException(xE);
		}
		
		// sort channels by title, case-insensitive
		Collections.sort(videoChannels, new Comparator<VideoChannel>() {
            @Override
            public int compare(VideoChannel c1, VideoChannel c2) {
                // Titles are compared after lowercasing, so "Gate" and "gate" sort as equal and
                // keep their received order, since Collections.sort is stable.
                return c1.getParam2().toLowerCase().compareTo(c2.getParam2().toLowerCase());
            }
        });
		
		return videoChannels;
	}
}
