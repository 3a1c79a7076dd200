/*
 * Totals one employee's minutes from a fresh day parser over every day index the factory holds,
 * and formats the sum as hours and minutes for one report column. It also gives that column's name
 * and lists three settings panels.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;

import java.util.Arrays;

/**
 * Параметр содержит в себе учтенное OD в рабочее время
 *
 */
public class RulesOfficialWorkTimePeriodParser extends PeriodParser {
	public RulesOfficialWorkTimePeriodParser() {
		super(Common.getStr("report.universalWorkTime.Period.TotalWorkTimeRulesOfficial"));
	}

	@Override
	public String getDataByNumber(int iEmpId, int iValueNumber) {
		int iTotalRulesTimeM = 0;
		RulesOfficialWorkTimeDayParser xRulesParser = new RulesOfficialWorkTimeDayParser();
		xRulesParser.getIntegerData(iEmpId, 0);
		
        Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
        WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
        // Days are visited in ascending index order.
        Arrays.sort(xDaysIndexSet);
		
		for (int iDay : xDaysIndexSet) {
			iTotalRulesTimeM += xRulesParser.getIntegerData(iEmpId, iDay);
		}
		// Minutes become hours and zero-padded minutes, e.g. 125 gives "2:05".
		return String.format("%d:%02d", iTotalRulesTimeM/60, iTotalRulesTimeM%60);
	}

	@Override
	public String getColumnNameByNumber(int iValueNumber) {
		return "TOTALWORKTIMERULESOFFICIAL";
	}

    @Override
    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[] {ODSettingsPanel.get(), OverDaySettingsPanel.get(), IntervalsSettingsPanel.get()};
    }
}
