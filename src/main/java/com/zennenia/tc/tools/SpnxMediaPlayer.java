/*
 * Embeds a VLC player and builds RTSP URLs for live or archive viewing of a VideoChannel on its
 * server, recording the play mode alongside the URL. vlcjInit adds a library search folder beneath
 * the application root and loads libVLC through JNA. The URL methods store the address that
 * playRtsp later plays, while setFileUrl only switches the mode.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.util.Date;

import uk.co.caprica.vlcj.binding.LibVlc;
import uk.co.caprica.vlcj.component.EmbeddedMediaPlayerComponent;
import uk.co.caprica.vlcj.runtime.RuntimeUtil;

public class SpnxMediaPlayer extends EmbeddedMediaPlayerComponent
{
	/**
	 * Empty until one of the URL methods runs; playRtsp skips playback while it stays empty.
	 */
	private String	m_sRtspUrl	= "";

	protected enum PlayMode { LIVE, ARCHIVE, FROM_FILE };
	protected PlayMode m_ePlayMode = PlayMode.LIVE;

	/** Loads the VLC native library
	 */
	public static void vlcjInit()
	{
		// The search path is added before loading so that the bundled copy under the root path can
		// be found.
		NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(),
																Common.getRootPath() + "/vlc-2.0.1-cropped");
		Native.loadLibrary(RuntimeUtil.getLibVlcLibraryName(), LibVlc.class);
	}

	/////////////////////////////////////////////////////////////////////
	/** Builds the Macroscop live RTSP URL for the channel
	 */
	public String setMacroscopRtspUrlFromChannel(VideoChannel channel)
	{
		m_ePlayMode = PlayMode.LIVE;
		// Login and password are percent-encoded before they go into the URL; in the channel name
		// only spaces become %20.
		m_sRtspUrl = "rtsp://" +
									channel.getServer().getUrlUserInfo() + "@" +
									channel.getServer().getIP() + ":" +
									channel.getServer().getParam1() + "/channel=" +
									channel.getParam2().replace(" ", "%20");
		return m_sRtspUrl;
	}

	public String setMacroscopRtspUrlFromChannelAndDate(VideoChannel channel, Date date)
	{
		m_ePlayMode = PlayMode.ARCHIVE;
		// Same address as the live URL plus mode=archive; the start time joins date and time with
		// %20, an encoded space, and speed is fixed at 1.
		m_sRtspUrl = "rtsp://" +
									channel.getServer().getUrlUserInfo() + "@" +
									channel.getServer().getIP() + ":" +
									channel.getServer().getParam1() + "/mode=archive&channel=" +
									channel.getParam2().replace(" ", "%20") +
									"&startTime=" +
									Common.dateToStrNoTime(date) +  "%20" +
									Common.timeToStr(date) +
									"&speed=1";
		return m_sRtspUrl;
	}

	public void setFileUrl()
	{
			// Leaves m_sRtspUrl unchanged, so a later playRtsp still plays the last RTSP address
			// that was set.
			m_ePlayMode = PlayMode.FROM_FILE;
	}

	public void playRtsp()
	{
		if (!m_sRtspUrl.equals(""))
		{
				getMediaPlayer().playMedia(m_sRtspUrl);
		}
	}
}
