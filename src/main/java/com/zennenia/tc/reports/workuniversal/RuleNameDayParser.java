/*
 * Fills a day column with the name of the access rule that applies to the employee on that day,
 * found through WorkUniversalRuleIdCache and cached per employee and day.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;

public class RuleNameDayParser extends DayParser
{

	public RuleNameDayParser()
	{
		super(new String[] { "RULENAME" }, new String[] { "report.universalWorkTime.Day.RuleName" });
	}

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue)
	{
		if (getEmpDayValue().get(iEmpId, iDay) != null)
			return getEmpDayValue().get(iEmpId, iDay);

		// Days without a rule store an empty string, so the lookup is not repeated;
		// hasDataByNumber reads that empty string as no data.
		String sValue = "";

		AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));

		if (xRule != null)
			sValue = xRule.getName();
		
		getEmpDayValue().set(iEmpId, iDay, sValue);

		return sValue;
	}

	@Override
	protected boolean hasDataByNumber(int iEmpId, int iDay, int iValue)
	{
		return !getDataByNumber(iEmpId, iDay, iValue).equals("");
	}

}
