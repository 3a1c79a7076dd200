/*
 * Swing tab that edits a zone-restriction setting: an enable flag, a maximum allowed duration and
 * a penalty time for each restricted hardware group. cfgToPanel fills the controls from Globals
 * and builds the penalties map from hardware groups. panelToCfg writes the values back to Globals.
 * The combo box holds the same HwItemData objects as the map, so editing the penalty field changes
 * the selected entry in place. panelToCfg later serializes these entries, which means cfgToPanel
 * must run before editing and saving.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.tools.TimeField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MiscZoneRestrEditTab extends ParamEditTab {

	public static String NAME = Common.getStr("MiscZoneRestrEditTab.Title");

	private JCheckBox enabledCheckBox;

	private JLabel allowedTimeLabel;

	private TimeField allowedTimeField;

	private JLabel penaltyLabel;

	private JComboBox<HwItemData> zoneCombo;

	private TimeField penaltyTimeField;

	/**
	 * Set while a combo selection copies its time into penaltyTimeField, so the field's change
	 * listener ignores that update instead of writing it back and reporting an edit.
	 */
	private boolean disablePenaltyChangeListener = false;

	/**
	 * Mutable entry for one restricted group, shown in the combo box by its name and holding its
	 * penalty in seconds.
	 */
	private class HwItemData {
		int id;
		public String name;
		public int timeSeconds;

		public HwItemData(int id, String name, int timeSeconds) {
			this.id = id;
			this.name = name;
			this.timeSeconds = timeSeconds;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	;

	/**
	 * Keyed by hardware group id, and shared with zoneCombo, whose items are these same objects.
	 */
	HashMap<Integer, HwItemData> penalties = new HashMap<Integer, HwItemData>();

	private ActionListener actionListener;

	MiscZoneRestrEditTab() {
		super();
		setLayout(null);

		actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateControlsState();
				notifyChangeListener();
			}
		};

		// enabled
		enabledCheckBox = new JCheckBox(Common.getStr("MiscZoneRestrEditTab.Enable"));
		enabledCheckBox.setBounds(10, 20, 200, 20);
		add(enabledCheckBox);
		enabledCheckBox.addActionListener(actionListener);
		enabledCheckBox.setVisible(false);
		allowedTimeLabel = new JLabel();
		allowedTimeLabel.setText(Common.getStr("MiscZoneRestrEditTab.AllowedTime"));
		allowedTimeLabel.setBounds(30, 45, 250, 20);
		add(allowedTimeLabel);
		allowedTimeField = new TimeField(70, 90);
		allowedTimeField.setBounds(290, 45, 160, 20);
		add(allowedTimeField);
		allowedTimeField.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				notifyChangeListener();
			}
		});

		// penalty
		penaltyLabel = new JLabel();
		penaltyLabel.setText(Common.getStr("MiscZoneRestrEditTab.Penalty"));
		penaltyLabel.setBounds(30, 70, 120, 20);
		add(penaltyLabel);
		zoneCombo = new JComboBox<HwItemData>();
		zoneCombo.setBounds(160, 70, 200, 20);
		add(zoneCombo);
		// Only the SELECTED event is handled, because each selection change also fires a
		// DESELECTED event for the previous item.
		zoneCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					final HwItemData item = (HwItemData) ie.getItem();
					disablePenaltyChangeListener = true;
					penaltyTimeField.setSeconds(item.timeSeconds);
					disablePenaltyChangeListener = false;
				}
			}
		});
		penaltyTimeField = new TimeField(70, 90);
		penaltyTimeField.setBounds(370, 70, 160, 20);
		add(penaltyTimeField);
		penaltyTimeField.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Stores the new time on the selected entry only when the field is valid,
				// something is selected, the field's value is not being set by the combo, and the
				// value actually differs, so repeated or programmatic events cause no
				// notification.
				if (penaltyTimeField.isValidate()
						&& zoneCombo.getSelectedItem() != null
						&& !disablePenaltyChangeListener
						&& ((HwItemData) zoneCombo.getSelectedItem()).timeSeconds != penaltyTimeField.getSeconds()) {
					((HwItemData) zoneCombo.getSelectedItem()).timeSeconds = penaltyTimeField.getSeconds();
					notifyChangeListener();
				}
			}
		});
	}

	/**
	 * When the restriction is enabled and either time field is invalid, both fields are reset to
	 * zero. The tab always reports itself as valid.
	 */
	public boolean validateTab() {
		if (enabledCheckBox.isSelected()) {
			if (!allowedTimeField.isValidate() || !penaltyTimeField.isValidate()) {
				allowedTimeField.setSeconds(0);
				penaltyTimeField.setSeconds(0);
			}
		}
		return true;
	}

	public void cfgToPanel() {
		enabledCheckBox.setSelected(Globals.get().getInt("MISC_ZONE_RESTR_ENABLED") == 1);
		updateControlsState();

		allowedTimeField.setSeconds(Globals.get().getInt("MISC_ZONE_RESTR_MAX_DUR"));

		final String penaltesStr = Globals.get().getString("MISC_ZONE_RESTR_PENALTY");
		final List<HwDataItem> hwItems = Database.getHwDataHolder().getData();
		for (HwDataItem item : hwItems) {
			// A group qualifies only when its name ends with the fixed suffix: the suffix is 15
			// characters long, so its last index must equal length minus 15.
			if (item.isGroup() && item.getName().contains(" - ограниченная")
					&& item.getName().lastIndexOf(" - ограниченная") == item.getName().length() - 15) {
				penalties.put(item.getId(), new HwItemData(item.getId(), item.getName(), 0));
			}
		}
		// Entries look like "12=300,15=60", each an id and a time in seconds. Ids with no matching
		// group are skipped, and a non-numeric part throws NumberFormatException.
		final String[] penaltiesSubStrs = penaltesStr.split(",");
		if (penaltiesSubStrs != null) {
			for (String str : penaltiesSubStrs) {
				String[] res = str.split("=");
				if (res != null && res.length == 2) {
					final HwItemData hwItem = penalties.get(Integer.parseInt(res[0]));
					if (hwItem != null) {
						hwItem.timeSeconds = Integer.parseInt(res[1]);
					}
				}
			}
		}

		for (HwItemData p : penalties.values()) {
			zoneCombo.addItem(p);
		}
	}

	public void panelToCfg() {
		Globals.get().setInt("MISC_ZONE_RESTR_ENABLED", enabledCheckBox.isSelected() ? 1 : 0);

		// When disabled, only the flag is saved and the duration and penalties already stored in
		// Globals stay as they were.
		if (!enabledCheckBox.isSelected()) {
			return;
		}

		Globals.get().setInt("MISC_ZONE_RESTR_MAX_DUR", allowedTimeField.getSeconds());

		StringBuffer penaltiesStrBuf = new StringBuffer();
		for (HwItemData p : penalties.values()) {
			penaltiesStrBuf.append(p.id);
			penaltiesStrBuf.append("=");
			penaltiesStrBuf.append(p.timeSeconds);
			penaltiesStrBuf.append(",");
		}
		// Drops the trailing comma, so ids 12 and 15 with 300 and 60 seconds become "12=300,15=60"
		// in HashMap iteration order.
		if (penaltiesStrBuf.length() > 0) {
			penaltiesStrBuf.setLength(penaltiesStrBuf.length() - 1);
		}
		Globals.get().setString("MISC_ZONE_RESTR_PENALTY", penaltiesStrBuf.toString());
	}

	private void updateControlsState() {
		allowedTimeLabel.setVisible(enabledCheckBox.isSelected());
		allowedTimeField.setVisible(enabledCheckBox.isSelected());
		penaltyLabel.setVisible(enabledCheckBox.isSelected());
		zoneCombo.setVisible(enabledCheckBox.isSelected());
		penaltyTimeField.setVisible(enabledCheckBox.isSelected());
	}
}
