/*
 * A Swing editor panel lets the user choose a video channel and a PTZ preset on that channel's
 * server, and writes the chosen preset into the edited action data. Changing the channel triggers
 * a rebuild of the preset combo. The rebuild asks the server's preset manager for presets
 * asynchronously, so a request counter drops answers that arrive after a newer request. The
 * combo's action listener is detached whenever the code fills or selects items itself, so only
 * user picks write straight to the data.
 */
package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer.CCTVServerType;
import com.zennenia.tc.Integration.PanasonicInsight.VIPtzPresetsManager;
import com.zennenia.tc.Integration.PanasonicInsight.VIPtzPresetsManager.VIPtzPreset;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.Integration.VideoChannelSelector.VChannelSelector;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier.Callback;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JLabel;

public class CondActionInsightPtzEditor extends CondActionEditor<CondActionInsightPtz> {
	
	private VChannelSelector vIChannelSelectorForPtz;
	private JLabel vIPTZPresetLabel;
	private FilterableComboBox viPtzPresetCombo;
	private ActionListener vIPtzPresetComboActionListener;
	private Callback vIChannelSelectorForPtzActionListener;
	/**
	 * Raised on each rebuild; a callback carrying an older value is ignored.
	 */
	private int vIPtzPresetsRequestId;
	
