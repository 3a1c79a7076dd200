/*
 * Builds a Swing panel for picking an ASF950 video channel of a CCTV server, using a combo fed by
 * the manager that ASF950VideoChannelsManager.get returns for that server. fillFromChannel loads a
 * VideoChannel into the combo. toChannel copies the selected channel's Param1 and Param2 back out.
 * Combo changes are forwarded to the editor's own notifier listeners.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.ASF950.ASF950VideoChannelsManager;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JLabel;

public class VChannelASF950Editor extends VChannelEditor{
    private VideoChannelCombo videoChannelCombo;

    public VChannelASF950Editor(CCTVServer server, boolean showLpr) {
        super(server);

        final int leftIndent = 5;
        int y = 5;

        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(leftIndent, y, 85, 20);
        add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager(ASF950VideoChannelsManager.get(server));
        ASF950VideoChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        // Only the position matters here, because the constructor's setSize call below reshapes
        // the combo to width - 105 by 20, which is 110 pixels wide at 215.
        videoChannelCombo.setBounds(105, y, 10, 10);
        add(videoChannelCombo);

        y += 25;
        setSize(215, y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        videoChannelCombo.setSelection(channel);
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel channel) {
        // With no selection, nothing is written and false is returned; otherwise only Param1 and
        // Param2 of the target are replaced.
        if (videoChannelCombo.getSelection() == null) return false;
        channel.setParam1(videoChannelCombo.getSelection().getParam1());
        channel.setParam2(videoChannelCombo.getSelection().getParam2());
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        videoChannelCombo.setSize(width - 105, 20);
    }
}
