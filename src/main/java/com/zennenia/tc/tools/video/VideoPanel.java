/*
 * Base class for video panels. Subclasses implement the four playback actions and report progress
 * through setVideoPanelState, which notifies listeners only when the state actually changes. The
 * size overrides make the panel fill whatever container holds it.
 */
package com.zennenia.tc.tools.video;

import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JPanel;

public abstract class VideoPanel extends JPanel implements Notifier {

    public enum VideoPanelState { IDLE, PLAYING, PAUSED, STOPPED, ERROR, TAKE_SNAPSHOT, }

    private VideoPanelState state = VideoPanelState.IDLE;

    // abstract methods
    public abstract void play();
    public abstract void togglePause();
    public abstract void stop();
    public abstract void takeSnapshot();

    // gets
    public VideoPanelState getVideoPanelState() {
        return state;
    }
    
    // sets
    protected void setVideoPanelState( VideoPanelState state) {
        // Setting the current state again is ignored, so listeners such as VideoFrame are not
        // called for repeats.
        if (this.state == state ) {
            return;
        }
        this.state = state ;
        notifyNotifierListeners();
    }

    // start custom methods from JPanel
    @Override
    public Dimension getMinimumSize() {
        return new Dimension( 0, 0 );
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        // The preferred size follows the parent's current size, and the maximum size equals it, so
        // layouts stretch the panel to fill its container. With no parent the size is 0x0.
        Container c = getParent();
        if( c == null )
            return new Dimension( 0, 0 );
        else
            return c.getSize();
    }
    // end custom methods from JPanel
}
