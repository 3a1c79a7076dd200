/*
 * Shows Revisor video by building a new RevisorVideoPanel on each play call, either live or from
 * the archive at the given time, from the server's address and credentials and the channel's
 * param1. The panel is added to this component and started; release stops it, removes it and
 * clears the field. play does not remove an earlier panel, so release belongs between successive
 * plays.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Revisor.RevisorVideoPanel;
import com.zennenia.tc.Integration.VideoChannel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class RevisorImpl extends VideoPanelImpl {
    /**
     * Null before the first play and after release.
     */
    RevisorVideoPanel panel = null;

    RevisorImpl() {
        setLayout(new BorderLayout());
    }

    @Override
    public double getVideoAr() {
        return -1.0;
    }

    @Override
    public void play(boolean live, VideoChannel channel, Calendar time)
            throws VideoPanelException
    {
        CCTVServer server = channel.getServer();

        if (live) {
            panel = RevisorVideoPanel.live(
                    server.getIP(),
                    server.getPort(),
                    server.getLogin(),
                    server.getPasswd(),
                    channel.getParam1()
            );
        }
        else {
            // Only the archive branch uses time, so live calls may pass any value.
            panel = RevisorVideoPanel.archive(
                    server.getIP(),
                    server.getPort(),
                    server.getLogin(),
                    server.getPasswd(),
                    channel.getParam1(),
                    time
            );
        }

        // With no constraint, BorderLayout places the panel in CENTER.
        add(panel);

        panel.play();
    }

    @Override
    public void playLive(VideoChannel channel) throws VideoPanelException {
    }

    @Override
    public void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException {
    }

    @Override
    public Component[] getButtons() {
        return null;
    }

    @Override
    public void release() throws VideoPanelException {
        // The null check lets release run before any play, or twice in a row, without error.
        if (panel != null) {
            panel.stop();
            remove(panel);
            panel = null;
        }
    }
}
