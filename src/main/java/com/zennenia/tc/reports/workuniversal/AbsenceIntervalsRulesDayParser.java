/*
 * Lists an employee's absence intervals for a day as "h:mm-h:mm" ranges in a deviation column.
 * solve fetches the day's presence intervals, updates the employee's overnight flag in
 * empOvernightMap when over-day mode is on, and takes the raw absence intervals. Under a
 * floating-absence rule those are replaced by justifyAbsenceIntervals against the day rule. Text
 * is cached per employee and day, and the overnight flag used for a day is whatever the previous
 * solve call for that employee left.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;

import java.util.Vector;

public class AbsenceIntervalsRulesDayParser extends DayParser
{
	/**
	 * Holds the result of the latest solve call. getDataByNumber clears it first, so a day with no
	 * rule shows nothing instead of the previous day's intervals.
	 */
	private Vector<WorkUniversalFactory.AbsenceInterval> absenceIntervals = new Vector<>();

	public AbsenceIntervalsRulesDayParser()
	{
		super(new String[] { "ABSENCEINTERVALSRULES" },
			new String[] { "report.universalWorkTime.Day.AbsenceIntervalsRules" });
	}

	private void solve(int iEmpId, int iDay)
	{
		Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(
			iEmpId, iDay, empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));

		if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0)
			empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1);

		AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
		if (xRule == null)
			return;

		absenceIntervals = WorkUniversalFactory.get().getRawAbsenceIntervals(iEmpId, iDay, xIntervals);
		if (AccessRule.AbsenceMode.FLOATING.equals(xRule.getAbsenceMode()))
		{
			Vector<WorkUniversalFactory.AbsenceInterval> xNewAbsenceIntervals = new Vector<>();
			xNewAbsenceIntervals.addAll(absenceIntervals);
			// Because the list is cleared before the checks, a floating rule with no day rule or
			// no working time yields no intervals.
			absenceIntervals.clear();

			DayRule xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
			if (xDayRule == null)
				return;
			if (!DayRule.isDayRuleContainsWorkingTime(xDayRule))
				return;

			absenceIntervals = WorkUniversalFactory.get().justifyAbsenceIntervals(xNewAbsenceIntervals, xDayRule);
		}
	}

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue)
	{
		if (getEmpDayValue().get(iEmpId, iDay) != null)
			return getEmpDayValue().get(iEmpId, iDay);

		StringBuilder xValue = new StringBuilder();

		absenceIntervals.clear();
		solve(iEmpId, iDay);

		for (WorkUniversalFactory.Interval interval : absenceIntervals)
		{
			if (xValue.length() > 0)
				xValue.append(", ");
			// A finish of 1439 minutes is printed as 0:00. For example, startM 1110 and finishM
			// 1439 print as "18:30-0:00".
			xValue.append(String.format("%d:%02d-%d:%02d", interval.startM / 60, interval.startM % 60, (interval.finishM == 24 * 60 -1 ? 0 : interval.finishM) / 60, (interval.finishM == 24 * 60 -1 ? 0 : interval.finishM) % 60));
		}

		getEmpDayValue().set(iEmpId, iDay, xValue.toString());

		return xValue.toString();
	}

	@Override
	public SettingsPanel[] getSettingsPanels()
	{
		return new SettingsPanel[] { ODSettingsPanel.get(), OverDaySettingsPanel.get(), IntervalsSettingsPanel.get(), DeviationSettingsPanel.get() };
	}

	@Override
	public boolean isSelectedByNumberOnPanel(int iValueNumber)
	{
		// Whether the column is selected depends only on the absence-deviation option, whatever
		// iValueNumber is.
		return ParamsHolder.get().isDevAbsenceSelected();
	}

	@Override
	public boolean isDeviation()
	{
		return true;
	}
}
