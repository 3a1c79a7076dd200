/*
 * Edits a video channel on an ONVIF source, with a combo filled by OnvifVideoChannelsManager and a
 * time-shift field. fillFromChannel selects the stored channel and shows its param4, falling back
 * to 5. toChannel copies param1, param2 and param3 of the selected channel plus the time shift,
 * and refuses when nothing is selected. Combo changes are forwarded to this editor's listeners.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Onvif.OnvifVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JLabel;

public class VChannelOnvifEditor extends VChannelEditor {

    private VideoChannelCombo videoChannelCombo;

    protected VChannelOnvifEditor(CCTVServer server, boolean showLpr) {
        super(server);
        int y = 5;
        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5,y,60,20);
        this.add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager(OnvifVideoChannelsManager.get(server));
        OnvifVideoChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        videoChannelCombo.setBounds(75,y,140,20);
        this.add(videoChannelCombo);
        y+=25;

        JLabel deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(5, y, 70, 20);
        this.add(deltaTimeFieldLabel);
        deltaTimeField.setBounds(75, y, 60, 20);
        this.add(deltaTimeField);

        // The setSize override touches videoChannelCombo, so this call must follow its creation.
        setSize(215,y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel videoChannel) {
        videoChannelCombo.setSelection(videoChannel);
        int deltaTime;
        try {
            // A null or non-numeric param4 gives the 5 fallback, so "x" shows 5.
            deltaTime = Integer.valueOf(videoChannel.getParam4());
        } catch (NumberFormatException e) {
            deltaTime = 5; //default value;
        }
        deltaTimeField.setValue(deltaTime);
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel videoChannel) {
        // A missing selection returns false before anything is written.
        if (videoChannelCombo.getSelection()==null)
            return false;
        videoChannel.setParam1(videoChannelCombo.getSelection().getParam1());
        videoChannel.setParam2(videoChannelCombo.getSelection().getParam2());
        // param3 of the chosen channel is carried over too, unlike the editors that copy only two
        // ids.
        videoChannel.setParam3(videoChannelCombo.getSelection().getParam3());
        videoChannel.setParam4(deltaTimeField.getValue().toString());
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // At width 215 the combo gets 135 px from x=75, leaving a 5 px right margin.
        videoChannelCombo.setSize(width+-80,20);
    }
}
