/*
 * Asks an ISS web service for a camera's RTSP address, either the live stream or a recording
 * starting at a given moment. Each method reads the camera id and server connection data from the
 * channel, opens a new IssWebClient, sends a GET to a camera-specific REST path, and then checks
 * the returned JSON object. The id must match the camera, the type must be "CAM", and the first
 * entry of the "rtsp" array must have the expected stream type and a url. An empty "rtsp" array
 * gives null; a failed request, JSON error or any other mismatch becomes the method's own play
 * exception. No state is kept between calls.
 */
package com.zennenia.tc.Integration.ISS.video.model;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.ISS.IssWebClient;
import com.zennenia.tc.Integration.ISS.exceptions.IssException;
import com.zennenia.tc.Integration.ISS.exceptions.IssPlayArchiveException;
import com.zennenia.tc.Integration.ISS.exceptions.IssPlayLiveException;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.DebugTrace;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jspecify.annotations.Nullable;

public class IssModel {
	
	/**
	 * Returns the first live RTSP url the server lists for the channel's camera, or null when the
	 * list is empty; any other problem throws IssPlayLiveException.
	 */
	public @Nullable String getLiveRtspUrl(VideoChannel channel) throws IssPlayLiveException {
		DebugTrace.trace("called. channel = [" + channel + "]");
		String cameraId;
		// Param1 holds the camera id; it is used both in the request path and to check the
		// response's "id".
		cameraId = channel.getParam1(); 
		DebugTrace.trace("camera ID = [" + cameraId + "]");
		String host = channel.getServer().getIP();
		// The REST port comes from the server's param2, next to its IP, login and password.
		String port = channel.getServer().getParam2();
		String login = channel.getServer().getLogin();
		String password = channel.getServer().getPasswd();
		DebugTrace.trace("host=[" + host + "]. port=[" + port + "]. login=[" + login + "]. password=[***]");
		DebugTrace.trace("going to create client. host=[" + host + "]. port=[" + port + "]");
		// A new client is built on every call, so changed server settings take effect on the next
		// request.
		IssWebClient client = new IssWebClient(host, port, login, password);
		DebugTrace.trace("going to request data");
		JSONObject data;
		try {
			data = client.executeRestRequestAndGetDataAsObject("api/v1/cameras/" + cameraId + "/rtsp/live", "GET");
		} catch (IssException e) {
			// Request failures are rethrown as the live exception with the original kept as its
			// cause, so callers only need to handle one type.
			throw new IssPlayLiveException(IssPlayLiveException.getMessageLive(), e);
		}
		if (data == null) {
			DebugTrace.trace("going to throw exception due to bad response: 'data' is NULL");
			throw new IssPlayLiveException(IssPlayLiveException.getMessageLive());
		}
		DebugTrace.trace("data=[" + data + "]");
		try {		
			String objectId = data.getString("id");
			if (objectId == null) {
				DebugTrace.trace("going to throw exception due to bad response: 'id' is NULL");
				throw new IssPlayLiveException(IssPlayLiveException.getMessageLive());
			}
			// Rejects a response that describes a different object than the camera that was asked
			// for.
			if (!cameraId.equals(objectId)) {
				DebugTrace.trace("going to throw exception due to bad response: wrong id = [" + objectId + "]");
				throw new IssPlayLiveException(IssPlayLiveException.getMessageLive());
			}
			String objectType = data.getString("type");
			if (objectType == null) {
				DebugTrace.trace("going to throw exception due to bad response: 'type' is NULL");
				throw new IssPlayLiveException(IssPlayLiveException.getMessageLive());
			}
			if (!"CAM".equals(objectType)) {
				DebugTrace.trace("going to throw exception due to bad response: wrong type = [" + objectType + "]");
				throw new IssPlayLiveException(IssPlayLiveException.getMessageLive());
			}
			JSONArray rtsp = data.getJSONArray("rtsp");
			if (rtsp == null) {
				DebugTrace.trace("going to throw exception due to bad response: 'rtsp' is NULL");
				throw new IssPlayLiveException(IssPlayLiveException.getMessageLive());
			}
			// No streams is not treated as an error; the presenters turn this null into an empty
			// Optional and show an empty-URL message.
			if (rtsp.length() == 0) {
				DebugTrace.trace("going to return NULL due to no live RTSP streams");
				return null;
			}
			// Only the first stream is used; any further entries are ignored.
			JSONObject rtspStream = rtsp.getJSONObject(0);
			if (rtspStream == null) {
				DebugTrace.trace("going to throw exception due to bad response: 'rtsp[0]' is NULL");
				throw new IssPlayLiveException(IssPlayLiveException.getMessageLive());			
			}
			String rtspStreamType = rtspStream.getString("type");
			if (rtspStreamType == null) {
				DebugTrace.trace("going to throw exception due to bad response: 'rtsp[0].type' is NULL");
				throw new IssPlayLiveException(IssPlayLiveException.getMessageLive());			
			}
			if (!"live".equals(rtspStreamType)) {
				DebugTrace.trace("going to throw exception due to bad response: wrong RTSP stream type = [" + rtspStream + "]");
				throw new IssPlayLiveException(IssPlayLiveException.getMessageLive());			
			}
			String url = rtspStream.getString("url");
			if (url == null) {
				DebugTrace.trace("going to throw exception due to bad response: 'rtsp[0].url' is NULL");
				throw new IssPlayLiveException(IssPlayLiveException.getMessageLive());			
			}
			DebugTrace.trace("URL=[" + url + "]");
			return url;		
		} catch (JSONException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new IssPlayLiveException(IssPlayLiveException.getMessageLive(), ex);				
		}
	}
	
