/*
 * A singleton panel with one checkbox for the days-of-week option, saved to and loaded from
 * profile parameter "workuniversal.daysofweekenabled". Only a stored value of exactly 1 selects it
 * on load, so a missing or other value leaves it cleared.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.Dimension;

import javax.swing.JCheckBox;

public class DaysOfWeekSettingsPanel extends SettingsPanel {

	private static DaysOfWeekSettingsPanel instance = new DaysOfWeekSettingsPanel();

	public static DaysOfWeekSettingsPanel get() {
		return instance;
	}
	
	private JCheckBox daysOfWeekCheck;

	private DaysOfWeekSettingsPanel() {
		super();
		
		setLayout(null);

		daysOfWeekCheck = new JCheckBox(Common.getStr("report.universalWorkTime.DaysOfWeek"));
		daysOfWeekCheck.setBounds(5, 5, 350, 20);
		add(daysOfWeekCheck);

		setPreferredSize(new Dimension(360, 30));
	}

	@Override
	public void storeSettingsToDb(int iProfileId) {
		ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.daysofweekenabled", daysOfWeekCheck.isSelected() ? 1 : 0);
	}

	@Override
	public void loadParamsFromDb(int iProfileId) {
		daysOfWeekCheck.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.daysofweekenabled") == 1);
	}

	/**
	 * Outside free mode the checkbox is disabled and cleared; switching back to free mode
	 * re-enables it but does not restore the previous selection.
	 */
	public void setIsFreeMode(boolean isFreeMode) {
		daysOfWeekCheck.setEnabled(isFreeMode);
		if (!isFreeMode) daysOfWeekCheck.setSelected(false);
	}

}
