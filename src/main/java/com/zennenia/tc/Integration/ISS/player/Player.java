/*
 * Playback contract shared by the GStreamer and VLC backends, exposing the video as an embeddable
 * AWT Component.
 */
package com.zennenia.tc.Integration.ISS.player;

import java.awt.Component;

public interface Player
{
    void play(String url);
    void pause();
    void stop();
    StateVideo getState();

    Component getVideoComponent();
}
