/*
 * Shows live Intellect video with one of two players, chosen by the OldIntellectPlayer
 * configuration flag: an IntellectPlayer when the flag is false, an IidkVideoPanel when true. Only
 * play starts video, and it ignores its live and time arguments; playLive and playArchive are
 * empty. play does nothing unless the selected main-window tab is a MonitoringTabV3. Each call
 * stops and removes the previous player of the active kind before adding a fresh one.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.Intellect.IidkVideoPanel;
import com.zennenia.tc.Integration.Intellect.IntellectPlayer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class IntellectImpl extends VideoPanelImpl {

    private static final double ar = 4.0 / 3.0;
    private IntellectPlayer player = null;
    private IidkVideoPanel panel = null;

    public IntellectImpl() {
        this.setLayout(new BorderLayout());
    }

    @Override
    public double getVideoAr() {
        // Both branches return 4:3, so the flag does not change the reported ratio.
        if (!Configuration.get().getValueBoolean("OldIntellectPlayer")) {
            return ar;
        }
        return ar;
    }

    @Override
    public void play(boolean live, VideoChannel channel, Calendar time) throws VideoPanelException {
        if (!(MainWindow.get().getSelectedTab() instanceof MonitoringTabV3)) {
            return;
        }
        // The flag is read on every call, so the player type follows the configuration as it
        // stands at that moment.
        if (!Configuration.get().getValueBoolean("OldIntellectPlayer")) {
            if (player != null) {
                player.stop();
                remove(player);
                player = null;
            }
            player = new IntellectPlayer();
            player.setIntellectChannel(channel);
            add(player);
            player.playLive();
        } else {
            if (panel != null) {
                panel.stop();
                remove(panel);
                panel = null;
            }
            panel = new IidkVideoPanel(channel, null);
            add(panel);
            panel.play();
        }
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
        // The flag is read again here and decides which field is stopped and cleared; the other
        // field is not touched.
        if (!Configuration.get().getValueBoolean("OldIntellectPlayer")) {
            if (player != null) {
                player.stop();
                remove(player);
                player = null;
            }
        } else {
            if (panel != null) {
                panel.stop();
                remove(panel);
                panel = null;
            }
        }
    }

    @Override
    public boolean needToBeStoppedWhenLeavingTab() {
        return true;
    }

}
