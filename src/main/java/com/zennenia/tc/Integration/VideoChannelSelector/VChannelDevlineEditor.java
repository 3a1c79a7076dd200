/*
 * Builds the panel for a Devline video channel of a CCTV server. It holds a combo backed by the
 * server's Devline channels manager, the inherited delta-time field, and a main/additional archive
 * channel selector that starts hidden. toChannel writes the chosen channel's Param1 and Param2,
 * the archive choice as index text in Param3, and the delta time in Param4; fillFromChannel
 * reverses that mapping. Changes in either combo are forwarded to the editor's notifier listeners.
 * showArchiveChannelSelector and hideArchiveChannelSelector toggle the selector's label and combo
 * together.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.Devline.DevlineVideoChannelsManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.ItemEvent;

import javax.swing.JLabel;

public class VChannelDevlineEditor extends VChannelEditor {
    private VideoChannelCombo videoChannelCombo;
    private JLabel archiveChannelLabel;
    private FilterableComboBox archiveChannelCombo;
    /**
     * Sets only the initial visibility of the archive label and combo; the show and hide methods
     * change visibility directly and leave this field as it is.
     */
    private boolean showArchiveChannelSelector =false;

    public VChannelDevlineEditor(CCTVServer server, boolean showLpr) {
        super(server);

        final int leftIndent = 5;
        int y = 5;

        JLabel videoChannelComboLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
        videoChannelComboLabel.setBounds(leftIndent, y, 60, 20);
        add(videoChannelComboLabel);

        videoChannelCombo = new VideoChannelCombo();
        videoChannelCombo.setVideoChannelsManager(DevlineVideoChannelsManager.get(server));
        DevlineVideoChannelsManager.get(server).requestUpdate();
        videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
        videoChannelCombo.setBounds(75, y, 140, 20);
        add(videoChannelCombo);

        y += 25;
        JLabel deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
        deltaTimeFieldLabel.setBounds(leftIndent, y, 70, 20);
        add(deltaTimeFieldLabel);
        deltaTimeField.setBounds(75, y, 60, 20);
        add(deltaTimeField);

        y += 25;
        archiveChannelLabel = new JLabel(Common.getStr("VChannelEditor.Devline.ArchiveChannel"));
        archiveChannelLabel.setBounds(leftIndent, y, 70, 20);
        archiveChannelLabel.setVisible(showArchiveChannelSelector);
        add(archiveChannelLabel);

        archiveChannelCombo = new FilterableComboBox();
        // Item order defines the Param3 encoding: index 0 is the main archive and index 1 the
        // additional one.
        archiveChannelCombo.addItem(Common.getStr("VChannelEditor.Devline.ArchiveChannel.Main"));
        archiveChannelCombo.addItem(Common.getStr("VChannelEditor.Devline.ArchiveChannel.Additional"));
        archiveChannelCombo.addItemListener(e -> {
            // A selection change fires DESELECTED for the old item and SELECTED for the new one;
            // skipping the first sends one notification per change.
            if (e.getStateChange() == ItemEvent.DESELECTED) return;
            notifyNotifierListeners();
        });
        archiveChannelCombo.setBounds(75, y, 140, 20);
        archiveChannelCombo.setVisible(showArchiveChannelSelector);
        add(archiveChannelCombo);

        y += 25;

        // The height covers all three rows even while the archive row is hidden.
        setSize(215, y);
    }

    @Override
    public boolean toChannel(VideoChannel channel) {
        if (videoChannelCombo.getSelection() == null) return false;
        channel.setParam1(videoChannelCombo.getSelection().getParam1());
        channel.setParam2(videoChannelCombo.getSelection().getParam2());
        // The archive index is written whether or not the selector is visible.
        channel.setParam3(Integer.toString(archiveChannelCombo.getSelectedIndex()));
        channel.setParam4(deltaTimeField.getValue().toString());
        return true;
    }

    @Override
    public boolean fillFromChannel(VideoChannel channel) {
        videoChannelCombo.setSelection(channel);
        int archiveChannelIndex = 0;
        try {
            // A null or non-numeric Param3 throws NumberFormatException here and leaves the index
            // at 0.
            archiveChannelIndex = Integer.parseInt(channel.getParam3());
        } catch (NumberFormatException e){
        }
        // Only 1 is kept; any other number, such as 2 or -1, selects main (0), so an out-of-range
        // value never reaches setSelectedIndex.
        archiveChannelCombo.setSelectedIndex(archiveChannelIndex == 1 ? archiveChannelIndex : 0);
        int deltaTime = 5;
        try {
            // Delta time follows the same fallback rule: an unparsable Param4 keeps 5, while "12"
            // gives 12.
            deltaTime = Integer.valueOf(channel.getParam4());
        } catch (NumberFormatException e) {
        }
        deltaTimeField.setValue(deltaTime);
        return true;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        videoChannelCombo.setSize(width - 80, 20);
        // Both combos start at x 75 and keep the same 80-pixel margin, so they stay equally wide,
        // 135 pixels at width 215.
        archiveChannelCombo.setSize(width - 80, 20);
    }

    public void showArchiveChannelSelector() {
        // Label and combo are toggled together so the row is never half shown.
        archiveChannelLabel.setVisible(true);
        archiveChannelCombo.setVisible(true);
    }

    public void hideArchiveChannelSelector() {
        archiveChannelLabel.setVisible(false);
        archiveChannelCombo.setVisible(false);
    }
}
