/*
 * Reports overtime as actual worked minutes minus rule minutes, clamped at zero and dropped below
 * the deviation minimum span. Each day's cell is formatted as H:MM and cached through
 * getEmpDayValue().
 */
package com.zennenia.tc.reports.workuniversal;

public class OvertimeDayParser extends DayParser {

    /**
     * These are private parser instances whose caches are separate from any other parser of the
     * same type.
     */
    private ActualWorkTimeDayParser actualParser = new ActualWorkTimeDayParser();
    private RulesWorkTimeDayParser rulesParser = new RulesWorkTimeDayParser();

    public OvertimeDayParser() {
        super(new String[] { "OVERTIME" }, new String[] { "report.universalWorkTime.Day.Overtime" });
    }

    @Override
    public String getDataByNumber(int iEmpId, int iDay, int iValue) {
        if (getEmpDayValue().get(iEmpId, iDay) != null) {
            return getEmpDayValue().get(iEmpId, iDay);
        }
        
        String sValue = "";
        int iOvertimeM = getIntegerData(iEmpId, iDay);
        // Zero overtime leaves the cell empty, so hasDataByNumber returns false.
        if(iOvertimeM>0) {
            sValue = String.format("%d:%02d", iOvertimeM / 60, iOvertimeM % 60);    
        }

        getEmpDayValue().set(iEmpId, iDay, sValue);
        
        return sValue;
    }
    

    @Override
    public int getIntegerData(int iEmpId, int iDay) {
        // For example, 540 actual − 480 rule = 60. With a minimum span of 15 this stays 60
        // ("1:00"). With a span of 70 it becomes 0.
        int iValueM = actualParser.getIntegerData(iEmpId, iDay) - rulesParser.getIntegerData(iEmpId, iDay);
        iValueM = iValueM > 0 ? iValueM : 0;
        iValueM = iValueM >= ParamsHolder.get().getDeviationMinSpanM() ? iValueM : 0;
        return iValueM;
    }
    
    @Override
    public boolean isEnableForTabel() {
        return true;
    }
    

    @Override
    public SettingsPanel[] getSettingsPanels() {
        return new SettingsPanel[] { OverDaySettingsPanel.get(), IntervalsSettingsPanel.get(), ODSettingsPanel.get() };
    }

    @Override
    protected boolean hasDataByNumber(int iEmpId, int iDay, int iValue) {
        return !getDataByNumber(iEmpId, iDay, iValue).equals("");
    }

}
