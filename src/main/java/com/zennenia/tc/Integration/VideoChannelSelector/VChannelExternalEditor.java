/*
 * Editor for channels on an EXTERNAL server. The channel is chosen from a combo backed by the
 * ExternalChannelsManager returned for that server, with the inherited delta time spinner and an
 * optional LPR checkbox below it. Each control forwards its changes to notifyNotifierListeners.
 * toChannel copies param1 and param2 from the selected channel, writes the spinner value to param4
 * and writes the checkbox to lpr; fillFromChannel reverses this.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.External.ExternalChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class VChannelExternalEditor extends VChannelEditor {
    private JLabel videoChannelComboLabel;
    private VideoChannelCombo videoChannelCombo;
    private JCheckBox cameraLprCheckBox;

    //deltaTimeField - в базовом классе

    public VChannelExternalEditor(CCTVServer server,boolean showLpr) {
        super(server);

        int y = 5;
        videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5, y, 60, 20);
        add(videoChannelComboLabel);
        videoChannelCombo = new VideoChannelCombo();
        // The manager is attached to the combo and then asked to update.
        videoChannelCombo.setVideoChannelsManager(ExternalChannelsManager.get(server));
        ExternalChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(() -> {
            notifyNotifierListeners();
        });
        videoChannelCombo.setBounds(75, y, 140, 20);
        add(videoChannelCombo);



        y += 25;
        JLabel deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(5, y, 70, 20);
        add(deltaTimeFieldLabel);
        deltaTimeField.setBounds(75, y, 60, 20);
        add(deltaTimeField);
        y += 25;
        cameraLprCheckBox = new JCheckBox(Common.getStr("VChannelEditor.Lpr"));
        cameraLprCheckBox.addActionListener(e -> {
            notifyNotifierListeners();
        });
        cameraLprCheckBox.setBounds(5, y, 400, 20);
        // The checkbox exists even when not added, so the lpr flag read in fillFromChannel is
        // written back unchanged by toChannel.
        if(showLpr) add(cameraLprCheckBox);

        y += 25;
        // y is 80, so the panel is 215 by 80. This runs the override below, which needs
        // videoChannelCombo to be built already.
        this.setSize(215, y);

    }



    @Override
    public boolean toChannel(VideoChannel channel) {
        // No selection means false, and the channel keeps its old values.
        if(videoChannelCombo.getSelection()==null)
        {
            return false;
        }
        else {
            channel.setParam1(videoChannelCombo.getSelection().getParam1());
            channel.setParam2(videoChannelCombo.getSelection().getParam2());
            // The delta time is stored as the spinner value's string. param3 is never written by
            // this editor.
            channel.setParam4(deltaTimeField.getValue().toString());
            channel.setLpr(cameraLprCheckBox.isSelected());
            return true;
        }
    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        //Заполняем форму из канала
        videoChannelCombo.setSelection(channel);
        int deltaTime=5;
        try
        {
            // null or non-numeric param4 throws NumberFormatException here, which keeps the
            // default of 5.
            deltaTime=Integer.valueOf(channel.getParam4());
        }
        catch (NumberFormatException ex)
        {

        }
        deltaTimeField.setValue(deltaTime);
        cameraLprCheckBox.setSelected(channel.getLpr());
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Width minus 80 leaves a 5-pixel right margin after the combo's x of 75. At 215 the combo
        // is 135 wide.
        videoChannelCombo.setSize(width-80,20);
    }
}
