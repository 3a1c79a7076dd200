/*
 * Fills a day column with the start times of the breaks in the employee's day rule, written as
 * H:MM and joined by commas. Rules in floating absence mode show the not-applicable text. A
 * missing rule, day rule or working time gives an empty string, which is cached like any other
 * result.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

public class RulesBeginBreaksDayParser extends DayParser
{

	public RulesBeginBreaksDayParser()
	{
		super(new String[] { "RULESBEGINDINNER" }, new String[] { "report.universalWorkTime.Day.BeginDinnerRules" });
	}

	/**
	 * Scratch result that solve writes and getDataByNumber reads right after; it holds only the
	 * last day computed.
	 */
	private String	rulesBreaksStarts;

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue)
	{
		if (getEmpDayValue().get(iEmpId, iDay) != null)
			return getEmpDayValue().get(iEmpId, iDay);
		
		solve(iEmpId, iDay);
		getEmpDayValue().set(iEmpId, iDay, rulesBreaksStarts);
		
		return rulesBreaksStarts;
	}
	
	private void solve(int iEmpId, int iDay)
	{
		rulesBreaksStarts = "";

		DayRule xDayRule = null;

		AccessRule xRule =
			repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
		if (xRule == null)
			return;
		
		if (AccessRule.AbsenceMode.FLOATING.equals(xRule.getAbsenceMode()))
		{
			rulesBreaksStarts = Common.getStr("report.universalWorkTime.NotApplicable");

			return;
		}
		
		xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));

		if (xDayRule == null)
			return;
		
		if (!(DayRule.isDayRuleContainsWorkingTime(xDayRule)))
		{
			return;
		}
		
		StringBuilder xSB = new StringBuilder();
		for(DayTimeRange dtr: xDayRule.getBreakArray())
		{
			if(xSB.length() > 0 ) xSB.append(", ");
			// Times are minutes from midnight, so 780 gives 13:00 and 545 gives 9:05.
			xSB.append(String.format("%d:%02d", dtr.get1().get()/60, dtr.get1().get()%60));
		}

		rulesBreaksStarts = xSB.toString();
	}
}
