/*
 * Sums the per-day minutes returned by ActualWorkTimeWithoutDinnerDayParser for an employee over
 * every day index of the report and formats the total as hours and minutes for the
 * TOTALWORKTIMEACTUALWITHOUTDINNER column.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.util.Arrays;

public class WorkTimeActualWithoutDinnerPeriodParser extends PeriodParser {

	public WorkTimeActualWithoutDinnerPeriodParser() {
		super(
			Common.getStr("report.universalWorkTime.Period.TotalWorkTimeActualWithoutDinners"));
	}

	@Override
	public String getDataByNumber(int iEmpId, int iValueNumber) {
		int iWorkTimeSpanWithoutDinnerM = 0;
		ActualWorkTimeWithoutDinnerDayParser xParser = new ActualWorkTimeWithoutDinnerDayParser();
		xParser.getIntegerData(iEmpId, 0);
		Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		xDaysIndexSet = WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		Arrays.sort(xDaysIndexSet);

		for (int iDay : xDaysIndexSet) {
			iWorkTimeSpanWithoutDinnerM += xParser.getIntegerData(iEmpId, iDay);
		}
		// Hours come from integer division by 60 with no upper cap, so 1500 minutes gives "25:00"
		// rather than wrapping into days, and a zero sum gives "0:00".
		return String.format("%d:%02d", iWorkTimeSpanWithoutDinnerM / 60, iWorkTimeSpanWithoutDinnerM % 60);
	}

	@Override
	public String getColumnNameByNumber(int iValueNumber) {
		return "TOTALWORKTIMEACTUALWITHOUTDINNER";
	}

	@Override
	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[] { OverDaySettingsPanel.get(),
			IntervalsSettingsPanel.get(),
			ODSettingsPanel.get() };
	}

}
