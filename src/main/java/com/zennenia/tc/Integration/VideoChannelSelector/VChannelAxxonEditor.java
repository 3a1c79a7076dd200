/*
 * Builds the panel that picks an Axxon video channel for a CCTV server and edits a delta time held
 * in the inherited deltaTimeField. The combo is backed by the server's Axxon channels manager,
 * which is asked to refresh once, and its changes reach the editor's notifier listeners.
 * fillFromChannel loads the selection and reads Param4 as the delta time. toChannel stores Param1,
 * Param2 and the delta time as Param4.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Axxon.AxxonVideoChannelsManager;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JLabel;

public class VChannelAxxonEditor extends VChannelEditor {
    private VideoChannelCombo videoChannelCombo;

    public VChannelAxxonEditor(CCTVServer server, boolean showLpr) {
        super(server);

        final int leftIndent = 5;
        int y = 5;

        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(leftIndent, y, 60, 20);
        add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager(AxxonVideoChannelsManager.get(server));
        AxxonVideoChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        videoChannelCombo.setBounds(75, y, 140, 20);
        add(videoChannelCombo);

        y += 25;
        JLabel deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(leftIndent, y, 70, 20);
        add(deltaTimeFieldLabel);
        // deltaTimeField comes from VChannelEditor; this editor only positions it beside its
        // label.
        deltaTimeField.setBounds(75, y, 60, 20);
        add(deltaTimeField);

        y += 25;
        // The second step leaves an empty 25-pixel row below the delta time, so the panel ends up
        // 80 high.
        y += 25;
        setSize(215, y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        videoChannelCombo.setSelection(channel);
        // A Param4 that is null or not a whole number, such as "abc", keeps the default of 5; "12"
        // gives 12.
        int deltaTime = 5;
        try {
            deltaTime = Integer.valueOf(channel.getParam4());
        } catch (NumberFormatException e) {
        }
        deltaTimeField.setValue(deltaTime);
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel channel) {
        if (videoChannelCombo.getSelection() == null) return false;
        channel.setParam1(videoChannelCombo.getSelection().getParam1());
        channel.setParam2(videoChannelCombo.getSelection().getParam2());
        // The delta time is stored as its text form, the same form fillFromChannel parses back.
        channel.setParam4(deltaTimeField.getValue().toString());
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        videoChannelCombo.setSize(width - 80, 20);
    }
}
