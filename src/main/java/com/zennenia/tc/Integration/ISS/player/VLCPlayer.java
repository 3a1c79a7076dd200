/*
 * Player backed by a vlcj EmbeddedMediaPlayerComponent. The constructor first adds the
 * application's vlc folder to the libvlc search path, once per process, then creates the component
 * and takes its media player. play, pause and stop delegate to that player, and getState maps
 * libvlc states to StateVideo.
 */
package com.zennenia.tc.Integration.ISS.player;

import com.zennenia.tc.Common;
import com.sun.jna.NativeLibrary;

import java.awt.Dimension;

import lombok.Getter;

import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

public class VLCPlayer implements Player
{
    private static boolean initialized = false;
    /**
     * Passed with every play: 1000 ms network caching, RTSP over TCP, no title overlay and a
     * larger RTP buffer.
     */
    private static final String[] MEDIA_OPTIONS = {":network-caching=1000", ":rtsp-tcp", "--no-video-title-show", "--rtp-max-buffer=1000000"};

    @Getter
    private final EmbeddedMediaPlayerComponent videoComponent;
    private final EmbeddedMediaPlayer mediaPlayer;

    public VLCPlayer()
    {
        initVLC();

        videoComponent = new EmbeddedMediaPlayerComponent();
        // Clearing the preferred size and allowing a zero minimum lets the layout shrink the video
        // surface freely.
        videoComponent.videoSurfaceComponent().setPreferredSize(null);
        videoComponent.videoSurfaceComponent().setMinimumSize(new Dimension(0, 0));

        mediaPlayer = videoComponent.mediaPlayer();
    }

    private synchronized void initVLC()
    {
        if(false == initialized) {
            // Must run before libvlc loads, which happens when the embedded component is
            // constructed, hence its place in the constructor.
            NativeLibrary.addSearchPath("libvlc", Common.getRootPath() + "/vlc");
            initialized = true;
        }
    }

    @Override
    public void play(String url)
    {
        mediaPlayer.media().play(url, MEDIA_OPTIONS);
    }

    @Override
    public void pause()
    {
        // libvlc's pause toggles, so a second call resumes playback.
        mediaPlayer.controls().pause();
    }

    @Override
    public void stop()
    {
        mediaPlayer.controls().stop();
    }

    @Override
    public StateVideo getState()
    {
        return switch (mediaPlayer.status().state()) {
            case PLAYING -> StateVideo.PLAYING;
            case PAUSED -> StateVideo.PAUSED;
            case STOPPED -> StateVideo.STOPPED;
            // Opening, buffering, ended, error and similar states all report IDLE.
            default -> StateVideo.IDLE;
        };
    }
}
