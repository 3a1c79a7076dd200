/*
 * Plays a camera's RTSP stream in an embedded RtspVideoPanel, but only while the monitoring tab is
 * selected. play builds the stream URL from the channel's server and the channel's own parameter,
 * hands it to the panel and starts playback; release stops it. The playing flag, shared by play
 * and release, makes play stop a running stream before starting the next. The live and time
 * arguments are ignored.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;
import com.zennenia.tc.tools.video.RtspVideoPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class HikThermalImpl extends VideoPanelImpl {
    private RtspVideoPanel panel;
    /**
     * True between a play that started the panel and the next release.
     */
    private boolean playing;

    public HikThermalImpl() {
        panel = new RtspVideoPanel(null, null);

        setLayout(new BorderLayout());

        add(panel, BorderLayout.CENTER);
        playing = false;
    }

    @Override
    public double getVideoAr() {
        return -1.0;
    }

    @Override
    public void play(boolean live, VideoChannel channel, Calendar time)
            throws VideoPanelException
    {
        // Воспроизводим только при выбранной вкладке мониторинга
        if (!(MainWindow.get().getSelectedTab() instanceof MonitoringTabV3)) return;

        CCTVServer server = channel.getServer();
        String url = "rtsp://" + server.getUrlUserInfo() + "@" + server.getIP() + ":" + server.getParam1() + "/ISAPI/Streaming/channels/" + channel.getParam1();
        // The URL reaches the panel as param1 of a fresh VideoChannel, so the caller's channel is
        // left unchanged.
        VideoChannel ch = new VideoChannel();
        ch.setParam1(url);
        panel.setPlayParams(ch, null);
        // The stop is skipped on the first play, when the panel has not been started yet.
        if (playing) {
            panel.stop();
        }
        panel.play();
        playing = true;
    }

    @Override
    public void playLive(VideoChannel channel) throws VideoPanelException {
    }

    @Override
    public void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException {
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
    public boolean needToBeStoppedWhenLeavingTab() {
        return true;
    }
}
