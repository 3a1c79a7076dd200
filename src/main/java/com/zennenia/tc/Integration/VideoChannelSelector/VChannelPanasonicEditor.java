/*
 * Edits a Panasonic channel chosen by position in a plain numbered list rather than from a channel
 * manager. The list holds the numbers 1 to N, where N comes from the server's param2. The selected
 * item's zero-based index is stored in and read from param3, and the time shift is stored in and
 * read from param4. toChannel never refuses, and combo actions are forwarded to this editor's
 * listeners.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.FilterableComboBox;

import javax.swing.JLabel;

public class VChannelPanasonicEditor extends VChannelEditor {

    private JLabel videoChannelComboLabel;
    private FilterableComboBox videoChannelCombo;
    private JLabel deltaTimeLabel;



    public VChannelPanasonicEditor(CCTVServer server, boolean showLpr) {
        super(server);
        int y = 5;
        videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(5,y,60,20);
        this.add(videoChannelComboLabel);

        // A non-numeric param2 is logged and the 16-channel default is kept, while "8" gives items
        // 1 to 8.
        int channelsCount = 16; //default value
        try {
            channelsCount = Integer.parseInt(server.getParam2());
        } catch (NumberFormatException xE) {
            Common.logException(xE);
        }

        videoChannelCombo = new FilterableComboBox();
        // Item i sits at index i-1, so index 3 stands for channel 4.
        for (int i = 1; i<=channelsCount; i++) {
            videoChannelCombo.addItem(i);
        }

        videoChannelCombo.setBounds(75,y,140,20);
        videoChannelCombo.addActionListener( e ->
                notifyNotifierListeners());
        this.add(videoChannelCombo);
        y+=25;

        deltaTimeLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeLabel.setBounds(5, y, 70, 20);
        this.add(deltaTimeLabel);
        deltaTimeField.setBounds(75, y, 60, 20);
        this.add(deltaTimeField);

        setSize(215,y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel videoChannel) {
        // param3 holds an index, not a channel number; a non-numeric value or one past the channel
        // count falls back to 0, as param4 below falls back to 5.
        int channelIndex;
        try {
            channelIndex = Integer.parseInt(videoChannel.getParam3());
        } catch (NumberFormatException e) {
            channelIndex = 0;
        }
        // With 8 items, "3" selects index 3 (channel 4) and "9" falls back to index 0 (channel 1).
        videoChannelCombo.setSelectedIndex(channelIndex < videoChannelCombo.getItemCount() ? channelIndex : 0);
        int deltaTime;
        try {
            // A null or non-numeric param4 falls back to 5.
            deltaTime = Integer.valueOf(videoChannel.getParam4());
        } catch (NumberFormatException e) {
            deltaTime = 5; //default value;
        }

        deltaTimeField.setValue(deltaTime);
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel videoChannel) {
        // This writes the index rather than the item, so channel 4 is stored as "3".
        videoChannel.setParam3(String.valueOf(videoChannelCombo.getSelectedIndex()));
        videoChannel.setParam4(deltaTimeField.getValue().toString());
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The combo width is the panel width less 80, which is 135 px at 215.
        videoChannelCombo.setSize(width+-80,20);
    }
}
