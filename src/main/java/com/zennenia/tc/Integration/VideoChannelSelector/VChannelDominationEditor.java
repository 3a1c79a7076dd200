/*
 * Builds the panel for choosing a video channel of a CCTV server from DominationChannelsManager
 * and editing the inherited delta-time field. The combo's manager is refreshed once, and its
 * changes reach the editor's notifier listeners. fillFromChannel restores the selection and reads
 * Param4 as the delta time. toChannel copies Param1 through Param3 from the selected channel and
 * writes the delta time to Param4.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;
import com.zennenia.tc.Integration.Vipaks.DominationChannelsManager;

import javax.swing.JLabel;

public class VChannelDominationEditor extends VChannelEditor {
    private JLabel videoChannelComboLabel;
    private VideoChannelCombo videoChannelCombo;
    private JLabel deltaTimeFieldLabel;

    public VChannelDominationEditor(CCTVServer server, boolean showLpr) {
        super(server);

        final int leftIndent = 5;
        int y = 5;

        videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(leftIndent, y, 60, 20);
        add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager(DominationChannelsManager.get(server));
        DominationChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        videoChannelCombo.setBounds(75, y, 140, 20);
        add(videoChannelCombo);

        y += 25;
        deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(leftIndent, y, 70, 20);
        add(deltaTimeFieldLabel);
        deltaTimeField.setBounds(75, y, 60, 20);
        add(deltaTimeField);

        y += 25;
        setSize(215, y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        videoChannelCombo.setSelection(channel);
        // A Param4 that is null or not a whole number keeps the default of 5; "30" gives 30.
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
        // With no selection, false is returned and none of the four params change.
        if (videoChannelCombo.getSelection() == null) return false;
        channel.setParam1(videoChannelCombo.getSelection().getParam1());
        channel.setParam2(videoChannelCombo.getSelection().getParam2());
        // Param3 is also taken from the selection here, so all four params are replaced: three
        // from the chosen channel and Param4 from the delta-time field.
        channel.setParam3(videoChannelCombo.getSelection().getParam3());
        channel.setParam4(deltaTimeField.getValue().toString());
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Keeps the 80-pixel label column, so the combo is 135 wide at the constructor's width of
        // 215.
        videoChannelCombo.setSize(width - 80, 20);
    }
}
