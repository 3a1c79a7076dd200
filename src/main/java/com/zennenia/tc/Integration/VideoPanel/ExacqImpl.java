/*
 * Shows video through an ExacqVideoPanel. Only play() starts playback: it stops any current panel,
 * builds a new one from the channel, adds it at the centre and plays it. The live flag and time
 * are not used. playLive and playArchive do nothing, and release() stops the current panel and
 * drops the reference.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.Exacq.ExacqVideoPanel;
import com.zennenia.tc.Integration.VideoChannel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class ExacqImpl extends VideoPanelImpl {

    private ExacqVideoPanel panel;

    public ExacqImpl() {
        setLayout(new BorderLayout());
    }

    @Override
    public double getVideoAr() {
        return -1;
    }

    @Override
    public void play(boolean bLiveVideo, VideoChannel channel, Calendar time) throws VideoPanelException {
        if (panel != null) {
            // The previous panel is stopped before the reference is replaced.
            panel.stop();
            panel = null;
        }
        panel = new ExacqVideoPanel(channel, null);
        add(panel, BorderLayout.CENTER);
        panel.play();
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
        if (panel != null) {
            panel.stop();
            panel = null;
        }
    }
}
