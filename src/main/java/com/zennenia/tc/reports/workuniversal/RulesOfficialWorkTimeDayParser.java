/*
 * Computes the scheduled work minutes for one employee and day for the official-time column. solve
 * sums the rule-derived intervals up to the first open one. In floating-absence mode it then
 * deducts the part of the floating break not already covered by unjustified absences. Results pass
 * through the fields show and workTimeSpanWithoutDinnerM, so each public method zeroes the total,
 * calls solve and reads the fields right after. solve also writes the per-employee overnight flag
 * that the next call for that employee passes to the interval lookup, so results depend on the
 * order in which days are processed.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;

import java.util.Vector;

/**
 * Парсер для колонки «Рабочее время по графику (официальное)».
 */
public class RulesOfficialWorkTimeDayParser extends DayParser {
	private boolean show = false;
	/**
	 * Running total in minutes; solve adds to it with +=, so callers must reset it to 0 before
	 * each call or the previous day's value would be included.
	 */
	private int workTimeSpanWithoutDinnerM;

	public RulesOfficialWorkTimeDayParser() {
		super(new String[]{"RULESOFFICIALWORKTIME"}, 
				new String[]{"report.universalWorkTime.Day.WorkTimeRulesOfficial"});
	}

	private void solve(int iEmpId, int iDay) {
		show = false;
		Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get()
				.getIntervalsRulesByEmpDay(iEmpId, iDay, empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));
    if(ParamsHolder.get().isOverDayUsed()) {
      if(xIntervals.isEmpty()) {
        empOvernightMap.put(iEmpId, false);
      }
      if(xIntervals.size()>0) { 
        // A last interval with finishM -1 is still open at day end, so the next day's lookup is
        // told the shift carries over; an empty day or a closed last interval clears the flag.
        if(xIntervals.get(xIntervals.size()-1).finishM == -1) {
          empOvernightMap.put(iEmpId, true);
        }
        else {
          empOvernightMap.put(iEmpId, false);
        }
      }
    }
    show = xIntervals.size() > 0;
		if(show == false) return;
		
		//суммируем продолжительность интервалов до первого незакрытого
		for(WorkUniversalFactory.Interval interval : xIntervals) {
			// Stops at the first open interval, so neither it nor any later interval adds to the
			// total.
			if(interval.finishM == -1) break;
			workTimeSpanWithoutDinnerM += interval.finishM - interval.startM;
		}

    //уменьшаем за счет плавающего перерыв с учетом опозданий
    DayRule xDayRule = null; 
    AccessRule xRule = repo.getAccessRule(
        WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
    if(xRule != null) {
      if(AccessRule.AbsenceMode.FLOATING.equals(xRule.getAbsenceMode())) {
        // The plain interval sum is kept aside and the field is cleared, because the floating
        // branch writes the final value from this saved sum.
        int iWorkTimeSpanWithoutDinnerM = workTimeSpanWithoutDinnerM;
        workTimeSpanWithoutDinnerM = 0;
        xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
        if(xDayRule != null) {
          Vector<WorkUniversalFactory.AbsenceInterval> xRawAbsenceIntervals =
              WorkUniversalFactory.get().getRawAbsenceIntervals(iEmpId, iDay, xIntervals);
          
          Vector<WorkUniversalFactory.AbsenceInterval> xAbsenceIntervals = WorkUniversalFactory.get()
              .justifyAbsenceIntervals(xRawAbsenceIntervals, xDayRule);
          int iRawAbsenceIntervalsValue = xRawAbsenceIntervals.stream().mapToInt(I->I.finishM-I.startM).sum();
          int iAbsenceIntervalsValue = xAbsenceIntervals.stream().mapToInt(I->I.finishM-I.startM).sum();
          int iFloatingAbsenceDelta = iRawAbsenceIntervalsValue-iAbsenceIntervalsValue < 0 ? 0 : iRawAbsenceIntervalsValue-iAbsenceIntervalsValue;

          // Example: raw absences of 90 minutes with 60 justified leave 30 unjustified; a
          // 60-minute floating break minus those 30 deducts 30, so 480 worked minutes become 450.
          // Each subtraction is clamped at 0.
          iFloatingAbsenceDelta = 
              xDayRule.getBreakDayTimeFloating().getDurationsTotal()-iFloatingAbsenceDelta < 0 ? 
              0 : xDayRule.getBreakDayTimeFloating().getDurationsTotal()-iFloatingAbsenceDelta;
          
          workTimeSpanWithoutDinnerM = iWorkTimeSpanWithoutDinnerM-iFloatingAbsenceDelta < 0 ? 0 : iWorkTimeSpanWithoutDinnerM-iFloatingAbsenceDelta;
        }
      }
    }

	}
	
	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue) {
		// A cached string for this employee and day is returned without recomputing, so the
		// overnight flag is not touched on repeat calls.
		if(getEmpDayValue().get(iEmpId, iDay) != null) return getEmpDayValue().get(iEmpId, iDay);
		
		workTimeSpanWithoutDinnerM = 0;
		solve(iEmpId, iDay);
		String sValue;
		if(show) {
			// Hours, then zero-padded minutes, e.g. 450 becomes "7:30".
			sValue = String.format("%d:%02d", workTimeSpanWithoutDinnerM / 60, workTimeSpanWithoutDinnerM % 60);
		} else {
			sValue = "";
		}
		getEmpDayValue().set(iEmpId, iDay, sValue);
		return sValue;
	}
	
	@Override
	public int getIntegerData(int iEmpId, int iDay) {
		// Unlike getDataByNumber, this bypasses the cache and recomputes, which also rewrites the
		// overnight flag; a day with no intervals gives 0.
		workTimeSpanWithoutDinnerM = 0;
		solve(iEmpId, iDay);
		if(show) {
			return workTimeSpanWithoutDinnerM;
		}
		return 0;
	}
	
	@Override
	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[]{ODSettingsPanel.get(), OverDaySettingsPanel.get(), IntervalsSettingsPanel.get()};
	}
	
	@Override
	public boolean isEnableForTabel() {
		return true;
	}
}
