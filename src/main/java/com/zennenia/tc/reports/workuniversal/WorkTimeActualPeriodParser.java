/*
 * Sums an employee's actual work minutes from ActualWorkTimeDayParser over every day index of the
 * report and formats the total as hours and minutes for the TOTALWORKTIMEACTUAL column.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.util.Arrays;

public class WorkTimeActualPeriodParser extends PeriodParser {

	public WorkTimeActualPeriodParser() {
		super(
			Common.getStr("report.universalWorkTime.Period.TotalWorkTimeActual"));
	}

	@Override
	public String getDataByNumber(int iEmpId, int iValueNumber) {
		int iWorkTimeSpanM = 0;
		ActualWorkTimeDayParser xParser = new ActualWorkTimeDayParser();
		xParser.getIntegerData(iEmpId, 0);
		Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		xDaysIndexSet = WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		Arrays.sort(xDaysIndexSet);

		for (int iDay : xDaysIndexSet) {
			iWorkTimeSpanM += xParser.getIntegerData(iEmpId, iDay);
		}
		// Unlike the undertime total, a zero sum is still shown, as "0:00"; minutes are
		// zero-padded to two digits, so 605 minutes gives "10:05".
		return String.format("%d:%02d", iWorkTimeSpanM / 60, iWorkTimeSpanM % 60);
	}

	@Override
	public String getColumnNameByNumber(int iValueNumber) {
		return "TOTALWORKTIMEACTUAL";
	}

	@Override
	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[] { OverDaySettingsPanel.get(),
			IntervalsSettingsPanel.get(),
			ODSettingsPanel.get() };
	}

}
