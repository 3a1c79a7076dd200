/*
 * Plays live or archive RTSP video through one RtspVideoView, created at construction and kept in
 * the CENTER slot. When the main window's selected tab is a MonitoringTabV3, each play call does
 * three things. It stops the view if it was started, wraps the same view in a new live or archive
 * presenter, and starts that presenter. The playing flag, exposed through a Lombok getter, tracks
 * whether the view was started; release stops it and clears the flag.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;
import com.zennenia.tc.tools.video.rtsp.video.presenter.RtspVideoPlayArchivePresenter;
import com.zennenia.tc.tools.video.rtsp.video.presenter.RtspVideoPlayLivePresenter;
import com.zennenia.tc.tools.video.rtsp.video.presenter.RtspVideoPresenter;
import com.zennenia.tc.tools.video.rtsp.video.view.RtspVideoView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;
import java.util.Objects;

import lombok.Getter;

public class IpCameraImpl extends VideoPanelImpl {

    private final RtspVideoView panel = new RtspVideoView(null, null);
    @Getter
    private boolean playing;

    public IpCameraImpl() {
        this.setLayout(new BorderLayout());
        this.add(panel, BorderLayout.CENTER);
        playing = false;
    }

    @Override
    public double getVideoAr() {
        return -1;
    }

    @Override
    public void play(boolean live, VideoChannel channel, Calendar time) throws VideoPanelException {
        // requireNonNull makes a missing main window throw NullPointerException instead of
        // skipping.
        if (!(Objects.requireNonNull(MainWindow.get()).getSelectedTab() instanceof MonitoringTabV3)) {
            return;
        }
        if (this.playing) {
            this.panel.stop();
            this.playing = false;
        }
        // The presenter is not kept; later stops go straight to the view. time reaches only the
        // archive presenter.
        RtspVideoPresenter rtspVideoPresenter = live ? new RtspVideoPlayLivePresenter(this.panel, channel)
                : new RtspVideoPlayArchivePresenter(this.panel, channel, time);
        rtspVideoPresenter.play();
        this.playing = true;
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
        this.panel.stop();
        this.playing = false;
    }

    @Override
    public boolean needToBeStoppedWhenLeavingTab() {
        return true;
    }

}
