/*
 * Implements VideoPlayer on top of vlcj. The constructor points JNA at the bundled vlc directory
 * and builds an embedded media player component. Every operation then forwards to that component's
 * media player. libvlc states are folded into VideoPanel.VideoPanelState, so callers never handle
 * vlcj types.
 */
package com.zennenia.tc.tools.video.player;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.video.VideoPanel;
import com.sun.jna.NativeLibrary;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

public class VLCVideoPlayer implements VideoPlayer {
    /**
     * The flag is shared by all instances, so the libvlc search path is added only once per JVM.
     */
    private static boolean initialized = false;

    @Getter
    private final EmbeddedMediaPlayerComponent videoComponent;
    private final EmbeddedMediaPlayer mediaPlayer;

    public VLCVideoPlayer() {
        // Runs before the component is built, so the libvlc lookup done by the component can
        // search the vlc directory under the application root.
        initVLC();
        videoComponent = new EmbeddedMediaPlayerComponent();
        
        // Let the video surface shrink with its container
        videoComponent.videoSurfaceComponent().setPreferredSize(null);
        videoComponent.videoSurfaceComponent().setMinimumSize(new Dimension(0, 0));
        
        mediaPlayer = videoComponent.mediaPlayer();
    }

    private synchronized void initVLC() {
        if (!initialized) {
            NativeLibrary.addSearchPath("libvlc", Common.getRootPath() + "/vlc");
            initialized = true;
        }
    }

    @Override
    public void play(String url) {
        mediaPlayer.media().play(url);
    }

    @Override
    public void pause() {
        mediaPlayer.controls().pause();
    }

    @Override
    public void stop() {
        mediaPlayer.controls().stop();
    }

    @Override
    public VideoPanel.VideoPanelState getState() {
        // Only playing, paused, stopped and error map directly. Every other libvlc state, for
        // example opening or buffering, is reported as IDLE.
        return switch (mediaPlayer.status().state()) {
            case PLAYING -> VideoPanel.VideoPanelState.PLAYING;
            case PAUSED -> VideoPanel.VideoPanelState.PAUSED;
            case STOPPED -> VideoPanel.VideoPanelState.STOPPED;
            case ERROR -> VideoPanel.VideoPanelState.ERROR;
            default -> VideoPanel.VideoPanelState.IDLE;
        };
    }

    @Override
    public File takeSnapshot(File targetFile) {
        // The target file is returned whether or not the save succeeded, so callers must check
        // that the file exists.
        videoComponent.mediaPlayer().snapshots().save(targetFile);
        return targetFile;
    }

    @Override
    public void play(String url, String... options) {
        List<String> args = new ArrayList<>();
        args.add(url); 
        if (options != null) {
            Collections.addAll(args, options);
        }
        mediaPlayer.media().play(url, args.toArray(new String[0]));
    }

    @Override
    public void seekTo(Calendar datetime) {
        // The calendar's epoch milliseconds are passed unchanged to the player as its time.
        long timeMillis = datetime.getTimeInMillis();
        mediaPlayer.controls().setTime(timeMillis);
    }
}
