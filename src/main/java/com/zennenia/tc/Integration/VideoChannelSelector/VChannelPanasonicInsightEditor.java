/*
 * Edits a video channel on a Panasonic Insight server, using a combo filled by
 * PanasonicInsightVideoChannelsManager. The time-shift row is optional. When it is hidden, param4
 * is neither shown nor written, so the stored value stays as it was. toChannel copies param1 and
 * param2 of the selection and refuses when none is chosen. Combo changes are forwarded to this
 * editor's listeners.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.PanasonicInsight.PanasonicInsightVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JLabel;

public class VChannelPanasonicInsightEditor extends VChannelEditor {

    private VideoChannelCombo videoChannelCombo;
    private boolean isShowTimeShift=true;

    /**
     * showTimeShift decides whether the time-shift row exists. Without it the label widens to 85
     * px, the combo moves to x=105 and the panel height is 30 instead of 55.
     */
    public VChannelPanasonicInsightEditor(CCTVServer server, boolean showLpr, boolean showTimeShift) {
        super(server);
        isShowTimeShift = showTimeShift;
        int y = 5;
        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5,y,isShowTimeShift?60:85,20);
        this.add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager(PanasonicInsightVideoChannelsManager.get(server));
        PanasonicInsightVideoChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        // The 10x10 size is provisional: the setSize call at the end of the constructor replaces
        // it, which is why that call must come after the combo is created.
        videoChannelCombo.setBounds(isShowTimeShift?75:105,y,10,10);
        this.add(videoChannelCombo);
        y+=25;

        if (isShowTimeShift) {
            JLabel deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
            deltaTimeFieldLabel.setBounds(5, y, 70, 20);
            this.add(deltaTimeFieldLabel);
            deltaTimeField.setBounds(75, y, 60, 20);
            this.add(deltaTimeField);
            y += 25;
        }

        setSize(215,y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel videoChannel) {
        videoChannelCombo.setSelection(videoChannel);
        int deltaTime;
        try {
            deltaTime = Integer.valueOf(videoChannel.getParam4());
        } catch (NumberFormatException e) {
            deltaTime = 5; //default value;
        }
        // When the row is hidden, param4 is parsed but not shown, and toChannel later leaves the
        // channel's param4 untouched.
        if (isShowTimeShift) {
            deltaTimeField.setValue(deltaTime);
        }
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel videoChannel) {
        // Nothing is written when there is no selection.
        if (videoChannelCombo.getSelection()==null)
            return false;
        videoChannel.setParam1(videoChannelCombo.getSelection().getParam1());
        videoChannel.setParam2(videoChannelCombo.getSelection().getParam2());
        if (isShowTimeShift) {
            videoChannel.setParam4(deltaTimeField.getValue().toString());
        }
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The combo width is the panel width less its x offset: 135 px at 215 with the time shift
        // and 110 px without it.
        videoChannelCombo.setSize(width+(isShowTimeShift?-80:-105),20);
    }
}
