/*
 * Edits a video channel on an Ntech server, using a combo filled by NtechVideoChannelsManager.
 * Only the camera row appears on screen. The time-shift field and LPR checkbox are still filled
 * from the stored channel and written back, so param4 and the LPR flag pass through unchanged
 * unless set elsewhere. toChannel refuses when no camera is selected, and combo and checkbox
 * changes are forwarded to this editor's listeners.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Ntech.NtechVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class VChannelNtechEditor extends VChannelEditor {

    private VideoChannelCombo videoChannelCombo ;
    private  JCheckBox cameraLprCheckBox;

    public VChannelNtechEditor(CCTVServer server, boolean showLpr) {
        super(server);
        // Only the first row is added, so y is 30 when setSize runs and that becomes the panel
        // height.
        int y = 5;
        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5,y,60,20);
        this.add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager( NtechVideoChannelsManager.get(server));
        NtechVideoChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        videoChannelCombo.setBounds(75,y,140,20);
        this.add(videoChannelCombo);
        y+=25;

        // The delta time field and the LPR checkbox are configured but not shown on the panel
        JLabel deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(5, y, 70, 20);
        deltaTimeField.setBounds(75, y, 60, 20);

        cameraLprCheckBox = new JCheckBox(Common.getStr("VChannelEditor.Lpr"));
        cameraLprCheckBox.addActionListener(e -> notifyNotifierListeners());
        cameraLprCheckBox.setBounds(5,y,400,20);

        // This comes after the combo exists because the setSize override resizes it.
        setSize(215,y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel videoChannel) {
        videoChannelCombo.setSelection(videoChannel);
        int deltaTime;
        try {
            // A null or non-numeric param4 falls back to 5, and "10" gives 10.
            deltaTime = Integer.valueOf(videoChannel.getParam4());
        } catch (NumberFormatException e) {
            deltaTime = 5; //default value;
        }

        deltaTimeField.setValue(deltaTime);
        // The off-panel field and checkbox still take the stored values, so toChannel writes them
        // back as they were loaded.
        cameraLprCheckBox.setSelected(videoChannel.getLpr());
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel videoChannel) {
        // When nothing is selected the method returns before any setter runs, leaving the channel
        // untouched.
        if (videoChannelCombo.getSelection()==null)
            return false;
        videoChannel.setParam1(videoChannelCombo.getSelection().getParam1());
        videoChannel.setParam2(videoChannelCombo.getSelection().getParam2());
        videoChannel.setParam4(deltaTimeField.getValue().toString());
        videoChannel.setLpr(cameraLprCheckBox.isSelected());
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The combo width is the panel width less 80, which is 135 px at 215.
        videoChannelCombo.setSize(width+-80,20);
    }
}
