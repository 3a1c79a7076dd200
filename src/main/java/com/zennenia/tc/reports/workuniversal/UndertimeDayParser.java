/*
 * Computes undertime as scheduled minutes minus actual worked minutes, using its own
 * RulesWorkTimeDayParser and ActualWorkTimeDayParser instances, and caches the formatted result
 * per employee and day.
 */
package com.zennenia.tc.reports.workuniversal;

/**
 * Колонка «Недоработки»
 */
public class UndertimeDayParser extends DayParser {
	private ActualWorkTimeDayParser actualParser;
	private RulesWorkTimeDayParser rulesParser;
	
	
	public UndertimeDayParser() {
		super(new String[]{"UNDERTIME"}, 
				new String[]{"report.universalWorkTime.Day.Undertime"});
		this.actualParser = new ActualWorkTimeDayParser();
		this.rulesParser = new RulesWorkTimeDayParser();
	}

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue) {
		if(getEmpDayValue().get(iEmpId, iDay) != null) return getEmpDayValue().get(iEmpId, iDay);
		String sValue = "";
		int iOvertimeM = getIntegerData(iEmpId, iDay);
		// Zero undertime leaves the cell empty rather than showing "0:00".
		if(iOvertimeM > 0) {
			sValue = String.format("%d:%02d", iOvertimeM / 60, iOvertimeM % 60);
		}
		getEmpDayValue().set(iEmpId, iDay, sValue);
		return sValue;
	}
	
	@Override
	public int getIntegerData(int iEmpId, int iDay) {
		int iValueM = rulesParser.getIntegerData(iEmpId, iDay)
				- actualParser.getIntegerData(iEmpId, iDay);
		// Negative differences become 0, and so do values below the minimum deviation span.
		// Example: rules 480 and actual 450 give 30, which is kept with a span of 15 and dropped
		// with a span of 60.
		iValueM = iValueM > 0 ? iValueM : 0;
		iValueM = iValueM >= ParamsHolder.get().getDeviationMinSpanM() ? iValueM : 0;
		return iValueM;
	}
	
	@Override
	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[]{OverDaySettingsPanel.get(), IntervalsSettingsPanel.get(), ODSettingsPanel.get()};
	}
	
	@Override
	protected boolean hasDataByNumber(int iEmpId, int iDay, int iValue) {
		return !(getDataByNumber(iEmpId, iDay, iValue).equals(""));
	}
	
	@Override
	public boolean isEnableForTabel() {
		return true;
	}
}
