/*
 * Builds the panel for choosing an Automarshal video channel of a CCTV server: a combo fed by that
 * server's channels manager and, when showLpr is set, an LPR check box. fillFromChannel copies a
 * VideoChannel's selection and LPR flag into the controls. toChannel writes the selected channel's
 * Param1 and Param2 plus the LPR flag back. Changes in either control are forwarded to the
 * editor's notifier listeners.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.PanasonicInsight.AutomarshalVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class VChannelAutomarshalEditor extends VChannelEditor {
    private VideoChannelCombo videoChannelCombo;
    private JCheckBox cameraLprCheckBox;

    public VChannelAutomarshalEditor(CCTVServer server, boolean showLpr) {
        super(server);

        final int leftIndent = 5;
        int y = 5;

        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(leftIndent, y, 60, 20);
        add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager(AutomarshalVideoChannelsManager.get(server));
        AutomarshalVideoChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        videoChannelCombo.setBounds(75, y, 140, 20);
        add(videoChannelCombo);

        y += 25;
        cameraLprCheckBox = new JCheckBox(Common.getStr("VChannelEditor.Lpr"));
        cameraLprCheckBox.addActionListener(e->notifyNotifierListeners());
        cameraLprCheckBox.setBounds(leftIndent, y, 400, 20);
        // The check box is created even when it is not added, so fillFromChannel and toChannel
        // still read and write it, and a channel's LPR flag passes through unchanged while the box
        // is hidden.
        if (showLpr) add(cameraLprCheckBox);

        setSize(215, y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        videoChannelCombo.setSelection(channel);
        cameraLprCheckBox.setSelected(channel.getLpr());
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel channel) {
        // With no selection nothing is written, not even the LPR flag, and false is returned.
        if (videoChannelCombo.getSelection() == null) return false;
        channel.setParam1(videoChannelCombo.getSelection().getParam1());
        channel.setParam2(videoChannelCombo.getSelection().getParam2());
        channel.setLpr(cameraLprCheckBox.isSelected());
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Keeps 80 pixels for the label column; at the constructor's width of 215 the combo
        // becomes 135 wide.
        videoChannelCombo.setSize(width - 80, 20);
    }
}
