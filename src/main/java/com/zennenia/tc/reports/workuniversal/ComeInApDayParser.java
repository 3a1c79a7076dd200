/*
 * Builds one report cell per employee and day that lists the devices where the employee came in.
 * The day's allowed log lines are filtered down to IN passes. The day rule is then looked up from
 * the employee's access rule for that date. With no working time or a single working range, only
 * the first IN pass counts; with several ranges, the first entry in each range counts. Deviation
 * settings in ParamsHolder can drop entries whose offset from the range start is too small or in
 * an unselected direction. The result is kept in the base class's single-slot cache, so repeat
 * calls for the same employee and day return it directly.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.util.Calendar;
import java.util.Vector;

public class ComeInApDayParser extends DayParser {

	public ComeInApDayParser() {
		super(new String[]{"COMEIN"}, new String[]{"report.universalWorkTime.Day.ComeInAP"});
	}
	
	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue) {
        // The cache holds only the last computed employee/day pair, and get returns null for any
        // other pair, so null means "not computed yet".
        if (this.getEmpDayValue().get(iEmpId, iDay)!=null) {
        	return this.getEmpDayValue().get(iEmpId, iDay);
        }
		
		final Vector<LogLine> xLLs = new Vector<LogLine>();
        final Vector<LogLine> xLLsTemp = WorkUniversalFactory.get().getAllowedLogLinesForEmpDayWithZones(iEmpId, iDay);
        // With no log lines at all the method returns "" without caching it, so the next call for
        // this pair repeats the lookup.
        if (xLLsTemp==null) return "";
        for (LogLine xLL: xLLsTemp) {
        	if (LogEventDispatcher.Direction2.IN.equals(xLL.passInfo.direction)) xLLs.add(xLL) ;
        }
		
		String sValue2 = "";
        StringBuilder xValue = new StringBuilder();
        StringBuilder xValueTime = new StringBuilder();

        // With no IN passes, or with no day rule for the date, the cell stays empty and the empty
        // string is still cached below.
        if( !xLLs.isEmpty() )
        {
            DayRule xDayRule = null;
            final AccessRule xRule = repo.getAccessRule(WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
            if (xRule!=null) {
            	xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
            }
            if( xDayRule != null )
            {
                final Calendar xCalTemp = Common.createCalendar();
                if(!DayRule.isDayRuleContainsWorkingTime(xDayRule) || xDayRule.getWorkArray().size()==1)
                {
                	// Only the first IN pass in the order returned by the factory is considered on
                	// this path.
                	LogLine xLL = xLLs.get(0);
                	DayTimeRange dtr = null;
                	if(DayRule.isDayRuleContainsWorkingTime(xDayRule))
                	    dtr = xDayRule.getWorkArray().get(0);
                	
                	int iDelta = 0;
                	if(dtr!=null)
                	{
                		xCalTemp.setTime(xLL.date);
		                // Entry time becomes minutes since midnight, compared with the range
		                // start: 08:15 gives 495, and with a start of 480 the delta is 15.
		                int iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY) * 60 + xCalTemp.get(Calendar.MINUTE);
		                iDelta = iInTimeM - dtr.get1().get();
                	}
                	// The device is listed when there is no working range, or the deviation filter
                	// is off, or the delta has a selected sign (isDev1RSelected for negative,
                	// isDev1PSelected for positive) and its size reaches the minimum span; the
                	// pass must also carry a positive device id.
                	if ((dtr==null || !ParamsHolder.get().isInOutIfDeviationSelected() ||
                			((ParamsHolder.get().isDev1RSelected() && iDelta<0 || 
                			ParamsHolder.get().isDev1PSelected() && iDelta>0) && Math.abs(iDelta)>=ParamsHolder.get().getDeviationMinSpanM()))
                	    && xLL.passInfo.dev>0)
                		xValue.append(Database.getHwDataHolder().getById(xLL.passInfo.dev).toString());
                }
                else
                {
                    // first entry inside each working range, after the end of the previous range
                    int iDtrFinishM = -1;
                    for( final DayTimeRange dtr : xDayRule.getWorkArray() )
                    {               	
                    	// For each range, the first pass in list order at or before the range end
                    	// and after the previous range's end is chosen; iDtrFinishM starts at -1,
                    	// so the first range has no lower bound.
                    	for( final LogLine xLL : xLLs )
                        {
                            xCalTemp.setTime(xLL.date);
                            int iInTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY) * 60 + xCalTemp.get(Calendar.MINUTE);
                            if(iInTimeM <= dtr.get2().get() && (iDtrFinishM == -1 || iInTimeM > iDtrFinishM))
                            {
                            	int iDelta = iInTimeM - dtr.get1().get();
                            	if ((!ParamsHolder.get().isInOutIfDeviationSelected() ||
                            			((ParamsHolder.get().isDev1RSelected() && iDelta<0 || 
                            			ParamsHolder.get().isDev1PSelected() && iDelta>0) && Math.abs(iDelta)>=ParamsHolder.get().getDeviationMinSpanM()))
                            	    && xLL.passInfo.dev>0)
                            	{
	                                // The time text such as "8:05," serves as a key so that a pass
	                                // picked for two ranges lists its device only once.
	                                final String sTempTime = String.format("%d:%02d,", iInTimeM / 60, iInTimeM % 60);
	                                if (!xValueTime.toString().contains(sTempTime))
	                                {
	                                    xValueTime.append(sTempTime);
	                                    if( xValue.length() > 0 )
	                                        xValue.append(", ");
	                                    xValue.append(Database.getHwDataHolder().getById(xLL.passInfo.dev).toString());
	                                }
                            	}
                                // The search for this range stops at the first pass inside the
                                // window even when the deviation filter rejected it, so a later
                                // pass in the same range is never tried.
                                break;
                            }
                        }
                        // This range's end becomes the lower bound for the next range, so passes
                        // before it are not reused.
                        iDtrFinishM = dtr.get2().get();
                    }
                }
            }
        }
        sValue2 = xValue.toString();
        this.getEmpDayValue().set(iEmpId, iDay, sValue2);
		return sValue2;
	}

	@Override
	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[] { IntervalsSettingsPanel.get(), DeviationSettingsPanel.get() };
	}

	@Override
	protected boolean hasDataByNumber(int iEmpId, int iDay, int iValue) {
		// Overrides the base check: any non-empty device list counts as data, including values the
		// base would treat as empty.
		return !getDataByNumber(iEmpId, iDay, iValue).equals("");
	}
}
