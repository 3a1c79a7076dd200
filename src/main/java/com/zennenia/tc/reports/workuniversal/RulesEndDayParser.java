/*
 * Fills a day column with the end times of the work ranges in the employee's day rule, written as
 * H:MM and joined by commas. A missing rule, day rule or working time gives an empty string,
 * cached per employee and day.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

public class RulesEndDayParser extends DayParser
{

	public RulesEndDayParser()
	{
		super(new String[] { "RULESEND" }, new String[] { "report.universalWorkTime.Day.EndRules" });
	}

	private String	value;

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iiValue)
	{
		if (getEmpDayValue().get(iEmpId, iDay) != null)
			return getEmpDayValue().get(iEmpId, iDay);

		solve(iEmpId, iDay);

		getEmpDayValue().set(iEmpId, iDay, value);

		return value;
	}

	private void solve(int iEmpId, int iDay)
	{
		value = "";
		
		DayRule xDayRule = null;
		
		AccessRule xRule =
			repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
		if (xRule == null)
			return;

		xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));

		if (xDayRule == null)
			return;

		if (!(DayRule.isDayRuleContainsWorkingTime(xDayRule)))
			return;
		
		StringBuilder xSB = new StringBuilder();
		for(DayTimeRange dtr: xDayRule.getWorkArray())
		{
			if(xSB.length() > 0 ) xSB.append(", ");
			// Work ranges end on their last included minute, so 1079 becomes 1080, shown as 18:00.
			// An end at 1439 wraps to 0:00, and an end of 0 stays 0:00.
			int iEndRuleM = dtr.get2().get()!=0 ?  dtr.get2().get() + 1 :  0;
			iEndRuleM = iEndRuleM != 1440 ? iEndRuleM : 0 ;
			xSB.append(
				String.format("%d:%02d", 
					iEndRuleM/60, 
					iEndRuleM%60)
				);
		}
		value = xSB.toString();
	}

}
