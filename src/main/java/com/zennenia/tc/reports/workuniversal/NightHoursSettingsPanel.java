/*
 * A singleton Swing panel with one checkbox that switches night-hours mode per profile, stored as
 * 1 or 0 through ParamsHolder. While the box is checked, only four work-time parser kinds stay
 * enabled and the rest are disabled and deselected; unchecking re-enables all parsers.
 * Transfer-hours mode blocks these parser changes, and user clicks, loads and free-mode switches
 * refresh DeviationSettingsPanel.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.Dimension;

import javax.swing.JCheckBox;

import lombok.Setter;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class NightHoursSettingsPanel extends SettingsPanel
{
	private static final String DB_PARAM_NAME = "workuniversal.nighthoursenabled";

	private static @Nullable NightHoursSettingsPanel instance = null;
	
	private final JCheckBox nightHoursCheckbox;
	/**
	 * Runs only when a selection change leaves the box cleared and transfer hours is off.
	 */
	@Setter private @Nullable Runnable selectionCallback = null;
	
	private NightHoursSettingsPanel()
	{
		nightHoursCheckbox = new JCheckBox(Common.getStr("report.universalWorkTime.NightHoursEnabled"));
		nightHoursCheckbox.setBounds(5, 5, 350, 20);
		nightHoursCheckbox.addActionListener(e -> {
			onSelectionChanged();
			DeviationSettingsPanel.get().updateSettings();
		});
		add(nightHoursCheckbox);

		// With no layout manager, the setBounds call above fixes the checkbox position.
		setLayout(null);
		setPreferredSize(new Dimension(360, 30));
	}
	
	public static NightHoursSettingsPanel get()
	{
		if (instance == null)
			instance = new NightHoursSettingsPanel();
		
		return instance;
	}
	
	@Override
	public void storeSettingsToDb(int iProfileId)
	{
		ParamsHolder.get().setProfileParamI(iProfileId, DB_PARAM_NAME, (nightHoursCheckbox.isSelected()) ? 1 : 0);
	}

	@Override
	public void loadParamsFromDb(int iProfileId)
	{
		// Any stored value above zero counts as checked; setSelected fires no action event, so
		// parsers are not re-toggled here.
		nightHoursCheckbox.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, DB_PARAM_NAME) > 0);
		DeviationSettingsPanel.get().updateSettings();
	}

	public void setIsFreeMode(boolean isFreeMode)
	{
		nightHoursCheckbox.setEnabled(!isFreeMode);
		// In free mode the box is cleared as well as disabled, and the parsers it locked are
		// released.
		if (!nightHoursCheckbox.isEnabled())
		{
			// Captured before clearing so parsers are released and the callback runs only if the
			// box really was checked.
			boolean wasSelected = isNightHoursSelected();
			nightHoursCheckbox.setSelected(false);
			if (wasSelected)
				onSelectionChanged();
		}
		else if (isNightHoursSelected())
			changeEnableStateOfDayParsers();
		DeviationSettingsPanel.get().updateSettings();
	}
	
	public boolean isNightHoursSelected()
	{
		return nightHoursCheckbox.isSelected();
	}
	
	public void onSelectionChanged()
	{
		// Если включен перенос часов, ничего не меняем
		if (TransferHoursSettingsPanel.get().isTransferHoursSelected())
			return;
		
		changeEnableStateOfDayParsers();
		
		if (selectionCallback != null && ! nightHoursCheckbox.isSelected())
			selectionCallback.run();			
	}
	
	private void changeEnableStateOfDayParsers()
	{
		// Включаем парсеры в зависимости от того, выбрали ли "ночные часы"
		for (DayParser dayParser : WorkUniversalFactory.get().getDayParsers())
		{
			if (nightHoursCheckbox.isSelected())
			{
				dayParser.setEnabled(false);

				if (dayParser instanceof RulesOfficialWorkTimeDayParser ||
					dayParser instanceof RulesWorkTimeDayParser ||
					dayParser instanceof ActualWorkTimeDayParser ||
					dayParser instanceof ActualWorkTimeWithoutDinnerDayParser)
				{
					// The box is checked in this branch, so this re-enables just the four listed
					// types.
					dayParser.setEnabled(nightHoursCheckbox.isSelected());
				}
				
				// Если парсер выключен, убираем его и из списка выбранных
				if (!dayParser.isEnabled())
					dayParser.setSelected(false);
			}
			else
				dayParser.setEnabled(true);
		}
	}
}
