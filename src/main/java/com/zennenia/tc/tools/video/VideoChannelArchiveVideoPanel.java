/*
 * Base for video panels that play one channel either live or from a stored time. setPlayParams
 * stores the channel and time and derives the mode, and play hands off to the subclass's playLive
 * or playArchive.
 */
package com.zennenia.tc.tools.video;

import com.zennenia.tc.Integration.VideoChannel;

import java.util.Calendar;

public abstract class VideoChannelArchiveVideoPanel extends VideoPanel {

    public enum PlayMode {
        ARCHIVE,
        LIVE
    }

    protected VideoChannel vc;
    protected Calendar archivePlayTime;
    protected PlayMode mode;


    protected VideoChannelArchiveVideoPanel(VideoChannel vc, Calendar archivePlayTime) {
        setPlayParams(vc, archivePlayTime);
    }

    public void setPlayParams(VideoChannel vc, Calendar archivePlayTime) {
        this.vc = vc;
        this.archivePlayTime = archivePlayTime;

        // A null channel gives a null mode. A channel with no time selects LIVE, and with a time
        // selects ARCHIVE.
        setPlayMode(vc == null ?
                null :
                (archivePlayTime == null ?
                        PlayMode.LIVE :
                        PlayMode.ARCHIVE));
    }

    /**
     * Calling this directly overrides the derived mode but leaves the channel and time unchanged.
     */
    public void setPlayMode(PlayMode mode) {
        this.mode = mode;
    }

    @Override
    public void play() {
        // A null mode matches neither branch, so nothing plays.
        if (mode == PlayMode.ARCHIVE)
            playArchive();

        else if (mode == PlayMode.LIVE)
            playLive();
    }

    protected abstract void playLive();

    protected abstract void playArchive();
}
