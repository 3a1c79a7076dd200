/*
 * Builds one report cell per employee and day that lists the devices where the employee went out,
 * mirroring the entry parser for OUT passes. It uses the day rule from the employee's access rule
 * for that date. With no working time or a single working range, only the last OUT pass counts,
 * measured against the range end. With several ranges, the latest exit in each range counts.
 * Deviation flags for the end of the day (isDev4RSelected, isDev4PSelected) and the minimum span
 * can suppress entries. The result is cached per employee and day in the base class's single slot.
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

public class ComeOutApDayParser extends DayParser {

	public ComeOutApDayParser() {
		super(new String[]{"COMEOUT"}, new String[]{"report.universalWorkTime.Day.ComeOutAP"});
	}

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue) {
        // A non-null cached value means this exact employee/day pair was the last one computed.
        if (this.getEmpDayValue().get(iEmpId, iDay)!=null) {
        	return this.getEmpDayValue().get(iEmpId, iDay);
        }
		
		final Vector<LogLine> xLLs =  new Vector<LogLine> ();
        final Vector<LogLine> xLLsTemp = WorkUniversalFactory.get().getAllowedLogLinesForEmpDayWithZones(iEmpId, iDay);
        // With no log lines the method returns "" and caches nothing.
        if (xLLsTemp==null) return "";
        for (LogLine xLL: xLLsTemp) {
        	if (LogEventDispatcher.Direction2.OUT.equals(xLL.passInfo.direction)) xLLs.add(xLL) ;
        }
		
		String sValue2 = "";
        StringBuilder xValue = new StringBuilder();
        StringBuilder xValueTime = new StringBuilder();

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
                if( !DayRule.isDayRuleContainsWorkingTime(xDayRule) || xDayRule.getWorkArray().size() == 1 )
                {
                	// Only the last OUT pass in list order is considered on this path.
                	LogLine xLL = xLLs.get(xLLs.size()-1);
                	DayTimeRange dtr = null;
                	if(DayRule.isDayRuleContainsWorkingTime(xDayRule))
                	    dtr = xDayRule.getWorkArray().get(0);
                	
                	int iDelta = 0;
                	if(dtr!=null)
                	{
                		xCalTemp.setTime(xLL.date);
		                int iOutTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY) * 60 + xCalTemp.get(Calendar.MINUTE);
		                // The delta is measured against the range end: an exit at 17:40 (1060)
		                // with an end of 1080 gives -20, an early leave.
		                iDelta = iOutTimeM - dtr.get2().get();
                	}
                	// The device is shown when there is no working range, or the filter is off, or
                	// the delta sign is selected and its size reaches the minimum span; the pass
                	// must also have a positive device id.
                	if ((dtr==null || !ParamsHolder.get().isInOutIfDeviationSelected() ||
                			((ParamsHolder.get().isDev4RSelected() && iDelta<0 || 
                			ParamsHolder.get().isDev4PSelected() && iDelta>0) && Math.abs(iDelta)>=ParamsHolder.get().getDeviationMinSpanM()))
                		&& xLL.passInfo.dev>0)
                		xValue.append(Database.getHwDataHolder().getById(xLL.passInfo.dev).toString());
                }
                else
                {
                    // last exit inside each working range, before the start of the next range
                    int iDtrStartM = -1;
                    for( int iDtrIndex = 0; iDtrIndex < xDayRule.getWorkArray().size(); iDtrIndex++ )
                    {
                    	DayTimeRange dtr = xDayRule.getWorkArray().get(iDtrIndex);

                        // The next range's start bounds this range's exit window, and the last
                        // range has no upper bound (-1). Unlike the entry parser, the bound is
                        // recomputed for each range rather than carried over.
                        if( xDayRule.getWorkArray().size()-1 > iDtrIndex )
                            iDtrStartM = xDayRule.getWorkArray().get(iDtrIndex+1).get1().get();
                        else
                            iDtrStartM = -1;

                        // Scanning backwards picks the latest OUT pass inside the window.
                        for( int i = xLLs.size()-1; i >= 0; i-- )
                        {
                            final LogLine xLL = xLLs.get(i);
                            xCalTemp.setTime(xLL.date);
                            int iOutTimeM = xCalTemp.get(Calendar.HOUR_OF_DAY) * 60 + xCalTemp.get(Calendar.MINUTE);
                            // The window runs from this range's start up to, but not including,
                            // the next range's start. For ranges 8:00-12:00 and 13:00-17:00, an
                            // exit at 12:50 belongs to the first range.
                            if( iOutTimeM >= dtr.get1().get() && (iDtrStartM == -1 || iOutTimeM < iDtrStartM) )
                            {
                            	int iDelta = iOutTimeM - dtr.get2().get();
                            	
                            	if ((!ParamsHolder.get().isInOutIfDeviationSelected() ||
                            			((ParamsHolder.get().isDev4RSelected() && iDelta<0 || 
                            			ParamsHolder.get().isDev4PSelected() && iDelta>0) && Math.abs(iDelta)>=ParamsHolder.get().getDeviationMinSpanM()))
                            		&& xLL.passInfo.dev>0)
                            	{                            
	                                if(iOutTimeM == 1440) iOutTimeM = 0;
	                                // The formatted time is a dedupe key, so the same pass chosen
	                                // for two ranges adds its device once.
	                                final String sTempTime = String.format("%d:%02d,", iOutTimeM / 60, iOutTimeM % 60);
	                                if (!xValueTime.toString().contains(sTempTime))
	                                {
	                                    xValueTime.append(sTempTime);
	                                    if( xValue.length() > 0 )
	                                        xValue.append(", ");
	                                    xValue.append(Database.getHwDataHolder().getById(xLL.passInfo.dev).toString());
	                                }
                            	}
                                // Only the latest pass inside the window is tried, whether or not
                                // the filter accepted it.
                                break;
                            }
                        }

                    }


                }
            }
        }
        sValue2 = xValue.toString();
        // The result is cached even when empty, so repeat calls for this pair skip the log lookup.
        this.getEmpDayValue().set(iEmpId, iDay, sValue2);
		return sValue2;
	}

	@Override
	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[] { IntervalsSettingsPanel.get(), DeviationSettingsPanel.get() };
	}

	@Override
	protected boolean hasDataByNumber(int iEmpId, int iDay, int iValue) {
		// Any non-empty device list counts as data here, unlike the base check, which also rejects
		// "0" and zero times.
		return !getDataByNumber(iEmpId, iDay, iValue).equals("");
	}

}
