/*
 * Shows live Macroscop video in a BorderLayout panel. playLive and playArchive delegate to play,
 * which returns at once for archive requests. Each live play stops and removes the previous
 * MacroscopPlayer, then adds, configures and starts a new one in the CENTER slot. release only
 * stops the current player and leaves it in the panel.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.Macroscop.MacroscopPlayer;
import com.zennenia.tc.Integration.VideoChannel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class MacroscopImpl extends VideoPanelImpl {

    private static final double ar = 4.0 / 3.0;
    private MacroscopPlayer macroscopPlayer = null;

    public MacroscopImpl() {
        this.setLayout(new BorderLayout());
    }

    @Override
    public double getVideoAr() {
        return ar;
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
        if (macroscopPlayer != null)
            macroscopPlayer.stop();
    }

    @Override
    public void play(boolean isLive, VideoChannel channel, Calendar time) throws VideoPanelException {
        if (!isLive)
        	return;
      	if (macroscopPlayer != null) {
      		macroscopPlayer.stop();
      		this.remove(macroscopPlayer);
      	}
        macroscopPlayer = new MacroscopPlayer();
        this.add(macroscopPlayer, BorderLayout.CENTER);
        // The channel is set after the player joins the panel and before playLive starts it.
        macroscopPlayer.setMacroscopChannel(channel);
        macroscopPlayer.playLive();
    }
}
