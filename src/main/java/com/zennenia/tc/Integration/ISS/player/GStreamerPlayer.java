/*
 * Player backed by a GStreamer PlayBin that renders into a Swing GstVideoComponent. The
 * constructor initializes GStreamer once per process, then sets the component's sink element as
 * the playbin's video sink. play sets the URI, starts the pipeline and runs the GStreamer main
 * loop on a new thread; stop halts the pipeline and quits that loop.
 */
package com.zennenia.tc.Integration.ISS.player;

import java.net.URI;

import lombok.Getter;

import org.freedesktop.gstreamer.Gst;
import org.freedesktop.gstreamer.elements.PlayBin;
import org.freedesktop.gstreamer.swing.GstVideoComponent;

public class GStreamerPlayer implements Player
{
    /**
     * Static, so Gst.init runs once for all players in the process.
     */
    private static boolean initialized = false;
    private final PlayBin playBin;

    @Getter
    private final GstVideoComponent videoComponent;

    public GStreamerPlayer()
    {
        initGStreamer();
        playBin = new PlayBin("ISS");

        videoComponent = new GstVideoComponent();
        videoComponent.setVisible(true);

        // Video frames reach the Swing component only through this sink.
        playBin.setVideoSink(videoComponent.getElement());
    }

    private synchronized void initGStreamer()
    {
        if(false == initialized) {
            Gst.init();
            initialized = true;
        }
    }

    @Override
    public void play(String url)
    {
        playBin.setURI(URI.create(url));
        playBin.play();

        // Gst.main blocks until Gst.quit, which is why it runs on its own thread and why stop
        // calls quit.
        new Thread(() -> Gst.main()).start();
    }

    @Override
    public void pause()
    {
        // Toggles like libvlc's pause, so a paused stream resumes where it stopped.
        if (playBin.isPlaying()) playBin.pause(); else playBin.play();
    }

    @Override
    public void stop()
    {
        playBin.stop();
        Gst.quit();
    }

    @Override
    public StateVideo getState()
    {
        StateVideo video;
        // GStreamer's NULL state counts as stopped; READY and any other state map to IDLE.
        switch (playBin.getState()) {
            case PLAYING -> video= StateVideo.PLAYING;
            case PAUSED -> video= StateVideo.PAUSED;
            case NULL -> video= StateVideo.STOPPED;
            default -> video= StateVideo.IDLE;
        }
        return video;
    }
}
