/*
 * Builds a panel for picking a Beward video channel of a CCTV server and copies the chosen
 * channel's Param1 and Param2 into a VideoChannel. Instead of fetching a manager by server, it
 * constructs its own BewardVideoChannelsManager and requests one refresh. Combo changes are
 * forwarded to the editor's notifier listeners.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Beward.BewardVideoChannelsManager;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JLabel;

public class VChannelBewardEditor extends VChannelEditor {

    private final VideoChannelCombo videoChannelCombo;

    protected VChannelBewardEditor (CCTVServer server){
        super(server);

        // Each editor constructs and refreshes a manager of its own rather than obtaining one for
        // the server.
        BewardVideoChannelsManager manager = new BewardVideoChannelsManager (server);

        final int leftIndent = 5;
        int y = 5;

        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(leftIndent, y, 60, 20);
        add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager(manager);
        manager.requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        videoChannelCombo.setBounds(75, y, 140, 20);
        add(videoChannelCombo);

        y += 25;
        // There is no setSize override here, so the combo keeps its 140-pixel width whatever size
        // the panel gets.
        setSize(215, y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        videoChannelCombo.setSelection(channel);
        return false;
    }

    @Override
    public boolean toChannel(VideoChannel channel) {
        VideoChannel currentChannel = videoChannelCombo.getSelection();
        // A null target and a missing selection both return false without writing anything.
        if (channel == null || currentChannel == null) return false;
        channel.setParam1(currentChannel.getParam1());
        channel.setParam2(currentChannel.getParam2());
        return true;
    }
}
