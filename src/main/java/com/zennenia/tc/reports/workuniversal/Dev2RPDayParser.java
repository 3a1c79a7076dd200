/*
 * Computes, for each employee and day, deviations of actual breaks from the break ranges of the
 * day's schedule and formats them as report cell text. Actual breaks are taken as the gaps between
 * consecutive presence intervals. Each break range is matched against the first overlapping gap,
 * giving a pair of (gap start minus range start, gap start). Values are cached per employee and
 * day through getEmpDayValue. empOvernightMap carries an open last interval into the next call for
 * the same employee, so the days must be processed in order. The absence mode of the access rule
 * decides the output: only FIXED rules produce deviations, and FLOATING rules show a
 * not-applicable text.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class Dev2RPDayParser extends DayParser
{
	//choose or not working time interval for use it in days of week for deviation calculations
	private DayRule dayRule;

	/**
	 * Index 0 maps to column TODINNERRDEV2 (negative deltas), and index 1 maps to TODINNERPDEV2
	 * (positive deltas).
	 */
	public Dev2RPDayParser() { super(new String[] {"TODINNERRDEV2", "TODINNERPDEV2"}
									, new String[] {"report.universalWorkTime.Day.Dev2r", "report.universalWorkTime.Day.Dev2p"}); }
	
	@Override
	public void init()
	{
		ParamsHolder.get().addDeviationListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (checkBox == null) return;
				
				if (DayDataOnOffSettingsPanel.get().isDaysDataShow())
				{
					//rus: блокируем доступность раскладки по дням, если отсутствуют "отклонения после начала/окончания работы"
					checkBox.setEnabled(ParamsHolder.get().isDev2RSelected() || ParamsHolder.get().isDev2PSelected());
					if (!ParamsHolder.get().isDev2RSelected() && !ParamsHolder.get().isDev2PSelected()) checkBox.setSelected(false);
				}
			}
		});
	}

	@Override
	public boolean isSelectedByNumberOnPanel(int iValueNumber) { return iValueNumber == 0 && ParamsHolder.get().isDev2RSelected() || iValueNumber == 1 && ParamsHolder.get().isDev2PSelected(); }

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValueNumber)
	{
		Vector<Integer> xDevValues = null;

		// The cache holds only the pair list, so the rule is looked up again below to learn the
		// absence mode.
		if (getEmpDayValue().getArr(iEmpId, iDay) != null)
		{
			xDevValues = getEmpDayValue().getArr(iEmpId, iDay);
		}
		else
		{
			xDevValues = getIntegerDataArr(iEmpId, iDay);

			getEmpDayValue().setArr(iEmpId, iDay, xDevValues);
		}

		AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId
																																															, WorkUniversalFactory.get().getDayDate(iDay)));
		if (xRule == null) return "";

		// An empty list under a FIXED rule means no matching break on this day.
		if (xDevValues.isEmpty() && AccessRule.AbsenceMode.FIXED.equals(xRule.getAbsenceMode())) return ""; //no deviations for this interval
		// FLOATING returns the not-applicable text even when the cached list has values.
		if (AccessRule.AbsenceMode.FLOATING.equals(xRule.getAbsenceMode())) return Common.getStr("report.universalWorkTime.NotApplicable");

		String sValue = "";
		// Same pair layout as the work-start parser: the delta sits at iDev and the actual gap
		// start at iDev + 1.
		for (int iDev = 0, iDeltaM = 0; iDev < xDevValues.size(); iDev += 2)
		{
			if (iValueNumber == 0 && xDevValues.get(iDev) < 0
					|| iValueNumber == 1 && xDevValues.get(iDev) > 0)
			{
				if (! sValue.isEmpty()) sValue += ", ";
				iDeltaM = Math.abs(xDevValues.get(iDev));
				// Example: break range 720–780 with a gap starting at 705 gives "00:15 (11:45)"
				// for value 0, provided 15 reaches the minimum span.
				if (iDeltaM >= ParamsHolder.get().getDeviationMinSpanM()) sValue += String.format("%02d:%02d"
																								, iDeltaM / 60, iDeltaM % 60) + " ("
																								+ String.format("%02d:%02d"
																									, xDevValues.get(iDev + 1) / 60, xDevValues.get(iDev + 1) % 60) + ")";
			}
		}

		return sValue;
	}

	@Override
	public Vector<Integer> getIntegerDataArr(int iEmpId, int iDay)
	{
		Vector<WorkUniversalFactory.Interval> xMinutesIntervals = new Vector<WorkUniversalFactory.Interval>();
		Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId
																						, iDay
																						, empOvernightMap.get(iEmpId) == null ?
																								false
																								: empOvernightMap.get(iEmpId));

		Vector<Integer> xDevs = new Vector<Integer>();

		if (ParamsHolder.get().isOverDayUsed()) {
			if (xIntervals.size() > 0) {
				// Records whether this day ends in an open interval, which the next day's interval
				// lookup for the employee uses.
				empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size() - 1).finishM == -1);
			}
		}

		// an open interval (finishM == -1) is closed at the last minute of the day
		for (WorkUniversalFactory.Interval interval : xIntervals) xMinutesIntervals.add(new WorkUniversalFactory.Interval(interval.startM
				, interval.finishM != -1 ? interval.finishM : 1439));

		//choose or not working time interval for use it in days of week for deviation calculations
		AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId
																																														, WorkUniversalFactory.get().getDayDate(iDay)));

		if (xRule == null) return xDevs;

		dayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
		if (dayRule == null) return xDevs;

		if (!DayRule.isDayRuleContainsWorkingTime(dayRule)) return xDevs;

		// Example: presence 480–720 and 765–1080 yields one gap 720–765. Zero or one presence
		// interval yields no gaps and so no deviations.
		Vector<WorkUniversalFactory.Interval> xMinutesIntervalsNew = new Vector<WorkUniversalFactory.Interval>();

		// gaps between consecutive presence intervals are taken as the actual breaks
		if (xMinutesIntervals.size() > 1) for (int i = 0; i < xMinutesIntervals.size() - 1; i++)
			xMinutesIntervalsNew.add(new WorkUniversalFactory.Interval(xMinutesIntervals.get(i).finishM, xMinutesIntervals.get(i + 1).startM));

		// Only FIXED rules are compared with break ranges; any other mode leaves the list empty.
		if (AccessRule.AbsenceMode.FIXED.equals(xRule.getAbsenceMode()))
		{
			for (DayTimeRange dtr : dayRule.getBreakArray())
			{ //at break intervals
				for (WorkUniversalFactory.Interval interval : xMinutesIntervalsNew)
				{
					// The gap matches if it starts inside the break range, or starts no later than
					// the range end and ends no earlier than the range start. Only the first
					// matching gap is taken for each range.
					if (interval.startM >= dtr.get1().get() && interval.startM <= dtr.get2().get()
							|| interval.startM <= dtr.get2().get() && interval.finishM >= dtr.get1().get())
					{
						// Example: break range 720–780 and a gap starting at 735 gives delta 15,
						// meaning the break was taken 15 minutes late.
						xDevs.add(interval.startM - dtr.get1().get());
						xDevs.add(interval.startM);
						break;
					}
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
	public boolean isSelectedByNumber(int iValueNumber) { return isSelected && (iValueNumber != 0 || ParamsHolder.get().isDev2RSelected())
																			&& (iValueNumber != 1 || ParamsHolder.get().isDev2PSelected()); }

	@Override
	public int getValuesNumber() { return 2; }
	
	@Override
	public boolean isDeviation() { return true; }
}
