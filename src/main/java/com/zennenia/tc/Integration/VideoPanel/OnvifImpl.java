/*
 * Plays an ONVIF camera through one RtspVideoPanel that is created in the constructor and reused
 * for every stream. play() does nothing unless the main window's selected tab is a
 * MonitoringTabV3. It then asks OnvifManager for a stream URI built from the server address, port,
 * credentials and channel, and returns quietly if none is found. The playing flag records whether
 * the panel must be stopped before it plays a new URI. needToBeStoppedWhenLeavingTab() returns
 * true.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Onvif.OnvifManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;
import com.zennenia.tc.tools.video.RtspVideoPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class OnvifImpl extends VideoPanelImpl {

    private RtspVideoPanel panel;
    private boolean playing;

    public OnvifImpl() {
        panel = new RtspVideoPanel(null, null);
        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
        playing = false;
    }

    @Override
    public double getVideoAr() {
        return -1;
    }

    @Override
    public void play(boolean bLiveVideo, VideoChannel channel, Calendar time) throws VideoPanelException {
        MainWindow f = MainWindow.get();
        Component tab = f.getSelectedTab();
        if (!(tab instanceof MonitoringTabV3))
            return;

        CCTVServer server = channel.getServer();
        String uri = OnvifManager.get().getStreamUri(server.getIP(), server.getPort(), server.getLogin(),
                server.getPasswd(), channel);
        if (uri == null)
            return;

        // The RTSP panel gets a new channel that holds only the resolved URI in param1, not the
        // original channel.
        VideoChannel ch = new VideoChannel();
        ch.setParam1(uri);

        // The panel is stopped only if an earlier play() started it.
        if (playing)
            panel.stop();

        panel.setPlayParams(ch, null);
        panel.play();

        playing = true;
    }

    @Override
    public void playLive(VideoChannel channel) throws VideoPanelException {
        // playback is started only through play()
    }

    @Override
    public void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException {
        // playback is started only through play()
    }

    @Override
    public Component[] getButtons() {
        return null;
    }

    @Override
    public void release() throws VideoPanelException {
        // The panel is stopped whether or not anything was playing.
        panel.stop();
        playing = false;
    }

    @Override
    public boolean needToBeStoppedWhenLeavingTab() {
        return true;
    }
}
