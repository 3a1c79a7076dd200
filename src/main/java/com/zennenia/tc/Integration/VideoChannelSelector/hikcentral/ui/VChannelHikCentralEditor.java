/*
 * Swing editor that binds a video channel record to a HikCentral camera choice, a delta time, a
 * device mode and an LPR flag. The MigLayout "wrap 2" lays out label and control pairs as rows.
 * The camera combo is backed by the shared HikCentral manager, and the constructor asks that
 * manager to fetch cameras. Every control change notifies the editor's listeners. toChannel and
 * fillFromChannel convert in opposite directions over the same param fields.
 */
package com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelCombo;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelEditor;
import com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.model.VideoChannelsManagerHikCentral;
import com.zennenia.tc.hwtab.biometric.DeviceMode;
import com.zennenia.tc.tools.FilterableComboBox;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class VChannelHikCentralEditor extends VChannelEditor {

	private JLabel videoChannelLabel;
	private VideoChannelCombo videoChannelCombo;
	private JLabel channelTypeLabel;
	private FilterableComboBox channelTypeCombo;
	private JCheckBox cameraLprCheckBox;

	public VChannelHikCentralEditor(CCTVServer server, boolean showLpr) {
		super(server);
		setLayout(new MigLayout("wrap 2"));
		videoChannelLabel = new JLabel(Common.getStr("VChannelEditor.VideoChannelLabel"));
		add(videoChannelLabel);
		videoChannelCombo = new VideoChannelCombo();
		videoChannelCombo.setVideoChannelsManager(VideoChannelsManagerHikCentral.getInstance());
		// Only the first editor's call triggers a fetch; later editors reuse the loaded list
		// unless the manager's status has been reset.
		VideoChannelsManagerHikCentral.getInstance().requestUpdate();
		videoChannelCombo.addNotifierListener(this::notifyNotifierListeners);
		add(videoChannelCombo);
		
		JLabel deltaTimeFieldLabel = new JLabel(Common.getStr("VChannelEditor.DeltaTime"));
		add(deltaTimeFieldLabel);
		add(deltaTimeField);
		
		channelTypeLabel = new JLabel(Common.getStr("VChannelHikCentralEditor.ChannelType"));
		add(channelTypeLabel);
		channelTypeCombo = new FilterableComboBox();
		channelTypeCombo.addItem(DeviceMode.NO_FR);
		channelTypeCombo.addItem(DeviceMode.FR_ONLY);
		channelTypeCombo.addItem(DeviceMode.FR_AND_TEMP);
		channelTypeCombo.addActionListener(e -> notifyNotifierListeners());
		add(channelTypeCombo);
		
		cameraLprCheckBox = new JCheckBox(Common.getStr("VChannelEditor.Lpr"));
		cameraLprCheckBox.addActionListener(e -> notifyNotifierListeners());
		// The checkbox is always created and read, even when hidden. With showLpr false, the flag
		// loaded by fillFromChannel is written back unchanged.
		if (showLpr)
			add(cameraLprCheckBox, "span 2");
		
	}

	/**
     * Writes the editor state into the channel.
     * @return false if no video channel is selected.
     */
	@Override
	public boolean toChannel(VideoChannel channel) {
		if (videoChannelCombo.getSelection() == null)
			return false;
		channel.setParam1(videoChannelCombo.getSelection().getParam1());
		channel.setParam2(videoChannelCombo.getSelection().getParam2());
		// Converts the displayed item back through fromLocalizedType and stores the enum name(),
		// which fillFromChannel reads with DeviceMode.fromName.
		channel.setParam3(DeviceMode.fromLocalizedType(channelTypeCombo.getSelectedItem().toString()).name());
		channel.setParam4(deltaTimeField.getValue().toString());
		channel.setLpr(cameraLprCheckBox.isSelected());
		return true;
	}

	/**
     * Updates the editor fields from the provided channel.
     * @return always true.
     */
	@Override
	public boolean fillFromChannel(VideoChannel channel) {
		videoChannelCombo.setSelection(channel);
		int deltaTime = 5; // default when param4 is not a valid number
		try {
			// A param4 of "12" gives 12. Values such as "abc" or null throw NumberFormatException,
			// so the default of 5 is kept.
			deltaTime = Integer.valueOf(channel.getParam4());
		} catch (NumberFormatException e) {
			// keep the default
		}
		deltaTimeField.setValue(deltaTime);
		DeviceMode deviceMode = DeviceMode.fromName(channel.getParam3());
		if (deviceMode == null)
			deviceMode = DeviceMode.NO_FR;
		channelTypeCombo.setSelectedItem(deviceMode);
		cameraLprCheckBox.setSelected(channel.getLpr());
		return true;
	}

	

}
