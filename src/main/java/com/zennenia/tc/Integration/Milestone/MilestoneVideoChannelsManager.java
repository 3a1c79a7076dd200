/*
 * Keeps one channel manager per Milestone server and loads that server's camera list in the
 * background. get returns a registered manager whose server has equal parameters, or registers a
 * new one. requestUpdate spawns a thread that authenticates through the server's
 * MilestoneConnectionMaintainer and downloads systeminfo.xml over HTTP with basic authentication.
 * It passes the cameras parsed from that file to setData.
 */
package com.zennenia.tc.Integration.Milestone;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.tools.Base64;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Vector;

public class MilestoneVideoChannelsManager extends VideoChannelsManager {
   
	public static int MS_VER_TOKEN = 222775948;
	
	/**
	 * Registry shared by all callers of get; entries stay until
	 * removeMilestoneVideoChannelsManager drops them.
	 */
	private static HashSet<MilestoneVideoChannelsManager> milestoneVCMs = new HashSet<MilestoneVideoChannelsManager>();
    
	private CCTVServer server = null;
    
	/**
	 * Returns null for servers of any other type, so callers must check. Matching uses
	 * equalsParameters rather than identity, so a fresh CCTVServer object with the same settings
	 * reuses the existing manager.
	 */
	public static MilestoneVideoChannelsManager get(CCTVServer server) {
    	if (server.getServerType() != CCTVServer.CCTVServerType.MILESTONE) {
    		return null;
    	}
    	    	
    	for (MilestoneVideoChannelsManager m : milestoneVCMs) {
    		if (m.server.equalsParameters(server)) {
    			return m;
    		}
    	}
    	
    	MilestoneVideoChannelsManager xMilestoneVCM = new MilestoneVideoChannelsManager(server);
    	milestoneVCMs.add(xMilestoneVCM);
    	return xMilestoneVCM;
    }
    
    private MilestoneVideoChannelsManager(CCTVServer server) {
    	this.server = server;
    }
    
    /**
     * Milestone video can be played only once a Milestone server is configured (saved in the
     * database).
     */
    public static boolean checkParams() {
    	return CCTVServersManager.get().isServerTypeActivated(CCTVServer.CCTVServerType.MILESTONE);
    }

    /**
     * Removes the given manager, not necessarily this one, from the shared registry; the next get
     * for its server then creates a new manager.
     */
    public void removeMilestoneVideoChannelsManager(MilestoneVideoChannelsManager milestoneManager) {
    	milestoneVCMs.remove(milestoneManager);
    }
    
    
    @Override
    public void requestUpdate() {
    	if (server == null) {
    		return;
    	}

		try {
			Thread xThread = new Thread(new Runnable() {
				public void run() {
					setData(sendChannelsRequest());
				}
			});

			xThread.start();

		} catch (Exception xE) {
			xE.printStackTrace();
		}
    }
    
    /**
     * Any failure leaves the result empty, which parses to an empty channel list.
     */
    private Vector<VideoChannel> sendChannelsRequest() {
    	
    	MilestoneConnectionMaintainer.get(server).sendSoapAuthRequest();
    	
    	String sResult="";
    	
    	if (server == null) {
    		return parseMilestoneChannels(sResult);
    	}
    	
    	try {
			String sUrl = "";

			// The server's param1 names a MilestoneServerType: Enterprise servers serve
			// systeminfo.xml at the root, others under rcserver. A param1 that is not a constant
			// name throws and is caught below, giving no channels.
			if (MilestoneConnectionMaintainer.MilestoneServerType.valueOf(server.getParam1())
					== MilestoneConnectionMaintainer.MilestoneServerType.Enterprise) {
				sUrl = "http://" + server.getIP() + ":" + server.getPort() + "/systeminfo.xml";
			} else {
				sUrl = "http://" + server.getIP() + ":" + server.getPort() + "/rcserver/systeminfo.xml";
			}	
			
			URL xUrl = new URL(sUrl);	

			HttpURLConnection xHttpUrlConnection = (HttpURLConnection)xUrl.openConnection();

			String sAuthString = server.getLogin() + ":" + server.getPasswd();
			
			String sAuthEncString = Base64.encodeToString(sAuthString.getBytes(), false);

			xHttpUrlConnection.addRequestProperty("Authorization", "Basic " + sAuthEncString);	
			
			int iRespCode = xHttpUrlConnection.getResponseCode();
			
			int iAttempts = 0;

			// Asks for the response code up to ten more times while it is not 200; without a 200
			// nothing is read.
			while (iRespCode != HttpURLConnection.HTTP_OK && iAttempts < 10) {

				iRespCode = xHttpUrlConnection.getResponseCode();
				iAttempts++;
			}

			if (iRespCode == HttpURLConnection.HTTP_OK) {
				InputStream xIS = xHttpUrlConnection.getInputStream();

				// read the response
				InputStreamReader xISR = new InputStreamReader(xIS, "UTF-8");

				// create a buffer for reading the response
				char[] chars = new char[1024];
				StringBuilder sb = new StringBuilder();
				// used to store how many chars were read
				int iNumCharsRead;
				while ((iNumCharsRead = xISR.read(chars)) > 0) {
					// read the chars into the buffer
					sb.append(chars, 0, iNumCharsRead);
				}

				sResult = sb.toString();
			} 
		} catch (FileNotFoundException xFNFE) {
			Common.logException(xFNFE);
		} catch (ConnectException xCE) {
			Common.logException(xCE);
		} catch (Exception xE) {
			Common.logException(xE);
			xE.printStackTrace();
		}
		
    	return parseMilestoneChannels(sResult);
    }

    /**
     * Scans for each camera element in turn, cutting the text after its opening so the next search
     * moves on; an empty string yields an empty list. For a camera with cameraid="7", guid G, a
     * hostname and port 80, param1 is G, param2 is 7 and param3 is that hostname followed by :80.
     * MilestonePlayer builds its session key from param3 and param1.
     */
    private Vector<VideoChannel> parseMilestoneChannels(String sChannelsXml) {
    	Vector<VideoChannel> videoChannels = new Vector<VideoChannel>();
    	
    	int iStartPos;
    	
    	while ( (iStartPos = sChannelsXml.indexOf("<camera cameraid=\"")) != -1) {
    		sChannelsXml = sChannelsXml.substring(iStartPos+"<camera cameraid=\"".length());
    		
    		String sChannelInfo = sChannelsXml.substring(0, sChannelsXml.indexOf("</camera>")); 
    		
    		VideoChannel xVC = new VideoChannel();
    		
    		//guid 
    		xVC.setParam1(sChannelInfo.substring(sChannelInfo.indexOf("<guid>")+"<guid>".length(), sChannelInfo.indexOf("</guid>")));
    		//channel id
    		xVC.setParam2(sChannelInfo.substring(0, sChannelInfo.indexOf("\"")));
    		//server id
    		xVC.setServerId(server.getId());
    		xVC.setParam4("5");
    		//host:port
    		xVC.setParam3(sChannelInfo.substring(sChannelInfo.indexOf("<hostname>")+"<hostname>".length(), sChannelInfo.indexOf("</hostname>"))
    			   +":"+
    			  sChannelInfo.substring(sChannelInfo.indexOf("<port>")+"<port>".length(), sChannelInfo.indexOf("</port>")));
    		
    		videoChannels.add(xVC);
    	}
    	
    	return videoChannels;
    }
    
}
