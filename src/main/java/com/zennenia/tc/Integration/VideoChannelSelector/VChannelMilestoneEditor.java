/*
 * Edits a video channel on a Milestone server, using a combo filled by
 * MilestoneVideoChannelsManager and a time-shift field. fillFromChannel loads the stored channel
 * and its param4 into the controls. toChannel copies param1, param2 and param3 of the selected
 * channel plus the time shift back, and refuses when nothing is selected. Combo changes are
 * forwarded to this editor's listeners.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Milestone.MilestoneVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JLabel;

public class VChannelMilestoneEditor extends VChannelEditor {

    private VideoChannelCombo videoChannelCombo;

    public VChannelMilestoneEditor(CCTVServer server, boolean showLpr) {
        super(server);
        // There are two rows, at y=5 and y=30, and the final y of 55 is used as the panel height.
        int y = 5;
        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5,y,60,20);
        this.add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager(MilestoneVideoChannelsManager.get(server));
        MilestoneVideoChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        videoChannelCombo.setBounds(75,y,140,20);
        this.add(videoChannelCombo);
        y+=25;

        JLabel deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(5, y, 70, 20);
        this.add(deltaTimeFieldLabel);
        deltaTimeField.setBounds(75, y, 60, 20);
        this.add(deltaTimeField);
        y+=25;

        // This call has to come after the combo is created, since the setSize override below
        // resizes it.
        setSize(215,y);
    }

    @Override
    public boolean toChannel(VideoChannel videoChannel) {
        if (videoChannelCombo.getSelection()==null)
            return false;
        videoChannel.setParam1(videoChannelCombo.getSelection().getParam1());
        videoChannel.setParam2(videoChannelCombo.getSelection().getParam2());
        videoChannel.setParam4(deltaTimeField.getValue().toString());
        // Besides the two ids, param3 of the chosen channel is copied as well. Skipping it would
        // leave a stale value in the stored channel.
        videoChannel.setParam3(videoChannelCombo.getSelection().getParam3());
        return true;
    }

    @Override
    public boolean fillFromChannel(VideoChannel videoChannel) {
        videoChannelCombo.setSelection(videoChannel);
        int deltaTime;
        try {
            // A null or non-numeric param4 falls back to 5, so "abc" shows 5 and "7" shows 7.
            deltaTime = Integer.valueOf(videoChannel.getParam4());
        } catch (NumberFormatException e) {
            deltaTime = 5; //default value;
        }
        deltaTimeField.setValue(deltaTime);
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The width less 80 fills the row right of x=75: 135 px at the usual 215.
        videoChannelCombo.setSize(width+-80,20);
    }
}
