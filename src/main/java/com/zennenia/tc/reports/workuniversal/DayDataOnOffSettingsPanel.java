/*
 * A singleton checkbox panel switches per-day data in the report on and off. A change enables or
 * disables every registered day parser, refreshes deviation settings when switched on, and
 * notifies entity listeners with the new state. The choice is stored as profile parameter
 * "workuniversal.daydata" and pushed to the factory's days-data flag. It works together with
 * PeriodDataOnOffSettingsPanel so that day or period data stays shown: clearing this box selects
 * period data, and verifyParams selects this box when period data is off.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.EntityNotifier;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class DayDataOnOffSettingsPanel extends SettingsPanel implements EntityNotifier<Boolean> {

	/**
	 * The instance is built when the class loads, so its Swing components exist before any caller
	 * asks for the panel.
	 */
	private static DayDataOnOffSettingsPanel instance = new DayDataOnOffSettingsPanel();

	public static DayDataOnOffSettingsPanel get() {
		return instance;
	}
	
	private JCheckBox daysOnOff;

	private DayDataOnOffSettingsPanel() {
		super();
		setLayout(null);

		daysOnOff = new JCheckBox(Common.getStr("report.universalWorkTime.ShowDayData"));
		daysOnOff.setBounds(0, 0, 305, 20);
		daysOnOff.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSelectionChanged();
			}
		});
		add(daysOnOff);
		
		setPreferredSize(new Dimension(305, 20));
	}

	/**
	 * Parsers are switched first, then deviation settings are refreshed only when turned on, then
	 * listeners hear the state, and only then is period data forced on if day data went off.
	 */
	private void onSelectionChanged() {
		for (DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
			xDP.setEnabled(daysOnOff.isSelected());
		}
		
		if (daysOnOff.isSelected()) {
			ParamsHolder.get().deviationsSettingsChanged();			
		}

		notifyEntityListeners(daysOnOff.isSelected());
		
		if (!daysOnOff.isSelected()) PeriodDataOnOffSettingsPanel.get().setSelectionValue(true);
	}

	@Override
	public void storeSettingsToDb(int iProfileId) {
		ParamsHolder.get().setProfileParamI(iProfileId, "workuniversal.daydata", isDaysDataShow() ? 1 : 0);
		WorkUniversalFactory.get().setIsDaysDataNeeded(isDaysDataShow());
	}

	@Override
	public void loadParamsFromDb(int iProfileId) {
		daysOnOff.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, "workuniversal.daydata") == 1);
		// setSelected on a JCheckBox fires no ActionEvent, so the change handler is invoked
		// explicitly to apply the loaded state.
		onSelectionChanged();
		WorkUniversalFactory.get().setIsDaysDataNeeded(daysOnOff.isSelected());
	}

	/**
	 * Guards against a profile where both day and period data are off by turning day data back on.
	 */
	public void verifyParams() {
		if (!PeriodDataOnOffSettingsPanel.get().isPeriodDataShow()) {
			daysOnOff.setSelected(true);
			WorkUniversalFactory.get().setIsDaysDataNeeded(daysOnOff.isSelected());
		}
	}

	public boolean isDaysDataShow() {
		return daysOnOff.isSelected();
	}

	public void setSelectionValue(boolean isSelected) {
		daysOnOff.setSelected(isSelected);
		onSelectionChanged();
		WorkUniversalFactory.get().setIsDaysDataNeeded(isSelected);
	}
	
	/**
	 * Outside free mode the box is locked on, each parser is enabled only if it supports tabel
	 * mode, and parsers that don't support it are deselected. In free mode the current selection
	 * is re-applied.
	 */
	public void setFreeOrTabelMode(boolean isFreeMode) {
		daysOnOff.setEnabled(isFreeMode);
		if (!isFreeMode) setSelectionValue(true); 
		else setSelectionValue(daysOnOff.isSelected());
		if (!isFreeMode) {
			for (DayParser xDP : WorkUniversalFactory.get().getDayParsers()) {
					xDP.setEnabled(xDP.isEnableForTabel());
					xDP.setSelected(xDP.isEnableForTabel() && xDP.isSelected());
			}
		}
	}
	
}
