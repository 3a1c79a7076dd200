/*
 * Fills a day column with the start times of the work ranges in the employee's day rule, written
 * as H:MM and joined by commas; ranges starting at 540 and 840 give "9:00, 14:00". There is no
 * floating-mode case here. A missing rule, day rule or working time gives an empty string, cached
 * like any result.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

public class RulesBeginDayParser extends DayParser
{

	public RulesBeginDayParser()
	{
		super(new String[] { "RULESBEGIN" }, new String[] { "report.universalWorkTime.Day.BeginRules" });
	}

	/**
	 * Set by solve and read by getDataByNumber straight after.
	 */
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
			xSB.append(String.format("%d:%02d", dtr.get1().get()/60, dtr.get1().get()%60));
		}
		value = xSB.toString();
	}
}
