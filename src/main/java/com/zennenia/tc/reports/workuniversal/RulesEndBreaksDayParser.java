/*
 * Fills a day column with the end times of the breaks in the employee's day rule, written as H:MM
 * and joined by commas. Floating absence mode shows the not-applicable text. A missing rule, day
 * rule or working time gives an empty string, cached per employee and day.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

public class RulesEndBreaksDayParser extends DayParser
{

	public RulesEndBreaksDayParser()
	{
		super(new String[] { "RULESENDDINNER" }, new String[] { "report.universalWorkTime.Day.EndDinnerRules" });
	}

	private String	rulesBreaksEnds;

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue)
	{
		if (getEmpDayValue().get(iEmpId, iDay) != null)
			return getEmpDayValue().get(iEmpId, iDay);
		
		solve(iEmpId, iDay);
		getEmpDayValue().set(iEmpId, iDay, rulesBreaksEnds);
		
		return rulesBreaksEnds;
	}
	
	private void solve(int iEmpId, int iDay)
	{
		rulesBreaksEnds = "";

		DayRule xDayRule = null;

		AccessRule xRule =
			repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
		if (xRule == null)
			return;
		
		if (AccessRule.AbsenceMode.FLOATING.equals(xRule.getAbsenceMode()))
		{
			rulesBreaksEnds = Common.getStr("report.universalWorkTime.NotApplicable");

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
			// Range ends are the last included minute, so one is added to show the end as a clock
			// time: 839 becomes 840, shown as 14:00. An end of 0 stays 0, and 1439 becomes 1440,
			// shown as 0:00.
			int iEndRuleM = dtr.get2().get()!=0 ?  dtr.get2().get() + 1 :  dtr.get2().get();
			iEndRuleM = iEndRuleM != 1440 ? iEndRuleM : 0 ;
			xSB.append(
				String.format("%d:%02d", 
					iEndRuleM/60, 
					iEndRuleM%60)
				);
		}

		rulesBreaksEnds = xSB.toString();
	}

}
