/*
 * Edits a video channel on a Revisor server, using a combo and a time-shift field. A
 * RevisorVideoChannelsManager built for this editor fills the combo. fillFromChannel shows the
 * stored channel and its param4, with 5 as the fallback. toChannel copies param1, param2 and the
 * time shift, and refuses when nothing is selected.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Revisor.RevisorVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JLabel;

public class VChannelRevisorEditor extends VChannelEditor {
    private VideoChannelCombo videoChannelCombo;

    VChannelRevisorEditor(CCTVServer server, boolean showLpr)  {
        super(server);

        // A fresh manager is constructed for this editor and used both to fill the combo and to
        // request the channel list.
        RevisorVideoChannelsManager manager = new RevisorVideoChannelsManager(server);
        int y = 5;
        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5,y,60,20);
        add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager( manager);
        manager.requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        videoChannelCombo.setBounds(75,y,140,20);
        add(videoChannelCombo);
        // Two rows at y=5 and y=30 leave y at 55, which becomes the panel height.
        y+=25;

        JLabel deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(5, y, 70, 20);
        this.add(deltaTimeFieldLabel);
        deltaTimeField.setBounds(75, y, 60, 20);
        this.add(deltaTimeField);
        y+=25;

        // With no setSize override here, the combo keeps the 140 px width set above whatever width
        // the panel gets.
        setSize(215,y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel videoChannel) {
        int deltaTime;
        try {
            // A null or non-numeric param4 falls back to 5, and "3" gives 3.
            deltaTime = Integer.valueOf(videoChannel.getParam4());
        } catch (NumberFormatException e) {
            deltaTime = 5; //default value;
        }
        videoChannelCombo.setSelection(videoChannel);
        deltaTimeField.setValue(deltaTime);
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel videoChannel) {
        // Returning false before any setter runs leaves the channel unchanged.
        if (videoChannelCombo.getSelection()==null)
            return false;
        videoChannel.setParam1(videoChannelCombo.getSelection().getParam1());
        videoChannel.setParam2(videoChannelCombo.getSelection().getParam2());
        videoChannel.setParam4(deltaTimeField.getValue().toString());
        return true;
    }
}
