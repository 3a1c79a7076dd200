/*
 * Counts the days on which ActualWorkTimeDayParser reports positive minutes for an employee across
 * the report's day indexes, and returns that count as plain text for the TOTALWORKDAYSNUMBERACTUAL
 * column.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.util.Arrays;

public class WorkDaysNumberActualPeriodParser extends PeriodParser {

	public WorkDaysNumberActualPeriodParser() {
		super(
			Common.getStr("report.universalWorkTime.Period.WorkDaysNumberActual"));
	}

	@Override
	public String getDataByNumber(int iEmpId, int iValueNumber) {
		int iWorkDaysNumberActual = 0;
		ActualWorkTimeDayParser xParser = new ActualWorkTimeDayParser();
		xParser.getIntegerData(iEmpId, 0);
		Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		xDaysIndexSet = WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		Arrays.sort(xDaysIndexSet);

		for (int iDay : xDaysIndexSet) {
			// A day adds one only when its minutes exceed zero, so zero or negative days are
			// skipped; e.g. day values 480, 0 and 30 give a count of 2.
			iWorkDaysNumberActual += xParser.getIntegerData(iEmpId, iDay) > 0 ? 1 : 0;
		}

		return Integer.toString(iWorkDaysNumberActual);
	}

	@Override
	public String getColumnNameByNumber(int iValueNumber) {
		return "TOTALWORKDAYSNUMBERACTUAL";
	}

	@Override
	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[] { OverDaySettingsPanel.get(),
			IntervalsSettingsPanel.get(),
			ODSettingsPanel.get() };
	}
}
