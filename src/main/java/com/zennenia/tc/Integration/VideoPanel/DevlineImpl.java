/*
 * Shows live Devline video using either a DevlinePlayer or an RtspVideoPanel fed an HTTP MP4
 * address. playArchive reaches play, which returns without effect. Each play call stops and
 * removes the previous player of either kind before adding the new one in the CENTER slot. release
 * stops the current player but leaves it in place. getRtspPanel returns null until the HTTP branch
 * has run.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.Devline.DevlinePlayer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.video.RtspVideoPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class DevlineImpl extends VideoPanelImpl {

    private static final double ar = 4.0 / 3.0;
    private DevlinePlayer devlinePlayer;
    private RtspVideoPanel rtspPanel;

    public DevlineImpl() {
        this.setLayout(new BorderLayout());
    }

    @Override
    public double getVideoAr() {
        return ar;
    }

    @Override
    public void play(boolean isLive, VideoChannel channel, Calendar time) throws VideoPanelException {
        if (!isLive) {
            return;
        }
        if (devlinePlayer != null) {
            devlinePlayer.stop();
            this.remove(devlinePlayer);
        }
        if (rtspPanel != null) {
            rtspPanel.stop();
            this.remove(rtspPanel);
        }
        // An empty server param2 selects the native player; otherwise param2 serves as the HTTP
        // port.
        if (channel.getServer().getParam2().isEmpty()) {
            devlinePlayer = new DevlinePlayer();
            this.add(devlinePlayer, BorderLayout.CENTER);
            devlinePlayer.setDevlineChannel(channel);
            devlinePlayer.playLive();
        } else {
            VideoChannel vc = new VideoChannel();
            // Channel param1 is appended straight after the port. Then come /streaming/ and
            // main.mp4 when channel param3 is "0", or sub.mp4 for any other value. For example,
            // param3 "1" requests sub.mp4.
            vc.setParam1("http://" + channel.getServer().getUrlUserInfo() + "@" + channel.getServer().getIP()
                    + ":" + channel.getServer().getParam2() + channel.getParam1() + "/streaming/"
                    + (channel.getParam3().equals("0") ? "main" : "sub") + ".mp4");
            rtspPanel = new RtspVideoPanel(vc, time);
            this.setLayout(new BorderLayout());
            this.add(rtspPanel, BorderLayout.CENTER);
            rtspPanel.play();
        }
    }

    @Override
    public void playLive(VideoChannel channel) throws VideoPanelException {
        play(true, channel, null);
    }

    @Override
    public void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException {
        play(false, channel, time);
    }

    @Override
    public Component[] getButtons() {
        return null;
    }

    @Override
    public void release() throws VideoPanelException {
        // The DevlinePlayer is stopped only when no RTSP panel has ever been created.
        if (rtspPanel != null) {
            rtspPanel.stop();
        } else if (devlinePlayer != null) {
            devlinePlayer.stop();
        }
    }

    @Override
    public boolean needToBeStoppedWhenLeavingTab() {
        return true;
    }

    public RtspVideoPanel getRtspPanel() {
        return rtspPanel;
    }

    
}
