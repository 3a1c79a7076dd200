/*
 * Common base for RTSP presenters. It holds the view and the channel, leaves starting playback and
 * URL lookup to subclasses, and forwards pause and stop to the view.
 */
package com.zennenia.tc.tools.video.rtsp.video.presenter;

import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.video.VideoPanel;
import com.zennenia.tc.tools.video.rtsp.video.view.RtspVideoView;

import java.util.Objects;
import java.util.Optional;

public abstract class RtspVideoPresenter {
    protected final RtspVideoView view;
    protected final VideoChannel channel;

    protected RtspVideoPresenter(RtspVideoView view, VideoChannel channel)
    {
        // A null view or channel throws NullPointerException at construction, so subclasses can
        // use both fields without null checks.
        this.view = Objects.requireNonNull( view );
        this.channel = Objects.requireNonNull( channel );
    }

    public abstract void play();

    public abstract Optional<String> getRtspUrl() throws Exception;

    public void togglePause()
    {
        view.togglePause();
    }

    public void stop()
    {
        view.stop();
    }

    public VideoPanel.VideoPanelState getVideoState()
    {
        // Reads the player's state directly, not the panel state kept by setVideoPanelState.
        return view.getPlayer().getState();
    }
}
