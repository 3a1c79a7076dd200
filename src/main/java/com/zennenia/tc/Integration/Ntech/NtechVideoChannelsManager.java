package com.zennenia.tc.Integration.Ntech;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * Same caching scheme as the other channel managers. One manager per server, matched by
 * equalsParameters and kept in an unsynchronized static set.
 */
public class NtechVideoChannelsManager extends VideoChannelsManager {
	
	//Special cache of channel managers to avoid idle http-requests
	private static HashSet<NtechVideoChannelsManager> ntechVCMs = new HashSet<>();
	
//Data members
	private CCTVServer server = null;
	/**
	 * With one permit, overlapping requestUpdate threads for the same manager fetch the
	 * configuration one at a time.
	 */
	private Semaphore semaphore = new Semaphore(1);
	
	/**
	 * Gets manager from the special cache or, if it does not exist, creates the new one
	 * @param server
	 * @return Manager for server
	 */
	public static NtechVideoChannelsManager get(CCTVServer server){
		if(server.getServerType()!=CCTVServer.CCTVServerType.NTECH) return null;
		for(NtechVideoChannelsManager m : ntechVCMs)
			if(m.server.equalsParameters(server))
				return m;
		NtechVideoChannelsManager xNtechVCM = new NtechVideoChannelsManager(server);
		ntechVCMs.add(xNtechVCM);
		return xNtechVCM;
	}
		
//Constructor
	private NtechVideoChannelsManager(CCTVServer server){
		this.server=server;
	}
		
//Destructor
	public void removeNtechVideoChannelsManager(NtechVideoChannelsManager ntechManager){
		ntechVCMs.remove(ntechManager);
	}
	
//Methods
	public void requestUpdate() {
		// The update runs on a new thread per call, and only thread creation and start failures
		// reach this catch.
		if(server==null) return;
		try{
			Thread xThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					setData(sendHttpRequestChannels());
				}
			});
			xThread.start();
		} catch (Exception xE) {
			xE.printStackTrace();
		}
	}
	
	/**
	 * Synchronously requests description of channels from the Ntech server.
	 * Creates a VideoChannel for each channel from description retrieved
	 * @return VideoChannels oredered as they are in channels description
	 */
	private Vector<VideoChannel> sendHttpRequestChannels(){
		// With no server, setData receives null, not an empty vector.
		if(server==null) return null;
		BufferedReader xBuffReader = null;
		String sLine = "";
		StringBuilder sb = new StringBuilder();
	     try {
	    	semaphore.acquire(1);
	    	String sMD5Password = "";
	    	// An empty password is sent as an empty string. Otherwise the lowercase hex MD5 of the
	    	// password bytes is sent. For example, "abc" gives "9098b617171e5464c43a69093fed6963".
	    	if(!server.getPasswd().equals("")){
	    		MessageDigest md5 = MessageDigest.getInstance("MD5");
	    		md5.update(server.getPasswd().getBytes());
	    		sMD5Password = Common.bytesToHexString(md5.digest()).toLowerCase();
	    	}
	    	String sUrlStr = "http://" + server.getIP() + ":" + server.getPort() + "/configex?login=" + server.getLogin() + "&password=" + sMD5Password;
	    	URL xUrl;
	        URLConnection xUrlConn;
	    	xUrl = new URL(sUrlStr);
	        xUrlConn = xUrl.openConnection();
	        BufferedReader in = new BufferedReader(new InputStreamReader(xUrlConn.getInputStream(),"utf-8"));
	        // readLine strips line terminators, so each line gets "\n" appended again.
	        String inputLine;
	        while ((inputLine = in.readLine()) != null) sb.append(inputLine).append("\n");
	        in.close();
	        sLine=sb.toString();
	     }catch (ConnectException xCE){
	    	 Common.logException("Ntech server is unavailable",xCE);
	     }catch (FileNotFoundException xFNFE) {
	    	 Common.logException(xFNFE);
	     }catch (SocketException xSE) {
	    	Common.logException("Can't create socket for Ntech server address",xSE);
		} catch (IOException xIOE) {
			// A "Premature EOF" keeps whatever was read before the stream ended, and that partial
			// text is still parsed. Any other IOException leaves sLine empty.
			if(!"Premature EOF".equals(xIOE.getMessage())){
				xIOE.printStackTrace();
				Common.logException(xIOE);
			} else {
				sLine = sb.toString();
			}
		} catch (Exception xE){
			Common.logException(xE);
			xE.printStackTrace();
		} finally {
			try {
				if (xBuffReader != null) xBuffReader.close();
			} catch (Exception xE1) {
				xE1.printStackTrace();
			}
			semaphore.release(1);
		}
	    // Parsing runs even after a failure. An empty string makes JSONObject throw inside the
	    // parser, which then returns an empty vector.
	    return parseNtechChannels(sLine);
	}
	 
	/**
	 * This method parses json description received from the Ntech server and returns vector of channels described in json
	 * @param sChannelsJson json description
	 * @return VideoChannels oredered as they are in json description
	 */
	private Vector<VideoChannel> parseNtechChannels(String sChannelsJson){
		Vector<VideoChannel> xNCs=new Vector<VideoChannel>();
		// The root must be an object with a "channels" array, and each entry needs an int "id" and
		// a string "name". A bad entry stops the loop, but channels added before it are still
		// returned.
		try{
			JSONObject jRoot = new JSONObject(sChannelsJson);
			JSONArray jChannels = jRoot.getJSONArray("channels");
			for(int channelIdx = 0; channelIdx < jChannels.length(); channelIdx++){
				JSONObject jChannel = jChannels.getJSONObject(channelIdx);
				int id = jChannel.getInt("id");
				String name = jChannel.getString("name");
				VideoChannel xVC = new VideoChannel();
				// Param1 holds the id in decimal, and Param2 holds the name.
				xVC.setParam1(Integer.toString(id));
				xVC.setParam2(name);
				xVC.setServerId(server.getId());
				xNCs.add(xVC);
			}
		} catch(Exception e){
			e.printStackTrace();
			Common.logException(e);
		}
		return xNCs;
	}
}
