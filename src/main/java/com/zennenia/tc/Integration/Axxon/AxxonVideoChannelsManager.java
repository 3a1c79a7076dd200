/*
 * Keeps one channel manager per distinct Axxon Next server and fetches that server's camera list.
 * get looks up or registers a manager in a static set, matching servers with equalsParameters.
 * requestUpdate starts a thread that sends a GET to /video-origins/, parses the JSON reply into
 * VideoChannel objects and hands them to the inherited setData. If the request fails, the reply
 * text stays empty, so parsing logs that no list came back and an empty vector is passed on.
 */
package com.zennenia.tc.Integration.Axxon;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import com.zennenia.tc.tools.HttpURLConnectionEx;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.HashSet;
import java.util.Vector;

public class AxxonVideoChannelsManager extends VideoChannelsManager {

	/**
	 * Static, so it is shared by every caller of get, across all servers.
	 */
	private static HashSet<AxxonVideoChannelsManager> axxonVCMs = new HashSet<AxxonVideoChannelsManager>();
	private CCTVServer server = null;

	/**
	 * Returns null for other server types. Otherwise it returns an existing manager whose server
	 * parameters match, or creates and registers a new one.
	 */
	public static AxxonVideoChannelsManager get(CCTVServer server) {
		if (server.getServerType() != CCTVServer.CCTVServerType.AXXON_NEXT) return null;
		for (AxxonVideoChannelsManager m : axxonVCMs) {
			if (m.server.equalsParameters(server)) return m;
		}
		AxxonVideoChannelsManager xAxxonVCM = new AxxonVideoChannelsManager(server);
		axxonVCMs.add(xAxxonVCM);
		return xAxxonVCM;
	}

	private AxxonVideoChannelsManager(CCTVServer server) {
		this.server = server;
	}

	/**
	 * Acts on the static registry, so the argument need not be this instance.
	 */
	public void removeAxxonVideoChannelsManager(AxxonVideoChannelsManager axxonManager) {
		axxonVCMs.remove(axxonManager);
	}

	@Override
	public void requestUpdate() {
		if (this.server == null) return;
		try {
			Thread xThread = new Thread(new Runnable() {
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
	 * sLine holds the reply body and stays "" on any failure. Because the return sits in finally,
	 * parsing always runs and its result replaces any exception.
	 */
	private Vector<VideoChannel> sendHttpRequestChannels() {
		if (this.server == null) return null;
		BufferedReader xBuffReader = null;
		URL xUrl;
		String sLine = "";
		try {
			String sUrlStr = "http://" + server.getIP() + ":" + server.getPort() + (server.getParam1().equals("/") ? "" : server.getParam1()) + "/video-origins/";
			xUrl = new URL(sUrlStr);
			HttpURLConnectionEx xHttpUrlConnEx = new HttpURLConnectionEx(xUrl);
			xHttpUrlConnEx.setRequestMethod("GET");
			xHttpUrlConnEx.setConnectTimeout(20000);
			xHttpUrlConnEx.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.BASIC);
			xHttpUrlConnEx.setCredentials(server.getLogin(), server.getPasswd());

			if (xHttpUrlConnEx.getResponseCode() == HttpURLConnection.HTTP_OK) {
				sLine = xHttpUrlConnEx.getFullReply("UTF-8");
			} else if (xHttpUrlConnEx.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				Common.log("AxxonNext authorization fails");
			}
		} catch (ConnectException xCE) {
			Common.logException("Axxon server is unavailable", xCE);
		} catch (FileNotFoundException xFNFE) {
			Common.logException(xFNFE);
		} catch (SocketException xSE) {
			Common.logException("Can't create socket for Axxon server address", xSE);
		} catch (IOException xIOE) {
			// An IOException whose message is "Premature EOF" is dropped without logging.
			if (!("Premature EOF".equals(xIOE.getMessage()))) Common.logException(xIOE);
		} catch (Exception xE) {
			Common.logException(xE);
		} finally {
			try {
				if (xBuffReader != null) xBuffReader.close();
			} catch (IOException xIOE) {
				Common.logException(xIOE);
			}
			return parseAxxonChannels(sLine);
		}
	}

	/**
	 * Each top-level key maps to one origin object: param1 takes "origin", param2 the long
	 * friendly name or the short one when the long one is empty, and param4 is fixed at "5".
	 * getString throws JSONException on a missing key, which ends the loop and returns the
	 * channels built so far.
	 */
	private Vector<VideoChannel> parseAxxonChannels(String sChannelsJson) {
		Vector<VideoChannel> videoChannels = new Vector<VideoChannel>();
		try {
			JSONTokener xJSONTokener = new JSONTokener(sChannelsJson);
			JSONObject xJObject = new JSONObject();
			if (xJSONTokener.more()) {
				xJObject = (JSONObject) xJSONTokener.nextValue();
				JSONArray xJArray = xJObject.names();
				for (int i = 0; i < xJArray.length(); i++) {
					JSONObject xJObj = xJObject.getJSONObject(xJArray.getString(i));
					VideoChannel xChannel = new VideoChannel();
					xChannel.setServerId(server.getId());
					xChannel.setParam1(xJObj.getString("origin"));
					xChannel.setParam2((xJObj.getString("friendlyNameLong") != null && !xJObj.getString("friendlyNameLong").isEmpty()) ? xJObj.getString("friendlyNameLong") : xJObj.getString("friendlyNameShort"));
					xChannel.setParam4("5");
					videoChannels.add(xChannel);
				}
			} else {
				Common.log("Axxon Next don't reply with channels list.");
			}
		} catch (JSONException xJSONE) {
			Common.logException(xJSONE);
			xJSONE.printStackTrace();
		}
		return videoChannels;
	}

}
