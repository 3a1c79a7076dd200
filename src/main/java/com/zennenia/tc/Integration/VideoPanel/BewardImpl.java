/*
 * Plays a Beward camera's RTSP stream through one RtspVideoPanel that is created empty and kept
 * for the object's whole life. play does nothing unless the main window exists and its selected
 * tab is a MonitoringTabV3. Otherwise it builds the stream address from server and channel,
 * re-targets the panel and restarts it. The playing flag records whether the panel was started, so
 * a later play stops it first; release stops it and clears the flag.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;
import com.zennenia.tc.param.cctv.CCTVBewardEditor;
import com.zennenia.tc.tools.video.RtspVideoPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class BewardImpl extends VideoPanelImpl {
	
	private final RtspVideoPanel panel = new RtspVideoPanel(null,
		 null);
	private boolean playing;

	public BewardImpl() {
		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);
		playing = false;
	}

	@Override
	public double getVideoAr() {
		return -1;
	}

	@Override
	public void playLive(VideoChannel channel) throws VideoPanelException {
	}

	@Override
	public void playArchive(VideoChannel channel, Calendar time)
			throws VideoPanelException {
	}

	@Override
	public Component[] getButtons() {
		return null;
	}

	@Override
	public void release() throws VideoPanelException {
		panel.stop();
		playing = false;
	}

	@Override
	public void play(boolean live, final VideoChannel channel, Calendar time)
			throws VideoPanelException {
		MainWindow window = MainWindow.get();
		if (window == null || !(window.getSelectedTab() instanceof MonitoringTabV3))
			return;

		CCTVServer server = channel.getServer();

		StringBuilder sb = new StringBuilder();
		sb.append("rtsp://");
		// User info and the @ are left out when server param2 names the NONE auth type.
		if (!server.getParam2().equals(CCTVBewardEditor.HttpAuthTypes.NONE.name())) {
			sb.append(server.getUrlUserInfo())
			.append("@");
		}
		sb.append(server.getIP())
		.append(":")
		.append(server.getParam1());

		sb.append("/av0_").append(channel.getParam1());

		VideoChannel ch = new VideoChannel();
		ch.setParam1(sb.toString());
		panel.setPlayParams(ch, null);
		if (playing) {
			panel.stop();
		}
		panel.play();
		playing = true;
	}
	
	@Override
	public boolean needToBeStoppedWhenLeavingTab() {
		return true;
	}

}
