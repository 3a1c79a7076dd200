/*
 * Plays live or archive ISS video through one IssVideoView, created on the first play, and a
 * presenter that is rebuilt only when the request changes. play bails out unless the selected
 * main-window tab is a MonitoringTabV3, then makes sure the view exists. It compares channel, mode
 * and archive time with the last request. If any differ, it stops the old presenter and builds a
 * new one before calling play. One IssModel, made in the constructor, is given to every presenter.
 * release stops the current presenter but keeps it for reuse.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.ISS.exceptions.CreatePlayerException;
import com.zennenia.tc.Integration.ISS.video.model.IssModel;
import com.zennenia.tc.Integration.ISS.video.presenter.IssVideoPlayArchivePresenter;
import com.zennenia.tc.Integration.ISS.video.presenter.IssVideoPlayLivePresenter;
import com.zennenia.tc.Integration.ISS.video.presenter.IssVideoPresenter;
import com.zennenia.tc.Integration.ISS.video.view.IssVideoView;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;
import java.util.Objects;

public class IssImpl extends VideoPanelImpl {

    private final IssModel issModel;
    private IssVideoView issVideoView;
    private IssVideoPresenter issVideoPresenter;
    private VideoChannel currentChannel;
    private boolean liveMode;
    private Calendar archiveTime;

    public IssImpl() {
        this.setLayout(new BorderLayout());
        this.issModel = new IssModel();
    }

    @Override
    public double getVideoAr() {
        return -1;
    }

    @Override
    public void play(boolean live, VideoChannel channel, Calendar time) throws VideoPanelException {
        if (!(Objects.requireNonNull(MainWindow.get()).getSelectedTab() instanceof MonitoringTabV3)) {
            return;
        }
        ensureViewCreated();
        // Objects.equals treats two nulls as equal, so repeated live calls with a null time reuse
        // the presenter. For example, play(true, ch, null) twice builds one presenter and calls
        // play on it twice.
        boolean needsNewPresenter = (this.issVideoPresenter == null)
                || !Objects.equals(this.currentChannel, channel)
                || (this.liveMode != live)
                || !Objects.equals(this.archiveTime, time);
        if (needsNewPresenter) {
            if (this.issVideoPresenter != null) {
                this.issVideoPresenter.stop();
            }
            // The request fields must be set before createPresenter, which reads them instead of
            // taking arguments.
            this.currentChannel = channel;
            this.liveMode = live;
            this.archiveTime = time;
            createPresenter();
        }
        this.issVideoPresenter.play();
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
        if (this.issVideoPresenter != null) {
            this.issVideoPresenter.stop();
        }
    }

    @Override
    public boolean needToBeStoppedWhenLeavingTab() {
        return true;
    }

    private void ensureViewCreated() throws VideoPanelException {
        if (this.issVideoView != null) {
            return;
        }
        try {
            this.issVideoView = new IssVideoView();
        } catch (CreatePlayerException ex) {
            // Only the message of CreatePlayerException is carried into VideoPanelException.
            throw new VideoPanelException(ex.getMessage());
        }
        this.add(this.issVideoView, BorderLayout.CENTER);
        this.revalidate();
        this.repaint();
    }

    private void createPresenter() {
        this.issVideoPresenter = this.liveMode
                ? new IssVideoPlayLivePresenter(this.issVideoView, this.currentChannel, this.issModel)
                : new IssVideoPlayArchivePresenter(
                this.issVideoView,
                this.currentChannel,
                this.archiveTime,
                this.issModel);
    }

}
