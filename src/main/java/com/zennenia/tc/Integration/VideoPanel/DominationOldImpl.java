package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.Vipaks.DominationClientMng;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.util.Calendar;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The old Domination server shows its video in the Domination video client, not inside this
 * program: archive playback is handed to that client (param3 is the camera index, param4 the delay
 * in seconds), and the panel only says where the video is.
 */
public class DominationOldImpl extends VideoPanelImpl {

    private static final double ar = 4.0 / 3.0;

    public DominationOldImpl() {
        setLayout(new BorderLayout());
        add(new JLabel(Common.getStr("VideoPanel.DominationOld.VideoInClient"), SwingConstants.CENTER), BorderLayout.CENTER);
    }

    @Override
    public double getVideoAr() {
        return ar;
    }

    @Override
    public void play(boolean live, VideoChannel channel, Calendar time) throws VideoPanelException {
        // Only the archive can be started in the client; live video is watched there directly.
        if (live || channel == null || time == null)
            return;
        Window window = SwingUtilities.getWindowAncestor(this);
        // The client prompt gets the enclosing frame as owner, or null when the panel sits in a
        // dialog or in no window.
        JFrame owner = window instanceof JFrame ? (JFrame) window : null;
        // If the client cannot be made available, the request is dropped with no exception.
        if (!DominationClientMng.get().ensureAvailable(owner, channel.getServer()))
            return;
        try {
            // A false result only shows an error; a non-numeric param3 or param4 becomes a
            // VideoPanelException.
            if (!DominationClientMng.get().playArchive(channel.getServer().getIP(), channel.getServer().getPort(),
                    Integer.parseInt(channel.getParam3()), time.getTime(), Integer.parseInt(channel.getParam4())))
                Common.error(owner, Common.getStr("ArchiveTab.Domination.FailedToStartPlayback"));
        } catch (NumberFormatException e) {
            throw new VideoPanelException(e.getMessage());
        }
    }

    @Override
    public void playLive(VideoChannel channel) throws VideoPanelException {
        play(true, channel, null);
    }

    @Override
    public void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException {
        play(false, channel, time);
    }

    @Override
    public Component[] getButtons() {
        return null;
    }

    /**
     * Nothing to release, since no video is held in this panel.
     */
    @Override
    public void release() throws VideoPanelException {
    }
}
