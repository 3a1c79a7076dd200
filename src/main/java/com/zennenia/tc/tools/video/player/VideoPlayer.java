/*
 * Lists the playback operations a video view needs, so views depend on this interface while
 * VLCVideoPlayer supplies the work. Player states are expressed as VideoPanel.VideoPanelState.
 */
package com.zennenia.tc.tools.video.player;

import com.zennenia.tc.tools.video.VideoPanel;

import java.awt.Component;
import java.io.File;
import java.util.Calendar;

public interface VideoPlayer {
    void play(String url);
    void play(String url, String... options );                    
    void seekTo(Calendar datetime);
    void pause();
    void stop();
    VideoPanel.VideoPanelState getState();
    Component getVideoComponent();
    File takeSnapshot(File targetFile);
}
