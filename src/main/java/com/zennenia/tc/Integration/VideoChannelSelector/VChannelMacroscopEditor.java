/*
 * Edits a video channel on a Macroscop server. A combo filled by the server's
 * MacroscopVideoChannelsManager picks the camera, a field holds the time shift and a checkbox
 * holds the LPR flag. fillFromChannel copies a stored VideoChannel into these controls, and
 * toChannel writes them back but refuses when no camera is chosen. Combo and checkbox changes are
 * passed on through notifyNotifierListeners, so the editor's own listeners hear about them.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Macroscop.MacroscopVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class VChannelMacroscopEditor extends VChannelEditor {

    private VideoChannelCombo videoChannelCombo;
    private JCheckBox cameraLprCheckBox;

    /**
     * Rows sit at absolute positions 25 px apart from y=5: the camera at 5, the time shift at 30
     * and LPR at 55. The final y of 80 becomes the panel height even when showLpr keeps the
     * checkbox off the panel.
     */
    public VChannelMacroscopEditor(CCTVServer server, boolean showLpr) {
        super(server);
        int y = 5;
        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5,y,60,20);
        this.add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager( MacroscopVideoChannelsManager.get(server));
        MacroscopVideoChannelsManager.get(server).requestUpdate();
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

        cameraLprCheckBox = new JCheckBox(Common.getStr("VChannelEditor.Lpr"));
        cameraLprCheckBox.addActionListener(e -> notifyNotifierListeners());
        cameraLprCheckBox.setBounds(5,y,400,20);
        // A checkbox left off the panel is still set by fillFromChannel and read by toChannel, so
        // a loaded LPR flag goes back unchanged.
        if (showLpr)
            this.add(cameraLprCheckBox);
        y+=25;

        // This must run after videoChannelCombo is assigned, because the overridden setSize
        // resizes the combo.
        setSize(215,y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel videoChannel) {
        videoChannelCombo.setSelection(videoChannel);
        int deltaTime;
        try {
            // A null or non-numeric param4 throws NumberFormatException and falls back to 5, while
            // "12" gives 12.
            deltaTime = Integer.valueOf(videoChannel.getParam4());
        } catch (NumberFormatException e) {
            deltaTime = 5; //default value;
        }

        deltaTimeField.setValue(deltaTime);
        cameraLprCheckBox.setSelected(videoChannel.getLpr());
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel videoChannel) {
        // With no camera selected nothing is written, so the caller's channel stays as it was.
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
        // The combo starts at x=75 and takes the rest of the width less a 5 px margin: at width
        // 215 it gets 135 px and ends at 210.
        videoChannelCombo.setSize(width+-80,20);
    }
}