	public CondActionInsightPtzEditor() {
		Vector<CCTVServerType> videoSystemTypes = new Vector<CCTVServerType>();
		videoSystemTypes.add(CCTVServerType.NOT_SELECTED);
		videoSystemTypes.add(CCTVServerType.PANASONIC_INSIGHT);
		
		// On a channel change, listeners are notified first and then the preset list is rebuilt
		// for the new channel.
		vIChannelSelectorForPtzActionListener = () -> {
			notifyListeners();
			updatePTZPresetsForVIServer();
		};
		
		vIChannelSelectorForPtz = new VChannelSelector();
		vIChannelSelectorForPtz.setEnabledTypes(videoSystemTypes);
		vIChannelSelectorForPtz.setShowTimeShift(false);
		vIChannelSelectorForPtz.setServerLabelText(Common.getStr("ActionEditor.VideoInsight.ViServer"));
		vIChannelSelectorForPtz.setShowLpr(false);
		add(vIChannelSelectorForPtz);
		vIChannelSelectorForPtz.setLocation(-5, 5);
		vIChannelSelectorForPtz.setSize(405, 50);
		
		
		vIPTZPresetLabel = new JLabel(Common.getStr("ActionEditor.VideoInsight.PTZPreset"));
		vIPTZPresetLabel.setBounds(0, 60, 100, 20);
		add(vIPTZPresetLabel);
		
		// Runs only for user selections, because every programmatic fill of the combo removes this
		// listener first.
		vIPtzPresetComboActionListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				VIPtzPreset xSelectedVIPtzPreset = (VIPtzPreset)viPtzPresetCombo.getSelectedItem();
				data.setVIPtzPreset(xSelectedVIPtzPreset);
				notifyListeners();
			}
		};
		
		viPtzPresetCombo = new FilterableComboBox();
		viPtzPresetCombo.setBounds(100, 60, 300, 20);
		add(viPtzPresetCombo);
		
		setSize(490,100);
	}
	
	@Override
	public void setData(Object data) {
		super.setData(data);
		// The selector listener is detached while the stored preset's channel is restored, so that
		// restore does not notify or start a rebuild; a single rebuild then runs at the end.
		vIChannelSelectorForPtz.removeNotifierListener(vIChannelSelectorForPtzActionListener);
		if(this.data != null) {
			if( this.data.getVIPtzPreset() != null) vIChannelSelectorForPtz.setSelectedChannel(this.data.getVIPtzPreset().createVideoChannel());
			selectVIPTZPreset(this.data.getVIPtzPreset());
		}
		vIChannelSelectorForPtz.addNotifierListener(vIChannelSelectorForPtzActionListener);
		updatePTZPresetsForVIServer();
	}
	
	private void updatePTZPresetsForVIServer() {
		// The current selection is captured before the combo is cleared, so it can be kept if it
		// belongs to the newly selected channel.
		VIPtzPreset selectedVIPtzPreset = (VIPtzPreset)viPtzPresetCombo.getSelectedItem();
		final int requestId = ++vIPtzPresetsRequestId;
		viPtzPresetCombo.removeActionListener(vIPtzPresetComboActionListener);
		viPtzPresetCombo.removeAllItems();
		VideoChannel xSelectedChannel = vIChannelSelectorForPtz.getSelectedChannel();
		VIPtzPresetsManager vIPtzPresetsManager = null;
		if(xSelectedChannel != null) {
			// The kept preset is shown at once, before the asynchronous answer, only if the
			// channel is PANASONIC_INSIGHT and has the same server id and param1 as the preset's
			// channel.
			if(selectedVIPtzPreset != null && CCTVServerType.PANASONIC_INSIGHT.equals(xSelectedChannel.getServer().getServerType()) &&
					selectedVIPtzPreset.createVideoChannel().getServerId() == xSelectedChannel.getServerId() &&
					selectedVIPtzPreset.createVideoChannel().getParam1().equals(xSelectedChannel.getParam1())) {
				viPtzPresetCombo.addItem(selectedVIPtzPreset);
				viPtzPresetCombo.setSelectedItem(selectedVIPtzPreset);
			}
			// Only PANASONIC_INSIGHT channels get a manager; for any other channel, or none, the
			// else branch hides the preset controls.
			if(CCTVServerType.PANASONIC_INSIGHT.equals(xSelectedChannel.getServer().getServerType())) vIPtzPresetsManager = VIPtzPresetsManager.get(xSelectedChannel);
		}
		if(vIPtzPresetsManager != null) {
			vIPTZPresetLabel.setVisible(true);
			viPtzPresetCombo.setVisible(true);
			vIPtzPresetsManager.requestUpdate(xVIPtzPresets -> {
				// With two quick channel changes, the requests get ids 4 and 5, so the late answer
				// for 4 returns here and leaves the combo to request 5.
				if(requestId != vIPtzPresetsRequestId) return;
				for(VIPtzPreset preset : xVIPtzPresets) {
					// Skipped because the kept preset was already added before the request.
					if(selectedVIPtzPreset != null && selectedVIPtzPreset.equals(preset)) continue;
					viPtzPresetCombo.addItem(preset);
				}
				// If the kept preset still matches the channel, it is reselected. Otherwise the
				// data takes whatever the combo now has selected, and listeners are told about the
				// change.
				if(selectedVIPtzPreset != null && xSelectedChannel != null 
						&& CCTVServerType.PANASONIC_INSIGHT.equals(xSelectedChannel.getServer().getServerType())
						&& selectedVIPtzPreset.createVideoChannel().getServerId() == xSelectedChannel.getServerId() 
						&& selectedVIPtzPreset.createVideoChannel().getParam1().equals(xSelectedChannel.getParam1())) viPtzPresetCombo.setSelectedItem(selectedVIPtzPreset);
				else {
					data.setVIPtzPreset((VIPtzPreset)viPtzPresetCombo.getSelectedItem());
					notifyListeners();
				}
				// Reattached only once the list is complete; a stale answer returns before this
				// line and leaves reattaching to the newer request.
				viPtzPresetCombo.addActionListener(vIPtzPresetComboActionListener);
			});;
		}else {
			// With no preset source, the stored preset is cleared so the data does not keep a
			// preset from another channel.
			viPtzPresetCombo.removeAllItems();
			if(data != null) data.setVIPtzPreset(null);
			vIPTZPresetLabel.setVisible(false);
			viPtzPresetCombo.setVisible(false);
			viPtzPresetCombo.addActionListener(vIPtzPresetComboActionListener);
		}
	}
	
	/**
	 * Selects the first item equal to the given preset; if none matches, the preset is appended
	 * and selected so a stored value still shows.
	 */
	private void selectVIPTZPreset(VIPtzPreset selectedVIPtzPreset) {
		viPtzPresetCombo.removeActionListener(vIPtzPresetComboActionListener);
		for ( int i = 0 ; i < viPtzPresetCombo.getItemCount();i++) {
			VIPtzPreset ptzPreset = (VIPtzPreset)viPtzPresetCombo.getItemAt(i);
			if(ptzPreset.equals(selectedVIPtzPreset)) {
				viPtzPresetCombo.setSelectedItem(ptzPreset);
				viPtzPresetCombo.addActionListener(vIPtzPresetComboActionListener);
				return;
			}
		}
		viPtzPresetCombo.addItem(selectedVIPtzPreset);
		viPtzPresetCombo.setSelectedItem(selectedVIPtzPreset);
		viPtzPresetCombo.addActionListener(vIPtzPresetComboActionListener);
	}
}
