/*
 * Holds a single shared panel with one checkbox that turns hours transfer to the start day on or
 * off, stored per profile as a 1/0 parameter. The checkbox is enabled only outside free mode and
 * when the intervals type is ALL or NEAREST, and disabling it also clears it. User clicks and
 * forced clears run onSelectionChanged, which fires the optional callback when the box ends up
 * cleared and then updates the day parsers. Most paths then ask the deviation panel to refresh its
 * settings.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.awt.Dimension;

import javax.swing.JCheckBox;

import lombok.Setter;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class TransferHoursSettingsPanel extends SettingsPanel
{
	private static final String DB_PARAM_NAME = "workuniversal.transferhourstostartdayenabled";
	/**
	 * Created eagerly, so get() builds a new panel only if this field has become null.
	 */
	private static @Nullable TransferHoursSettingsPanel instance = new TransferHoursSettingsPanel();

	private final JCheckBox transferHoursCheckbox;
	/**
	 * Run by onSelectionChanged only when the box ends up cleared, and by onIntervalsTypeChanged
	 * whenever the new type is allowed.
	 */
	@Setter
	private @Nullable Runnable selectionCallback = null;

	private TransferHoursSettingsPanel()
	{
		transferHoursCheckbox = new JCheckBox(Common.getStr("report.universalWorkTime.TransferHoursToStartDayEnabled"));
		transferHoursCheckbox.setBounds(5, 5, 350, 20);
		transferHoursCheckbox.addActionListener(e ->
		{
			onSelectionChanged();
			DeviationSettingsPanel.get().updateSettings();
		});

		add(transferHoursCheckbox);

		// With no layout manager, the checkbox is placed only by the fixed bounds set above.
		setLayout(null);
		setPreferredSize(new Dimension(360, 30));
	}

	public static TransferHoursSettingsPanel get()
	{
		if (instance == null)
		{
			instance = new TransferHoursSettingsPanel();
		}
		return instance;
	}

	@Override
	public void storeSettingsToDb(final int iProfileId)
	{
		// Stored as an int flag: 1 when selected, 0 otherwise.
		ParamsHolder.get().setProfileParamI(iProfileId, DB_PARAM_NAME, transferHoursCheckbox.isSelected() ? 1 : 0);
	}

	@Override
	public void loadParamsFromDb(final int iProfileId)
	{
		// Any value above zero counts as selected; setSelected fires no action event, so the
		// listener and parser updates do not run here.
		transferHoursCheckbox.setSelected(ParamsHolder.get().getProfileParamI(iProfileId, DB_PARAM_NAME) > 0);
		DeviationSettingsPanel.get().updateSettings();
	}

	public void setIsFreeMode(final boolean isFreeMode)
	{
		transferHoursCheckbox.setEnabled(!isFreeMode && isAllowedIntervalType(IntervalsSettingsPanel.get().getIntervalsType()));
		// A disabled box is cleared, but onSelectionChanged runs only if it was actually selected
		// before.
		if (!transferHoursCheckbox.isEnabled())
		{
			final boolean wasSelected = isTransferHoursSelected();
			transferHoursCheckbox.setSelected(false);
			if (wasSelected)
			{
				onSelectionChanged();
			}
		} else if (isTransferHoursSelected())
		{
			// Still enabled and selected, so the parser restriction is applied again.
			changeEnableStateOfDayParsers();
		}

		DeviationSettingsPanel.get().updateSettings();
	}

	public boolean isTransferHoursSelected()
	{
		return transferHoursCheckbox.isSelected();
	}

	private void onSelectionChanged()
	{
		if (selectionCallback != null && !transferHoursCheckbox.isSelected())
		{
			selectionCallback.run();
		}
		changeEnableStateOfDayParsers();
	}

	public void onIntervalsTypeChanged(final ParamsHolder.IntervalsType intervalsType)
	{
		if (isAllowedIntervalType(intervalsType))
		{
			this.transferHoursCheckbox.setEnabled(true);
			if (selectionCallback != null)
			{
				selectionCallback.run();
			}
		} else
		{
			// For a type that is not allowed, the box is cleared and disabled, and
			// onSelectionChanged runs even if it was already clear.
			this.transferHoursCheckbox.setSelected(false);
			onSelectionChanged();
			this.transferHoursCheckbox.setEnabled(false);
		}
	}

	private boolean isAllowedIntervalType(final ParamsHolder.IntervalsType intervalsType)
	{
		return (intervalsType.equals(ParamsHolder.IntervalsType.ALL)
				|| intervalsType.equals(ParamsHolder.IntervalsType.NEAREST));
	}

	private void changeEnableStateOfDayParsers()
	{
		// While hours transfer is on, only the rules-based work time parsers stay enabled
		for (final DayParser xDP : WorkUniversalFactory.get().getDayParsers())
		{
			if (transferHoursCheckbox.isSelected())
			{
				xDP.setEnabled(false);
				if ((xDP instanceof RulesOfficialWorkTimeDayParser || xDP instanceof RulesWorkTimeDayParser))
				{
					xDP.setEnabled(transferHoursCheckbox.isSelected());
				}
				// Any parser left disabled is also deselected.
				if (!xDP.isEnabled())
				{
					xDP.setSelected(false);
				}
			} else
			{
				// With transfer off, the night hours panel reapplies its own rules, once for each
				// parser in the loop, and only when night hours is selected.
				if (NightHoursSettingsPanel.get().isNightHoursSelected())
				{
					NightHoursSettingsPanel.get().onSelectionChanged();
				}
			}
		}
	}
}
