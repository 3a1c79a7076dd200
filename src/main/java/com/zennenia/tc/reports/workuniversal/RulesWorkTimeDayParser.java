/*
 * Computes the scheduled workday length for an employee and day from the day rule of the
 * employee's access rule. The length is the sum of work ranges minus the sum of break ranges, in
 * minutes. solve fills the fields that both public methods read.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

/**
 * Колонка с продолжительностью рабочего дня согласно графику
 */
public class RulesWorkTimeDayParser extends DayParser {
	private int rulesWorkTimeSpanM;
	private boolean show;
	public RulesWorkTimeDayParser() {
		super(new String[]{"RULESWORKTIME"}, 
				new String[]{"report.universalWorkTime.Day.WorkTimeRules"});
	}

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue) {
		if(getEmpDayValue().get(iEmpId, iDay) != null) return getEmpDayValue().get(iEmpId, iDay);
		solve(iEmpId, iDay);
		String sValue;
		if(show) {
			sValue = String.format("%d:%02d", rulesWorkTimeSpanM / 60, rulesWorkTimeSpanM % 60);
		} else {
			sValue = "";
		}
		getEmpDayValue().set(iEmpId, iDay, sValue);
		return sValue;
	}

	private void solve(int iEmpId, int iDay) {
		// Both fields are reset here, so callers need no setup before calling solve.
		rulesWorkTimeSpanM = 0;
		show = false;
		DayRule xDayRule = null; 
		AccessRule xRule = repo.getAccessRule(
				WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
		// No access rule, no day rule, or a day rule without working time leaves show false and
		// the total 0, so the cell is empty.
		if(xRule == null) return;
		xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
		if(xDayRule == null) return;
		if(!DayRule.isDayRuleContainsWorkingTime(xDayRule)) return;
		show = true;
		if(xDayRule.getWorkArray() != null) {
      for(DayTimeRange xDTR : xDayRule.getWorkArray()) {
        // A range with a nonzero end counts end+1-start, e.g. 540 to 1079 gives 540 minutes; an
        // end of 0 counts end-start. Break ranges are subtracted the same way below.
        rulesWorkTimeSpanM += xDTR.get2().get()!=0 ? xDTR.get2().get()+1-xDTR.get1().get() : xDTR.get2().get()-xDTR.get1().get();
      }
    }
		if(xDayRule.getBreakArray() != null) {
      for(DayTimeRange xDTR : xDayRule.getBreakArray()) {
        rulesWorkTimeSpanM -= xDTR.get2().get()!=0 ? xDTR.get2().get()+1-xDTR.get1().get() : xDTR.get2().get()-xDTR.get1().get();
      }
		}
	}

	@Override
	public int getIntegerData(int iEmpId, int iDay) {
		solve(iEmpId, iDay);
		// Bypasses the cache and returns 0 when solve found nothing to show.
		return rulesWorkTimeSpanM;
	}
	
	@Override
	public boolean isEnableForTabel() {
		return true;
	}
}