	/**
	 * Works like the live lookup but uses the archive endpoint, expects type "archive", and
	 * appends a time range that starts at the requested moment, shifted back by the channel's
	 * delay.
	 */
	public @Nullable String getArchiveRtspUrl(VideoChannel channel, Calendar archivePlayTime) throws IssPlayArchiveException {
		DebugTrace.trace("called. channel = [" + channel + "]. datetime=[" + Common.formatDatetime(archivePlayTime.getTime()) + "]");
		// Param4 is read as a number of seconds to start before the requested time; a non-numeric
		// value is logged and counts as 0.
		int delta = 0;
		try {
			delta = Integer.parseInt(channel.getParam4());
		} catch (NumberFormatException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
		}
		DebugTrace.trace("delta=" + delta);
		// Multiplying by 1000L keeps the arithmetic in long. For example, param4 "30" and a play
		// time of 12:00:30 give from = 12:00:00.
		Date from = new Date(archivePlayTime.getTimeInMillis() - (1000L * delta));
		// The end is Integer.MAX_VALUE seconds after the epoch, the largest signed 32-bit Unix
		// time, minus the default zone's current offset; for a zone at +3h that subtracts
		// 10,800,000 ms.
		Date to = new Date((((long) Integer.MAX_VALUE) * 1000) - TimeZone.getDefault().getOffset(System.currentTimeMillis())); 
		DebugTrace.trace("from=[" + Common.formatDatetime(from) + "]. to=[" + Common.formatDatetime(to) + "]");
		String cameraId;
		cameraId = channel.getParam1(); 
		DebugTrace.trace("camera ID = [" + cameraId + "]");
		String host = channel.getServer().getIP();
		String port = channel.getServer().getParam2();
		String login = channel.getServer().getLogin();
		String password = channel.getServer().getPasswd();
		DebugTrace.trace("host=[" + host + "]. port=[" + port + "]. login=[" + login + "]. password=[***]");
		DebugTrace.trace("going to create client. host=[" + host + "]. port=[" + port + "]");
		IssWebClient client = new IssWebClient(host, port, login, password);
		DebugTrace.trace("going to request data");
		JSONObject data;
		try {
			// Same request shape as the live lookup, with "archive" in place of "live" in the
			// path.
			data = client.executeRestRequestAndGetDataAsObject("api/v1/cameras/" + cameraId + "/rtsp/archive", "GET");
		} catch (IssException e) {
			throw new IssPlayArchiveException(IssPlayArchiveException.getMessageArchive(), e);
		}
		if (data == null) {
			DebugTrace.trace("going to throw exception due to bad response: 'data' is NULL");
			throw new IssPlayArchiveException(IssPlayArchiveException.getMessageArchive());
		}
		DebugTrace.trace("data=[" + data + "]");
		try {		
			String objectId = data.getString("id");
			if (objectId == null) {
				DebugTrace.trace("going to throw exception due to bad response: 'id' is NULL");
				throw new IssPlayArchiveException(IssPlayArchiveException.getMessageArchive());
			}
			if (!cameraId.equals(objectId)) {
				DebugTrace.trace("going to throw exception due to bad response: wrong id = [" + objectId + "]");
				throw new IssPlayArchiveException(IssPlayArchiveException.getMessageArchive());
			}
			String objectType = data.getString("type");
			if (objectType == null) {
				DebugTrace.trace("going to throw exception due to bad response: 'type' is NULL");
				throw new IssPlayArchiveException(IssPlayArchiveException.getMessageArchive());
			}
			if (!"CAM".equals(objectType)) {
				DebugTrace.trace("going to throw exception due to bad response: wrong type = [" + objectType + "]");
				throw new IssPlayArchiveException(IssPlayArchiveException.getMessageArchive());
			}
			JSONArray rtsp = data.getJSONArray("rtsp");
			if (rtsp == null) {
				DebugTrace.trace("going to throw exception due to bad response: 'rtsp' is NULL");
				throw new IssPlayArchiveException(IssPlayArchiveException.getMessageArchive());
			}
			// An empty archive list gives null, just as in the live case.
			if (rtsp.length() == 0) {
				DebugTrace.trace("going to return NULL due to no live RTSP streams");
				return null;
			}
			JSONObject rtspStream = rtsp.getJSONObject(0);
			if (rtspStream == null) {
				DebugTrace.trace("going to throw exception due to bad response: 'rtsp[0]' is NULL");
				throw new IssPlayArchiveException(IssPlayArchiveException.getMessageArchive());			
			}
			String rtspStreamType = rtspStream.getString("type");
			if (rtspStreamType == null) {
				DebugTrace.trace("going to throw exception due to bad response: 'rtsp[0].type' is NULL");
				throw new IssPlayArchiveException(IssPlayArchiveException.getMessageArchive());			
			}
			// The stream must be tagged "archive"; a live entry here is rejected.
			if (!"archive".equals(rtspStreamType)) {
				DebugTrace.trace("going to throw exception due to bad response: wrong RTSP stream type = [" + rtspStream + "]");
				throw new IssPlayArchiveException(IssPlayArchiveException.getMessageArchive());			
			}
			String url = rtspStream.getString("url");
			if (url == null) {
				DebugTrace.trace("going to throw exception due to bad response: 'rtsp[0].url' is NULL");
				throw new IssPlayArchiveException(IssPlayArchiveException.getMessageArchive());			
			}
			// From and to are added as query parameters after the server's url, and every space in
			// this added text becomes %20; no other characters are encoded and the server's part
			// is left as it is.
			url = url + ("&from=" + Common.formatDatetime(from) + "&to=" + Common.formatDatetime(to)).replaceAll(" ", "%20");
			DebugTrace.trace("URL=[" + url + "]");
			return url;
		} catch (JSONException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new IssPlayArchiveException(IssPlayArchiveException.getMessageArchive(), ex);				
		}		
	}
}
