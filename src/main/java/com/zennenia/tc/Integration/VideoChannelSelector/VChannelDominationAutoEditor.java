/*
 * Builds the panel for choosing a video channel of a CCTV server from a combo fed by that server's
 * DominationAutoChannelsManager, with combo changes forwarded to the editor's notifier listeners.
 * fillFromChannel only restores the selection. toChannel copies Param1 and Param2 and marks the
 * channel as LPR.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;
import com.zennenia.tc.Integration.Vipaks.DominationAutoChannelsManager;

import java.util.Objects;

import javax.swing.JLabel;

public class VChannelDominationAutoEditor extends VChannelEditor {
    private final JLabel videoChannelComboLabel;
    private final VideoChannelCombo videoChannelCombo;

    public VChannelDominationAutoEditor(CCTVServer server, boolean showLpr) {
        super(server);

        final int leftIndent = 5;
        int y = 5;

        videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(leftIndent, y, 60, 20);
        add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager(DominationAutoChannelsManager.get(server));
        // If get returns null, requireNonNull throws NullPointerException here and construction
        // stops before any refresh is requested.
        Objects.requireNonNull(DominationAutoChannelsManager.get(server)).requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        videoChannelCombo.setBounds(75, y, 140, 20);
        add(videoChannelCombo);

        y += 25;
        setSize(215, y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        // The incoming channel's LPR flag is not read, since this panel has no LPR control.
        videoChannelCombo.setSelection(channel);
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel channel) {
        // With no selection, false is returned and neither the params nor the LPR flag change.
        if (videoChannelCombo.getSelection() == null) return false;
        channel.setParam1(videoChannelCombo.getSelection().getParam1());
        channel.setParam2(videoChannelCombo.getSelection().getParam2());
        // The LPR flag is set to true on every successful write, whatever the channel held before.
        channel.setLpr(true);
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Uses the same 80-pixel label margin as the layout; a width of 215 gives a 135-wide
        // combo.
        videoChannelCombo.setSize(width - 80, 20);
    }
}
