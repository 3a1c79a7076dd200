/*
 * Counts the days whose value from RulesOfficialWorkTimeDayParser is positive across the report's
 * day indexes, returning the count as text for TOTALWORKDAYSNUMBERRULESOFFICIAL, with the same
 * three settings panels as the other period totals in a different order.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.util.Arrays;

public class WorkDaysNumberRulesOfficialPeriodParser extends PeriodParser {

	public WorkDaysNumberRulesOfficialPeriodParser() {
		super(
			Common.getStr("report.universalWorkTime.Period.WorkDaysNumberRulesOfficial"));
	}

	@Override
	public String getDataByNumber(int iEmpId, int iValueNumber) {
		int iWorkDays = 0;
		RulesOfficialWorkTimeDayParser xParser = new RulesOfficialWorkTimeDayParser();
		xParser.getIntegerData(iEmpId, 0);
		Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		xDaysIndexSet = WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		// Sorting fixes the order in which the days are queried, while the resulting count does
		// not depend on that order.
		Arrays.sort(xDaysIndexSet);

		for (int iDay : xDaysIndexSet) {
			iWorkDays += xParser.getIntegerData(iEmpId, iDay) > 0 ? 1 : 0;
		}

		return String.format("%d", iWorkDays);
	}

	@Override
	public String getColumnNameByNumber(int iValueNumber) {
		return "TOTALWORKDAYSNUMBERRULESOFFICIAL";
	}

	@Override
	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[] { ODSettingsPanel.get(),
			OverDaySettingsPanel.get(),
			IntervalsSettingsPanel.get() };
	}
}
