/*
 * Computes an employee's total absence for a day in minutes. getIntegerData returns it raw, and
 * getDataByNumber formats it as "h:mm" and caches the text per employee and day. solve leaves show
 * false, giving "" or 0, when there is no rule, no day rule, or a day rule without working time.
 * Under a fixed-absence rule the raw absence intervals are summed directly; otherwise they first
 * go through justifyAbsenceIntervals. Each solve call also updates the employee's overnight flag.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;

import java.util.Vector;

public class AbsenceTimeDayParser extends DayParser
{
	private boolean show;
	private int totalOutTimeSpanM;

	public AbsenceTimeDayParser()
	{
		super(new String[] { "TOTALOUTTIME" }, new String[] { "report.universalWorkTime.Day.AbsenceTime" });
	}

	private void solve(int iEmpId, int iDay)
	{
		// Reset on every call so that an early return reports nothing instead of the previous
		// day's total.
		show = false;

		Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(
			iEmpId, iDay, empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));

		if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0)
			empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1);

		AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
		if (xRule == null)
			return;

		DayRule xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
		if (xDayRule == null)
			return;
		if (!DayRule.isDayRuleContainsWorkingTime(xDayRule))
			return;

		show = true;

		totalOutTimeSpanM = 0;

		Vector<WorkUniversalFactory.AbsenceInterval> xRawAbsenceIntervals = WorkUniversalFactory.get().getRawAbsenceIntervals(iEmpId, iDay, xIntervals);

		// Режим "Фиксированная"
		if (AccessRule.AbsenceMode.FIXED.equals(xRule.getAbsenceMode()))
		{
			// An interval ending at 1439 counts as ending at 1440, so 1080 to 1439 adds 360
			// minutes, not 359.
			totalOutTimeSpanM = xRawAbsenceIntervals.stream().mapToInt( I -> (I.finishM == 24 * 60 - 1 ? 24 * 60 : I.finishM) - I.startM).sum();
		}
		else
		{
			// Режим "Плавающая"
			Vector<WorkUniversalFactory.AbsenceInterval> xAbsenceIntervals = WorkUniversalFactory.get().justifyAbsenceIntervals(xRawAbsenceIntervals, xDayRule);
			// Justified intervals are summed as finishM minus startM, with no adjustment for 1439.
			totalOutTimeSpanM = xAbsenceIntervals.stream().mapToInt(I -> I.finishM - I.startM).sum();
		}
	}

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue)
	{
		if (getEmpDayValue().get(iEmpId, iDay) != null)
			return getEmpDayValue().get(iEmpId, iDay);

		String sValue;

		solve(iEmpId, iDay);
		
		if (show)
			sValue = String.format("%d:%02d", totalOutTimeSpanM / 60, totalOutTimeSpanM % 60);
		else
			sValue = "";

		getEmpDayValue().set(iEmpId, iDay, sValue);
		return sValue;
	}

	@Override
	public int getIntegerData(int iEmpId, int iDay)
	{
		// Not cached, so each call runs solve again and updates the overnight flag again.
		solve(iEmpId, iDay);

		if (show)
			return totalOutTimeSpanM;
		else
			return 0;
	}

	@Override
	public SettingsPanel[] getSettingsPanels()
	{
		return new SettingsPanel[] { IntervalsSettingsPanel.get(), OverDaySettingsPanel.get(), ODSettingsPanel.get() };
	}

	@Override
	public boolean isEnableForTabel()
	{
		return true;
	}
}
