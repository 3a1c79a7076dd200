/*
 * Sums the per-day rules work minutes from RulesWorkTimeDayParser over the sorted day indexes and
 * formats them as hours and minutes for the TOTALWORKTIMERULES column; unlike the other period
 * totals, it does not override getSettingsPanels.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.util.Arrays;

public class WorkTimeRulesPeriodParser extends PeriodParser {

	public WorkTimeRulesPeriodParser() {
		super(
			Common.getStr("report.universalWorkTime.Period.TotalWorkTimeRules"));
	}

	@Override
	public String getDataByNumber(int iEmpId, int iValueNumber) {
		int iWorkTimeRulesM = 0;
		RulesWorkTimeDayParser xParser = new RulesWorkTimeDayParser();
		Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		xDaysIndexSet = WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		Arrays.sort(xDaysIndexSet);

		for (int iDay : xDaysIndexSet) {
			iWorkTimeRulesM += xParser.getIntegerData(iEmpId, iDay);
		}

		// For example, two days of 480 and 240 minutes total 720, which is formatted as "12:00".
		return String.format("%d:%02d", iWorkTimeRulesM / 60, iWorkTimeRulesM % 60);
	}

	@Override
	public String getColumnNameByNumber(int iValueNumber) {
		return "TOTALWORKTIMERULES";
	}
}
