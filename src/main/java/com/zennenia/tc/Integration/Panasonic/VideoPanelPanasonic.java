/*
 * Abstract base for video panels. Subclasses implement playback, seeking and screenshot commands
 * and report progress through setVideoPanelState, which notifies registered listeners only when
 * the state actually changes. The sizing overrides make the panel take the current size of its
 * parent container.
 */
package com.zennenia.tc.Integration.Panasonic;

import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Container;
import java.awt.Dimension;
import java.util.Calendar;

import javax.swing.JPanel;

abstract public class VideoPanelPanasonic
        extends JPanel
        implements Notifier
{
    public enum VideoPanelState
    {
        IDLE,
        PLAYING,
        PAUSED,
        STOPPED
    };
    /**
     * Starts as IDLE and changes only through setVideoPanelState.
     */
    private VideoPanelState state = VideoPanelState.IDLE;

    public VideoPanelState getVideoPanelState()
    {
        return state;
    }
    protected void setVideoPanelState(VideoPanelState state)
    {
        // Returning early for an equal state avoids repeat notifications; for example, setting
        // PAUSED while already PAUSED notifies no listener.
        if (this.state == state)
        {
            return;
        }

        this.state = state;

        notifyNotifierListeners();
    }

    abstract public void playLive(VideoChannel videoChannel);
    abstract public void playArchive(VideoChannel videoChannel, Calendar from);
    abstract public void togglePause();
    abstract public void stop();
    abstract public void fastForward();
    abstract public void rewind();
    abstract public void nextFrame();
    abstract public void prevFrame();
    abstract public void nextRec();
    abstract public void prevRec();

    abstract public void setScreenshotFolder();
    abstract public void makeScreenshot();

    @Override
    public Dimension getMinimumSize()
    {
        return new Dimension( 0,0 );
    }

    @Override
    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    /**
     * The preferred size mirrors the parent's current size, or 0x0 when the panel has no parent;
     * getMaximumSize returns this same value.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Container c = getParent();

        if (c == null)
        {
            return new Dimension(0, 0);
        }

        return c.getSize();
    }
}
