/*
 * Builds the panel for a channel picked from a fixed list of the numbers 1 to 32 rather than from
 * a server-supplied list, along with the inherited delta-time field and an LPR check box that is
 * added only when showLpr is set. The chosen number is stored zero-based in Param3, the delta time
 * in Param4 and the box state in the LPR flag; fillFromChannel reads them back. Each control
 * change is forwarded to the editor's notifier listeners, and the server is only passed on to the
 * base class.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.FilterableComboBox;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class VChannelDominationOldEditor extends VChannelEditor {
    private JLabel videoChannelComboLabel;
    private FilterableComboBox videoChannelCombo;
    private JLabel deltaTimeFieldLabel;
    private JCheckBox cameraLprCheckBox;

    public VChannelDominationOldEditor(CCTVServer server, boolean showLpr) {
        super(server);

        final int leftIndent = 5;
        int y = 5;

        videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(leftIndent, y, 60, 20);
        add(videoChannelComboLabel);

        videoChannelCombo = new FilterableComboBox();
        // The items are the Integers 1 to 32, so number N sits at index N-1, and it is that index,
        // not the number, that Param3 holds.
        for (int i = 1; i <= 32; i++) {
            videoChannelCombo.addItem(i);
        }
        videoChannelCombo.setBounds(75, y, 140, 20);
        // A plain combo has no notifier of its own, so its action events are forwarded instead.
        videoChannelCombo.addActionListener(e->notifyNotifierListeners());
        add(videoChannelCombo);

        y += 25;
        deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(leftIndent, y, 70, 20);
        add(deltaTimeFieldLabel);
        deltaTimeField.setBounds(75, y, 60, 20);
        add(deltaTimeField);

        y += 25;
        cameraLprCheckBox = new JCheckBox(Common.getStr("VChannelEditor.Lpr"));
        cameraLprCheckBox.addActionListener(e->notifyNotifierListeners());
        cameraLprCheckBox.setBounds(leftIndent, y, 400, 20);
        // The box is added only with showLpr but is always read and written, so a hidden box
        // carries the channel's LPR flag through unchanged.
        if (showLpr) add(cameraLprCheckBox);
        y = y + 25;
        setSize(215, y);
    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        // Param3 is an index 0..31; a null, non-numeric or larger value falls back to 0, as delta
        // time falls back to 5.
        int channelIndex = 0;
        try {
            channelIndex = Integer.parseInt(channel.getParam3());
        } catch (NumberFormatException e) {
        }
        // Example: "31" selects index 31, which is the number 32, while "32" is not below the 32
        // items and selects index 0.
        videoChannelCombo.setSelectedIndex(channelIndex < videoChannelCombo.getItemCount() ? channelIndex : 0);
        int deltaTime = 5;
        try {
            deltaTime = Integer.valueOf(channel.getParam4());
        } catch (NumberFormatException e) {
        }
        deltaTimeField.setValue(deltaTime);
        cameraLprCheckBox.setSelected(channel.getLpr());
        return true;
    }

    @Override
    public boolean toChannel(VideoChannel channel) {
        // Choosing 7 stores "6". Param1 and Param2 are left untouched, and there is no failure
        // case, so this editor always returns true.
        channel.setParam3(String.valueOf(videoChannelCombo.getSelectedIndex()));
        channel.setParam4(deltaTimeField.getValue().toString());
        channel.setLpr(cameraLprCheckBox.isSelected());
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        videoChannelCombo.setSize(width - 80, 20);
    }
}
