/*
 * Computes, for each employee and day, how far the first presence interval touching each working
 * range of the day's schedule starts before or after that range's start, and renders those
 * deviations as report cell text. getIntegerDataArr builds a flat list of (delta, actual start)
 * pairs. getDataByNumber caches that list per employee and day through getEmpDayValue and formats
 * either the negative or the positive deltas. empOvernightMap carries an open last interval from
 * one call into the next call for the same employee, so the days must be asked for in order.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class Dev1RPDayParser extends DayParser
{
	//choose or not working time interval for use it in days of week for deviation calculations
	private DayRule dayRule;

	/**
	 * Index 0 pairs column TOWORKRDEV1 with the negative deltas, and index 1 pairs TOWORKPDEV1
	 * with the positive deltas.
	 */
	public Dev1RPDayParser() { super(new String[] {"TOWORKRDEV1", "TOWORKPDEV1"}
                                    , new String[] {"report.universalWorkTime.Day.Dev1r", "report.universalWorkTime.Day.Dev1p"}); }
	
	@Override
	public void init()
	{
		// When deviation settings change and day data is shown, the day check box is enabled only
		// while at least one of the two deviation kinds is selected, and it is cleared when
		// neither is.
		ParamsHolder.get().addDeviationListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Nothing to update until the check box has been created.
				if (checkBox == null) return;
								
				if (DayDataOnOffSettingsPanel.get().isDaysDataShow())
				{
					//rus: блокируем доступность раскладки по дням, если отсутствуют "отклонения до начала работы"
					checkBox.setEnabled(ParamsHolder.get().isDev1RSelected() || ParamsHolder.get().isDev1PSelected());
					if (!ParamsHolder.get().isDev1RSelected() && !ParamsHolder.get().isDev1PSelected()) checkBox.setSelected(false);
				}
			}
		});
	}

	@Override
	public boolean isSelectedByNumberOnPanel(int iValueNumber) { return iValueNumber == 0 && ParamsHolder.get().isDev1RSelected() || iValueNumber == 1 && ParamsHolder.get().isDev1PSelected(); }

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValueNumber)
	{
		Vector<Integer> xDevValues = null;

		// The pair list is computed once per employee and day and reused for both value numbers.
		if (getEmpDayValue().getArr(iEmpId, iDay) != null)
		{
			xDevValues = getEmpDayValue().getArr(iEmpId, iDay);
		}
		else
		{
			xDevValues = getIntegerDataArr(iEmpId, iDay);

			getEmpDayValue().setArr(iEmpId, iDay, xDevValues);
		}

		// Covers a day with no rule, no working time or no matching interval.
		if (xDevValues.isEmpty()) return ""; //no deviations for this interval

		String sValue = "";
		// The list holds pairs (delta, actual start minute), so the loop steps by two and reads
		// the start at iDev + 1.
		for (int iDev = 0, iDeltaM = 0; iDev < xDevValues.size(); iDev += 2)
		{
			// Value 0 takes arrivals before the range start (negative delta), and value 1 takes
			// arrivals after it (positive delta); a zero delta is never shown.
			if (iValueNumber == 0 && xDevValues.get(iDev) < 0
			|| iValueNumber == 1 && xDevValues.get(iDev) > 0)
			{
				if (! sValue.isEmpty()) sValue += ", ";
				iDeltaM = Math.abs(xDevValues.get(iDev).intValue());
				// Deltas shorter than the configured minimum span are left out of the text.
				if (iDeltaM >= ParamsHolder.get().getDeviationMinSpanM())
				{
					// Example: a delta of -15 with a start of 525 gives "00:15 (08:45)", or "0:15"
					// when only the deviation value is shown.
					if (!Configuration.get().getValueBoolean("WorkTimeUniversal.ShowOnlyDevValue")) {
						sValue += String.format("%02d:%02d"
								, iDeltaM / 60, iDeltaM % 60)
								+ " ("
								+ String.format("%02d:%02d"
								, xDevValues.get(iDev + 1) / 60, xDevValues.get(iDev + 1) % 60)
								+ ")";
					} else  sValue += String.format("%01d:%02d"
							, iDeltaM / 60, iDeltaM % 60);
				}
			}
		}
		
		return sValue;
	}

	@Override
	public Vector<Integer> getIntegerDataArr(int iEmpId, int iDay)
	{
		Vector<WorkUniversalFactory.Interval> xMinutesIntervals = new Vector<WorkUniversalFactory.Interval>();
		Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(
												iEmpId
												, iDay
												, empOvernightMap.get(iEmpId) == null ?
														false
														: empOvernightMap.get(iEmpId));
		Vector<Integer> xDevs = new Vector<Integer>();

		// Remembers whether the day ends in an open interval, so that the next day's lookup for
		// this employee treats it as an overnight continuation.
		if (ParamsHolder.get().isOverDayUsed()) {
			if (xIntervals.size() > 0) {
				empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1);
			}
		}

		// an open interval (finishM == -1) is closed at the last minute of the day
		for (WorkUniversalFactory.Interval interval : xIntervals) xMinutesIntervals.add(new WorkUniversalFactory.Interval(interval.startM
																				, interval.finishM != -1 ? interval.finishM : 1439));

		//choose or not working time interval for use it in days of week for deviation calculations
		AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId
														, WorkUniversalFactory.get().getDayDate(iDay)));
		
		// No rule, no day rule or no working time all give an empty list, which the caller renders
		// as an empty cell.
		if (xRule == null) return xDevs;
		
		dayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
		if (dayRule == null) return xDevs;
				
		if (!DayRule.isDayRuleContainsWorkingTime(dayRule)) return xDevs;

		// Only the first presence interval that matches each working range counts, because of the
		// break below.
		for (DayTimeRange dtr : dayRule.getWorkArray())
		{ //at work intervals
			for (WorkUniversalFactory.Interval interval : xMinutesIntervals)
			{
				// The interval matches if it starts inside the range, or starts no later than the
				// range end and ends no earlier than the range start.
				if (interval.startM >= dtr.get1().get() && interval.startM <= dtr.get2().get()
				|| interval.startM <= dtr.get2().get() && interval.finishM >= dtr.get1().get())
				{
					// Example: range 540–1080 with presence from 525 gives delta -15 (early), and
					// presence from 560 gives delta 20 (late).
					xDevs.add(interval.startM - dtr.get1().get());
					xDevs.add(interval.startM);
					break;
				}
			}
		}
		
		return xDevs;
	}
	
	@Override
	public SettingsPanel[] getSettingsPanels() { return new SettingsPanel[] {ODSettingsPanel.get()
																			, DeviationSettingsPanel.get()
																			, IntervalsSettingsPanel.get()
																			, OverDaySettingsPanel.get()}; }

	@Override
	public boolean isSelectedByNumber(int iValueNumber) { return isSelected && (iValueNumber != 0 || ParamsHolder.get().isDev1RSelected())
																			&& (iValueNumber != 1 || ParamsHolder.get().isDev1PSelected()); }

	@Override
	public int getValuesNumber() { return 2; }
	
	@Override
	public boolean isDeviation() { return true; }
}
