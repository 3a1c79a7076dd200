/*
 * Plays live Milestone video in a MilestonePlayer placed at the centre of the panel. play()
 * returns early when MilestoneVideoChannelsManager.checkParams() fails or when the request is not
 * live, so archive requests have no effect. Otherwise it stops and removes any previous player and
 * adds a new one. The channel is then set and live playback started on a separate thread, so
 * play() returns before the stream is running. When the DebugMilestone setting is true, each call
 * is logged.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.Milestone.MilestonePlayer;
import com.zennenia.tc.Integration.Milestone.MilestoneVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class MilestoneImpl extends VideoPanelImpl {

    private static final double m_dAr = 4.0 / 3.0;

    private MilestonePlayer m_xMilestonePlayer;
    private VideoChannel m_xChannel;

    public MilestoneImpl() {
        setLayout(new BorderLayout());
    }

    @Override
    public double getVideoAr() {
        return m_dAr;
    }

    @Override
    public void play(boolean bLiveVideo, VideoChannel channel, Calendar time) throws VideoPanelException {
        if (!MilestoneVideoChannelsManager.checkParams())
            return;
        if (Configuration.get().getValueBoolean("DebugMilestone"))
            Common.log("MilestoneImpl.play()");
        if (!bLiveVideo)
            return;
        if (m_xMilestonePlayer != null) {
            m_xMilestonePlayer.stop();
            remove(m_xMilestonePlayer);
        }
        m_xMilestonePlayer = new MilestonePlayer();
        add(m_xMilestonePlayer, BorderLayout.CENTER);
        // The start thread reads m_xChannel when it runs, not when it is created, so a later
        // play() call can change the channel it uses.
        m_xChannel = channel;
        Thread xMilestoneThread = new Thread(new Runnable() {

            public void run() {
                m_xMilestonePlayer.setMilestoneChannel(m_xChannel);
                m_xMilestonePlayer.playLive();
            }
        });
        xMilestoneThread.start();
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

    @Override
    public void release() throws VideoPanelException {
        // Does nothing if release() comes before a successful live play(); it may
        // also run while the start thread is still busy.
        if (m_xMilestonePlayer != null)
            m_xMilestonePlayer.stop();
    }
}
