/*
 * Marks a day "yes", or 1 from getIntegerData, when the employee has no presence intervals for it,
 * and empty or 0 otherwise. Only the text result is cached per employee and day, so getIntegerData
 * runs solve on every call. Both paths update the employee's overnight flag in empOvernightMap,
 * which the next day's interval lookup reads.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.util.Vector;

public class ActualAbsenceAllDayDayParser extends DayParser
{
	public ActualAbsenceAllDayDayParser()
	{
		super(new String[] { "ACTUALABSENCEALLDAY" },
			new String[] { "report.universalWorkTime.Day.ActualAbsenceAllDay" });
	}

	private boolean solve(int iEmpId, int iDay)
	{
		Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(
			iEmpId, iDay, empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));

		// если разрешено работать в режиме "сквозной" день, то это необходимо учесть!
		if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0)
			empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1);

		// The overnight flag is updated before this check, so even a day that reports no absence
		// still shapes the next day's lookup.
		return xIntervals.isEmpty();
	}

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue)
	{
		if (getEmpDayValue().get(iEmpId, iDay) != null)
			return getEmpDayValue().get(iEmpId, iDay);

		String sValue;
		boolean isAllDayAbsence = solve(iEmpId, iDay);
		if (isAllDayAbsence)
			sValue = Common.getStr("common.yes");
		else
			sValue = "";

		getEmpDayValue().set(iEmpId, iDay, sValue);
		return sValue;
	}

	@Override
	public int getIntegerData(int iEmpId, int iDay)
	{
		return solve(iEmpId, iDay) ? 1 : 0;
	}

	@Override
	public SettingsPanel[] getSettingsPanels()
	{
		return new SettingsPanel[] { IntervalsSettingsPanel.get(), OverDaySettingsPanel.get(), ODSettingsPanel.get() };
	}
}
