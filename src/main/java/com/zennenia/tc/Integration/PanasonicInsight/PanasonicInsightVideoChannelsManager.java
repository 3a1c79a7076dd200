/*
 * Keeps one camera-list manager per distinct server in a static registry and refreshes each
 * manager's camera list over HTTP. get returns the registered manager whose server has matching
 * parameters or creates one. requestUpdate spawns a thread that fetches /api/v1/cameras under a
 * one-permit semaphore, parses the JSON reply and passes the result to setData. The reply must be
 * a top-level array of objects carrying "ID" and "Name". A failed fetch yields an empty body and
 * so an empty list.
 */
package com.zennenia.tc.Integration.PanasonicInsight;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelsManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class PanasonicInsightVideoChannelsManager extends VideoChannelsManager {

	/**
	 * Holds every manager get has created; entries stay until
	 * removePanasonicInsightVideoChannelsManager removes them.
	 */
	private static HashSet<PanasonicInsightVideoChannelsManager> piVCMs = new HashSet<PanasonicInsightVideoChannelsManager>();
	private CCTVServer server = null;
	/**
	 * A single permit, so overlapping requestUpdate calls on one manager fetch one after another.
	 */
	private Semaphore semaphore = new Semaphore(1);

	// *** Конструкция синглтон с мультитоном ***

	public static PanasonicInsightVideoChannelsManager get(CCTVServer server) {
		// Servers of any other type get null.
		if (server.getServerType() != CCTVServer.CCTVServerType.PANASONIC_INSIGHT) {
			return null;
		}
		// Matches by equalsParameters, so distinct server objects with equal parameters share one
		// manager.
		for (PanasonicInsightVideoChannelsManager x : piVCMs) {
			// foreach
			if (x.server.equalsParameters(server)) {
				return x;
			}
		}
		PanasonicInsightVideoChannelsManager xPiVCM = new PanasonicInsightVideoChannelsManager(
				server);
		piVCMs.add(xPiVCM);
		return xPiVCM;
	}

	private PanasonicInsightVideoChannelsManager(CCTVServer server) {
		this.server = server;
	}

	/**
	 * Removes the argument from the static registry; the next get for that server creates a new
	 * manager.
	 */
	public void removePanasonicInsightVideoChannelsManager(
			PanasonicInsightVideoChannelsManager panasonicInsightVCsManager) {
		piVCMs.remove(panasonicInsightVCsManager);
	}

	// *** Реализация методов VideoChannelsManager ***	

	@Override
	public void requestUpdate() {
		if (this.server == null) {
			return;
		}
		try {
			// запрос каналов в отдельном потоке
			Thread xThread = new Thread(new Runnable() {
				public void run() {
					setData(sendHttpRequestChannels());
				}
			});
			xThread.start();
		} catch (Exception xE) {
			Common.logException(xE);
			xE.printStackTrace();
		}
	}

	// *** Методы класса ***

	private Vector<VideoChannel> sendHttpRequestChannels() {
		if (this.server == null) {
			return null;
		}
		StringBuilder sResponseBuilder = new StringBuilder(); // результат
		try {
			semaphore.acquire(1); // Блокировка 1 потока
			// формируем строку запроса и создаем подключение
			String sUrlStr = "http://" + this.server.getIP() + ":"
					+ this.server.getPort() + "/api/v1/cameras";
			HttpURLConnection xHttpUrlConn = (HttpURLConnection) new URL(
					sUrlStr).openConnection();
			xHttpUrlConn.setRequestMethod("GET");
			xHttpUrlConn.setConnectTimeout(20000); // 20 sec
			// Other status codes, including 401, leave the body empty.
			if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 200
				// линия ответа
				BufferedReader xBR = new BufferedReader(new InputStreamReader(
						xHttpUrlConn.getInputStream()));
				// читаем построчно в буфер
				String sLine;
				while ((sLine = xBR.readLine()) != null) {
					sResponseBuilder.append(sLine);
				}
				xBR.close();
			} else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			} // 401 - Unauthorized
		} catch (Exception xE) {
			Common.logException(xE);
			xE.printStackTrace();
		} finally {
			semaphore.release(1); // Разблокировка потока
		}
		// Parses after the permit is released; an empty string yields an empty list.
		return parsePanasonicInsightChannels(sResponseBuilder.toString());
	}

	/**
	 * Unlike the other manager's parser, this one expects the JSON root to be an array, not an
	 * object.
	 */
	private Vector<VideoChannel> parsePanasonicInsightChannels(String sChannelsJson) {
		Vector<VideoChannel> videoChannels = new Vector<VideoChannel>();
		try {
			JSONTokener xJSONTokener = new JSONTokener(sChannelsJson);
			if (xJSONTokener.more()) {
				JSONArray xJArray = (JSONArray) xJSONTokener.nextValue();
				if (xJArray != JSONObject.NULL) {
					for (int i = 0; i < xJArray.length(); i++) {
						JSONObject xJObj = xJArray.getJSONObject(i);
						// new camera
						VideoChannel xChannel = new VideoChannel();
						xChannel.setServerId(this.server.getId());
						// The camera's "ID" becomes Param1, the id the player uses in its video
						// URLs.
						xChannel.setParam1(xJObj.getString("ID")); // id
																	// channel
						xChannel.setParam2(xJObj.getString("Name"));
						// Every channel gets the same Param4 value, "5".
						xChannel.setParam4("5");
						videoChannels.add(xChannel);
					}
				}
			}
		} catch (JSONException xJSONE) {
			Common.logException(xJSONE);
			xJSONE.printStackTrace();
		}
		return videoChannels;
	}

}
