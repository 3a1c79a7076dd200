/*
 * Plays live or archived video for a channel by first asking the ISS server for an RTSP URL, then
 * handing that URL to an embedded RtspVideoPanel that does the real playback. Live URLs come from
 * a JSON REST call that is checked field by field. Archive URLs are built locally from an XML list
 * of recorded intervals returned by an HTTP control request. Pause, stop, state and listener calls
 * all go straight to the inner panel. A null URL means the server has no matching video;
 * IssException means a bad response. In both cases the user sees an error dialog instead of an
 * exception.
 */
package com.zennenia.tc.Integration.ISS;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.DebugTrace;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zennenia.tc.tools.video.RtspVideoPanel;
import com.zennenia.tc.tools.video.VideoPanel;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IssVideoPanel extends VideoPanel
{

	/**
	 * Owns the actual RTSP playback, so playback state and listener events come from this panel.
	 */
	private RtspVideoPanel	panel	= new RtspVideoPanel();

	/**
	 * The inner panel fills the whole component, so this panel has no visible content of its own.
	 */
	public IssVideoPanel()
	{
		setLayout(new BorderLayout());
		add(panel,BorderLayout.CENTER);
	}

	@Override
	public void addStateListener( VideoPanelStateListener listener )
	{
		// Listeners are attached to the inner panel, so they receive its state changes directly.
		panel.addStateListener(listener);
	}

	@Override
	public void removeStateListener( VideoPanelStateListener listener )
	{
		panel.removeStateListener(listener);
	}

	@Override
	public VideoPanelState getVideoPanelState()
	{
		return panel.getVideoPanelState();
	}

	/**
	 * The resolved URL goes into param1 of a new VideoChannel, and that channel is passed to the
	 * inner panel. The caller's channel supplies only the camera and server details.
	 */
	@Override
	public void playLive( VideoChannel channel )
	{
		try
		{
			String url = getLiveRtspUrl(channel);
			if( url == null )
			{
				Common.error(SwingUtilities.getAncestorOfClass(Window.class,this),
						Common.getStr("ISS.ErrorPlayLive",Common.getStr("ISS.NoLiveVideo")));
				return;
			}
			VideoChannel vc = new VideoChannel();
			vc.setParam1(url);
			panel.playLive(vc);
		}
		catch( IssException ex )
		{
			DebugTrace.trace(ex);
			Common.logException(ex);
			Common.error(SwingUtilities.getAncestorOfClass(Window.class,this),
					Common.getStr("ISS.ErrorPlayLive",ex.getMessage()));
		}
	}

	/**
	 * Failure handling matches playLive, but uses the archive error and no-video messages.
	 */
	@Override
	public void playArchive( VideoChannel channel, Calendar datetime )
	{
		try
		{
			String url = getArchiveRtspUrl(channel,datetime);
			if( url == null )
			{
				Common.error(SwingUtilities.getAncestorOfClass(Window.class,this),
						Common.getStr("ISS.ErrorPlayArchive",Common.getStr("ISS.NoArchiveVideo")));
				return;
			}
			VideoChannel vc = new VideoChannel();
			vc.setParam1(url);
			// playLive is used even for archive video, because the start and end times are already
			// part of the URL query.
			panel.playLive(vc);
		}
		catch( IssException ex )
		{
			DebugTrace.trace(ex);
			Common.logException(ex);
			Common.error(SwingUtilities.getAncestorOfClass(Window.class,this),
					Common.getStr("ISS.ErrorPlayArchive",ex.getMessage()));
		}
	}

	@Override
	public void togglePause()
	{
		panel.togglePause();
	}

	@Override
	public void stop()
	{
		panel.stop();
	}

	/**
	 * Takes the camera id from the channel's param1, and the host and port from its server's
	 * param1 and param2. For camera 12 the request path is "api/v1/cameras/12/rtsp/live". The
	 * response must echo that id, have type "CAM", and hold an "rtsp" array whose first entry has
	 * type "live" and a "url".
	 */
	private String getLiveRtspUrl( VideoChannel channel ) throws IssException
	{
		DebugTrace.trace("called. channel = [" + channel.toString() + "]");
		String cameraId = channel.getParam1();
		DebugTrace.trace("camera ID = [" + cameraId + "]");
		String host = channel.getServer().getParam1();
		String port = channel.getServer().getParam2();
		DebugTrace.trace("host=[" + host + "]. port=[" + port + "]");
		DebugTrace.trace("going to create client. host=[" + host + "]. port=[" + port + "]");
		IssWebClient client = new IssWebClient(host,port);
		DebugTrace.trace("going to request data");
		JSONObject data = client.executeRestRequestAndGetDataAsObject("api/v1/cameras/" + cameraId + "/rtsp/live","GET");
		if( data == null )
		{
			DebugTrace.trace("going to throw exception due to bad response: 'data' is NULL");
			throw new IssException(Common.getStr("ISS.BadResponse"));
		}
		DebugTrace.trace("data=[" + data.toString() + "]");
		try
		{
			// org.json getters throw JSONException for missing keys or wrong value types; the
			// catch below turns that into the same BadResponse error.
			String objectId = data.getString("id");
			if( objectId == null )
			{
				DebugTrace.trace("going to throw exception due to bad response: 'id' is NULL");
				throw new IssException(Common.getStr("ISS.BadResponse"));
			}
			if( !cameraId.equals(objectId) )
			{
				DebugTrace.trace("going to throw exception due to bad response: wrong id = [" + objectId + "]");
				throw new IssException(Common.getStr("ISS.BadResponse"));
			}
			String objectType = data.getString("type");
			if( objectType == null )
			{
				DebugTrace.trace("going to throw exception due to bad response: 'type' is NULL");
				throw new IssException(Common.getStr("ISS.BadResponse"));
			}
			if( !"CAM".equals(objectType) )
			{
				DebugTrace.trace("going to throw exception due to bad response: wrong type = [" + objectType + "]");
				throw new IssException(Common.getStr("ISS.BadResponse"));
			}
			JSONArray rtsp = data.getJSONArray("rtsp");
			if( rtsp == null )
			{
				DebugTrace.trace("going to throw exception due to bad response: 'rtsp' is NULL");
				throw new IssException(Common.getStr("ISS.BadResponse"));
			}
			// An empty array is a valid answer meaning no live stream, so it returns null, which
			// leads to the no-live-video message rather than a bad-response error.
			if( rtsp.length() == 0 )
			{
				DebugTrace.trace("going to return NULL due to no live RTSP streams");
				return null;
			}
			// Only the first stream is used; any further entries are ignored.
			JSONObject rtspStream = rtsp.getJSONObject(0);
			if( rtspStream == null )
			{
				DebugTrace.trace("going to throw exception due to bad response: 'rtsp[0]' is NULL");
				throw new IssException(Common.getStr("ISS.BadResponse"));
			}
			String rtspStreamType = rtspStream.getString("type");
			if( rtspStreamType == null )
			{
				DebugTrace.trace("going to throw exception due to bad response: 'rtsp[0].type' is NULL");
				throw new IssException(Common.getStr("ISS.BadResponse"));
			}
			if( !"live".equals(rtspStreamType) )
			{
				DebugTrace.trace("going to throw exception due to bad response: wrong RTSP stream type = [" + rtspStream + "]");
				throw new IssException(Common.getStr("ISS.BadResponse"));
			}
			String url = rtspStream.getString("url");
			if( url == null )
			{
				DebugTrace.trace("going to throw exception due to bad response: 'rtsp[0].url' is NULL");
				throw new IssException(Common.getStr("ISS.BadResponse"));
			}
			DebugTrace.trace("URL=[" + url + "]");
			return url;
		}
		catch( JSONException ex )
		{
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new IssException(Common.getStr("ISS.BadResponse"));
		}
	}

	/**
	 * Parses the from/to attributes of archive-info records using the default time zone; it is
	 * shared by every instance.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * One recorded interval. Ordering uses only the start time, so sorting puts the earliest start
	 * first, whatever the end times are.
	 */
	private class ArchiveInfo implements Comparable<ArchiveInfo>
	{
		Date	from;
		Date	to;

		ArchiveInfo( Date from, Date to )
		{
			this.from = from;
			this.to = to;
		}

		@Override
		public int compareTo( ArchiveInfo o )
		{
			return from.compareTo(o.from);
		}
	}

	/**
	 * Builds an archive URL that starts at the requested moment minus a lead time, but never
	 * before the earliest recorded interval, and that is open-ended at the upper bound.
	 */
	private String getArchiveRtspUrl( VideoChannel channel, Calendar datetime ) throws IssException
	{
		DebugTrace.trace("called. channel = [" + channel.toString() + "]. datetime=[" + Common.formatDatetime(datetime.getTime()) + "]");
		// Lead time in seconds, read from param4; if the text is not a number it stays 0 and the
		// error is only logged. With a datetime of 12:00:00 and param4 "30", from becomes
		// 11:59:30.
		int delta = 0;
		try
		{
			delta = Integer.parseInt(channel.getParam4());
		}
		catch( NumberFormatException ex )
		{
			DebugTrace.trace(ex);
			Common.logException(ex);
		}
		DebugTrace.trace("delta=" + delta);
		Date from = new Date(datetime.getTimeInMillis() - 1000 * delta);
		// The upper bound is Integer.MAX_VALUE seconds after the epoch, moved earlier by the
		// current default zone offset; at UTC+3 that is 10800000 ms earlier.
		Date to = new Date(Integer.MAX_VALUE * 1000L - TimeZone.getDefault().getOffset(System.currentTimeMillis()));
		DebugTrace.trace("from=[" + Common.formatDatetime(from) + "]. to=[" + Common.formatDatetime(to) + "]");
		String cameraId = channel.getParam1();
		DebugTrace.trace("camera ID = [" + cameraId + "]");
		String host = channel.getServer().getParam1();
		String httpPort = channel.getServer().getParam2();
		// The HTTP port is used for the archive query, and the RTSP port is used only in the
		// returned URL.
		String rtspPort = channel.getServer().getParam3();
		DebugTrace.trace("host=[" + host + "]. HTTP port = [" + httpPort + "]. RTSP port = [" + rtspPort + "]");
		DebugTrace.trace("going to create client. host=[" + host + "]. port=[" + httpPort + "]");
		IssWebClient client = new IssWebClient(host,httpPort);
		DebugTrace.trace("going to request data");
		// The formatted datetimes contain a space, so spaces are replaced with %20; no other
		// characters are escaped.
		String data = client.executeHttpRequest((
				"control?method=get_archive_info&id=" + cameraId + "&from=" + Common.formatDatetime(from) + "&to="
						+ Common.formatDatetime(to)).replaceAll(" ","%20"),"GET");
		DebugTrace.trace("data=[" + data + "]");
		DebugTrace.trace("going to parse data");
		List<ArchiveInfo> archiveInfoList = new ArrayList<ArchiveInfo>();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the response comes from the network: no DTDs, so no external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource source = new InputSource(new StringReader(data));
			Document document = builder.parse(source);
			// Expects a root element whose direct children are archive-info elements with from and
			// to attributes. Whitespace text, other elements and records missing either attribute
			// are skipped.
			Node child = document.getFirstChild();
			if( child == null )
			{
				DebugTrace.trace("going to throw exception due to bad response: 'child' is NULL");
				throw new IssException(Common.getStr("ISS.BadResponse"));
			}
			NodeList list = child.getChildNodes();
			if( list == null )
			{
				DebugTrace.trace("going to throw exception due to bad response: 'list' is NULL");
				throw new IssException(Common.getStr("ISS.BadResponse"));
			}
			for( int i = 0 ; i < list.getLength() ; i++ )
			{
				Node node = list.item(i);
				DebugTrace.trace("got node = [type=" + node.getNodeType() + ". name=[" + node.getNodeName() + "]. local name = [" + node.getLocalName()
						+ "]. value=[" + node.getNodeValue() + "]]");
				if( node.getNodeType() != Node.ELEMENT_NODE )
				{
					DebugTrace.trace("going to ignore node due to it is not element node");
					continue;
				}
				if( !"archive-info".equals(node.getNodeName()) )
				{
					DebugTrace.trace("going to ignore node due to it is not 'archive-info'");
					continue;
				}
				NamedNodeMap attributes = node.getAttributes();
				Node fromNode = attributes.getNamedItem("from");
				if( fromNode == null )
				{
					DebugTrace.trace("going to ignore node due to no 'from' attribute");
					continue;
				}
				Node toNode = attributes.getNamedItem("to");
				if( toNode == null )
				{
					DebugTrace.trace("going to ignore node due to no 'to' attribute");
					continue;
				}
				// A single unparseable date triggers ParseException, which rejects the whole
				// response as BadResponse.
				ArchiveInfo archiveInfo = new ArchiveInfo(sdf.parse(fromNode.getNodeValue()),sdf.parse(toNode.getNodeValue()));
				archiveInfoList.add(archiveInfo);
				DebugTrace.trace("got archive-info record. from=[" + Common.formatDatetime(archiveInfo.from) + "]. to=["
						+ Common.formatDatetime(archiveInfo.to) + "]");
			}
		}
		catch( SAXException ex )
		{
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new IssException(Common.getStr("ISS.BadResponse"));
		}
		catch( IOException ex )
		{
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new IssException(Common.getStr("ISS.BadResponse"));
		}
		catch( DOMException ex )
		{
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new IssException(Common.getStr("ISS.BadResponse"));
		}
		catch( ParseException ex )
		{
			DebugTrace.trace(ex);
			Common.logException(ex);
			throw new IssException(Common.getStr("ISS.BadResponse"));
		}
		catch( ParserConfigurationException ex )
		{
			DebugTrace.trace(ex);
			Common.logException(ex);
			Common.fatalError(SwingUtilities.getAncestorOfClass(Window.class,this),ex.toString());
		}
		// No usable records means no archive video, so it returns null and the caller shows the
		// no-archive message.
		if( archiveInfoList.isEmpty() )
		{
			DebugTrace.trace("going to return NULL due to no archive-info records");
			return null;
		}
		// Takes the later of the earliest recorded start and the requested start. For records
		// starting at 08:00 and 10:00 with from = 09:00, the sorted first record starts at 08:00,
		// which is earlier, so playback starts at 09:00. If the earliest record starts at 09:30,
		// playback starts at 09:30.
		Collections.sort(archiveInfoList);
		Date startDate = archiveInfoList.get(0).from.compareTo(from) >= 0 ? archiveInfoList.get(0).from : from;
		Date endDate = to;
		String url = ("rtsp://" + host + ":" + rtspPort + "/archive?id=" + cameraId + "&from=" + Common.formatDatetime(startDate) + "&to="
				+ Common.formatDatetime(endDate)).replaceAll(" ","%20");
		DebugTrace.trace("URL=[" + url + "]");
		return url;
	}

}
