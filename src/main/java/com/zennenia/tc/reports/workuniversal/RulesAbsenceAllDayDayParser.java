/*
 * Decides, per employee and day, whether the employee was absent for the whole working time of
 * that day's access rule. Logged intervals from WorkUniversalFactory are marked into a 1440-minute
 * array, and the rule's work minutes minus its breaks go into a second one. Any overlap between
 * the two means the employee was not absent. The text result is cached per employee and day, while
 * the integer form is recomputed each time.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.util.Arrays;
import java.util.Vector;

public class RulesAbsenceAllDayDayParser extends DayParser
{

	public RulesAbsenceAllDayDayParser()
	{
		super(new String[] { "RULESABSENCEALLDAY" }, 
			new String[] { "report.universalWorkTime.Day.RulesAbsenceAllDay" });
	}
	// Marks the minutes of the day covered by the employee's logged intervals
	private void logLinesProcessing(int iEmpId, int iDay, byte [] xDayMinutesArr)
	{
		int iEntryM  = -1;
		int iOutM  = -1;
		// The overnight flag saved for this employee by the previous call decides how this day's
		// intervals are built, so results depend on the order in which days are requested.
		Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId, iDay, 
			empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId).booleanValue());
		for(WorkUniversalFactory.Interval interval: xIntervals )
		{
			iEntryM  = interval.startM ;
			// An open interval (-1) or one ending at 1439 runs to the end of the day, so minute
			// 1439 gets marked. For example, an interval from 540 to 600 marks minutes 540 to 599.
			iOutM  = ((interval.finishM  == -1) || (interval.finishM  == 1439))? 
				1440 : interval.finishM ;
			for(int i = iEntryM ; (i < iOutM) && (i <= 1439) && (i >=0) ; i++)
				xDayMinutesArr[i] = 1;
		}
		if(ParamsHolder.get().isOverDayUsed() && (xIntervals.size() > 0))
		{
			// Only when over-day is used: records whether the last interval is still open (-1),
			// for the employee's next call.
			empOvernightMap.put(iEmpId, (xIntervals.get(xIntervals.size() - 1).finishM  == -1));
		}
	}
	// True when no logged minute falls into the rule's working time outside breaks
	private boolean solve(int iEmpId, int iDay)
	{
		byte [] xDayMinutesArr = new byte[1440];
		Arrays.fill(xDayMinutesArr, 0, 1440 , (byte)0);
		logLinesProcessing(iEmpId, iDay, xDayMinutesArr);	
		AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
		// No rule, no day rule, or a day without working time all count as not absent.
		if (xRule == null)
			return false;
		DayRule xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
		if(xDayRule == null)  return false;
		
		if(!DayRule.isDayRuleContainsWorkingTime(xDayRule)) return false;
		// Rule ranges include both ends. Example: work 540-1079 with a break at 780-839; a log
		// covering only 800-830 falls wholly in the break, so the day still counts as an all-day
		// absence.
		byte [] xDayMinutesRuleWorkArr = new byte[1440];
		Arrays.fill(xDayMinutesRuleWorkArr, 0, 1440 , (byte)0);
		for(DayTimeRange dtr: xDayRule.getWorkArray())
			for(int i = dtr.get1().get(); i <= dtr.get2().get(); i++)
				xDayMinutesRuleWorkArr[i] = 1;
		for(DayTimeRange dtr: xDayRule.getBreakArray())
			for(int i = dtr.get1().get(); i <= dtr.get2().get(); i++)
				xDayMinutesRuleWorkArr[i] = 0;
		for(int i = 0; i < 1440; i++)
			if((xDayMinutesArr[i] == 1) && (xDayMinutesRuleWorkArr[i] == 1))
				return false;
		return true;
	}

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue)
	{
		if (getEmpDayValue().get(iEmpId, iDay) != null)
			return getEmpDayValue().get(iEmpId, iDay);

		boolean isAllDayAbsence = solve(iEmpId, iDay);

		String sValue;
		if(isAllDayAbsence) 
			sValue = Common.getStr("common.yes");
		else
			sValue = "";
		
		getEmpDayValue().set(iEmpId, iDay, sValue);

		return sValue;
	}

	@Override
	public int getIntegerData(int iEmpId, int iDay)
	{
		// Skips the cache and runs solve again, which re-marks the logs and may update the
		// overnight flag.
		return solve(iEmpId, iDay) ? 1 : 0;
	}

	@Override
	public SettingsPanel[] getSettingsPanels()
	{
		return new SettingsPanel[] { IntervalsSettingsPanel.get(), 
			OverDaySettingsPanel.get(),
			ODSettingsPanel.get()};
	}

}
