/*
 * Sums an employee's per-day undertime minutes from UndertimeDayParser over the report's day
 * indexes and formats the total as hours and minutes for the TOTALUNDERTIME column, leaving the
 * cell empty when nothing is owed.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.util.Arrays;

public class UndertimePeriodParser extends PeriodParser {

	public UndertimePeriodParser() {
		super(
			Common.getStr("report.universalWorkTime.Period.TotalUndertime"));
	}

	@Override
	public String getDataByNumber(int iEmpId, int iValueNumber) {
		int iUndertimeM = 0;
		UndertimeDayParser xParser = new UndertimeDayParser();
		xParser.getIntegerData(iEmpId, 0);
		Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		xDaysIndexSet = WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		Arrays.sort(xDaysIndexSet);

		for (int iDay : xDaysIndexSet) {
			iUndertimeM += xParser.getIntegerData(iEmpId, iDay);
		}

		String sValue = "";

		// Only a positive total is formatted, e.g. 95 minutes gives "1:35"; a zero or negative
		// total returns the empty string.
		if (iUndertimeM > 0) {
			sValue = String.format("%d:%02d", iUndertimeM / 60, iUndertimeM % 60);
		}

		return sValue;
	}

	@Override
	public String getColumnNameByNumber(int iValueNumber) {
		return "TOTALUNDERTIME";
	}

	@Override
	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[] { OverDaySettingsPanel.get(),
			IntervalsSettingsPanel.get(),
			ODSettingsPanel.get() };
	}

}
