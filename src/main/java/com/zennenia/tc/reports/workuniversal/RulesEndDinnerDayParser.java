/*
 * Fills the end-dinner rules cell of the universal work-time report for each employee and day. It
 * uses the same flow as the begin-dinner parser: a cached value wins. Otherwise solve looks up the
 * rule for the date of the day's first log line and shows a time only if that date's day rule
 * contains working time.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.RuleDataItem;

import java.util.Vector;

public class RulesEndDinnerDayParser extends DayParser 
{
	private boolean m_bShow;
	/**
	 * Scratch state written by solve and read right after by getDataByNumber within the same call.
	 */
	private int m_iRulesTimeM;
		
	public RulesEndDinnerDayParser()
	{
        super
        (
        	new String[]{"RULESENDDINNER"},
        	new String[]{Common.getStr("report.universalWorkTime.Day.EndDinnerRules")}
        );
	}
	
	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iiValue)
	{
        if (this.getEmpDayValue().get(iEmpId, iDay) != null)
        {
        	return this.getEmpDayValue().get(iEmpId, iDay);
        }
                
        solve(iEmpId, iDay);
        
        String sValue = "";
        if (m_bShow)
        {
        	sValue = String.format("%d:%02d", m_iRulesTimeM/60, m_iRulesTimeM%60); 
        }

        this.getEmpDayValue().set(iEmpId, iDay, sValue);  
        return sValue; 
	}	
	
	private void solve(int iEmpId, int iDay)
	{
        // Reset first so values from a previously solved day never carry over into this one.
        m_iRulesTimeM = 0;        
        m_bShow = false;
        
        DayRule xDayRule = null;
        Vector<LogLine> xLogLinesForDay = WorkUniversalFactory.get().getLogLinesByDays().get(iDay);
        RuleDataItem xRule = null;

        try
        {
        	xRule = WorkUniversalRuleCache.get().getRule
        	(
        		WorkUniversalRuleIdCache.get().getRuleId(iEmpId, xLogLinesForDay.get(0).date)
        	);
        }
        catch (Exception xE)
        {
        	// Any lookup failure, including a day without log lines, ends here and yields an empty
        	// cell.
        	Common.logException(xE);
        	xE.printStackTrace();
        }
        
        if (xRule == null)
        {
        	return;
        }
        
        xDayRule = xRule.getDayRuleForDate(xLogLinesForDay.get(0).date);
        if (xDayRule == null)
        {
        	return;
        }
        
        if (!DayRule.isDayRuleContainsWorkingTime(xDayRule) )
        {
        	return;
        }
        m_bShow = true;
        
        // the shown time is always zero for a working day
        m_iRulesTimeM = 0;
    }
}
