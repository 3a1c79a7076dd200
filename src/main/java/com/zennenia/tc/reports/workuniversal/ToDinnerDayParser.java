/*
 * Finds the actual start times of the daily break for an employee and day and returns them as a
 * comma-separated "H:MM" list, cached per employee and day. Attendance intervals come from
 * WorkUniversalFactory; when overnight handling is on, they also update the per-employee overnight
 * flag used by the next call. With a floating-absence rule, the starts of absence stretches not
 * justified by the day rule are listed. Otherwise, for each scheduled break, the end of the
 * attendance interval before it is reported, with an optional deviation filter. Days without an
 * access rule or working time give an empty string.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;
import com.zennenia.tc.rules.DayTimeRange;

import java.util.Arrays;
import java.util.Vector;

/**
 * Парсер для колонки «Начало дневного перерыва действительное».
 */
public class ToDinnerDayParser extends DayParser {
	public ToDinnerDayParser() {
		super(new String[]{"TODINNER"}, 
				new String[]{"report.universalWorkTime.Day.BeginDinnerActual"});
	}

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue) {
		if(getEmpDayValue().get(iEmpId, iDay) != null) return getEmpDayValue().get(iEmpId, iDay);
		
		Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get()
				.getIntervalsByEmpDay(iEmpId, iDay, empOvernightMap.get(iEmpId) == null ? false : empOvernightMap.get(iEmpId));
    if(ParamsHolder.get().isOverDayUsed() && xIntervals.size()>0) { 
      // True only when the last interval is still open at day end.
      empOvernightMap.put(iEmpId, xIntervals.get(xIntervals.size()-1).finishM == -1 ? true : false);
    }
		Vector<WorkUniversalFactory.Interval> xMinutesIntervals = new Vector<>();
		for(WorkUniversalFactory.Interval interval : xIntervals) {
			// Copies with open finishes capped at 1439 (23:59), so the fixed-break search can
			// compare finish times as numbers.
			xMinutesIntervals.add(
					new WorkUniversalFactory.Interval(
							interval.startM, interval.finishM != -1 ? interval.finishM : 24*60-1));
		}
		DayRule xDayRule = null; 
		AccessRule xRule = repo.getAccessRule(
				WorkUniversalRuleIdCache.get().getRuleId(iEmpId, WorkUniversalFactory.get().getDayDate(iDay)));
		String sValue = "";
		StringBuilder xValue = new StringBuilder();
		
		if(xRule != null) {//если у сотрудника есть правило в зависимости от того плавающие перерывы или нет, делаем таблицу отсечения факта опозданий и перерывов
			xDayRule = xRule.getDayRuleForDate(WorkUniversalFactory.get().getDayDate(iDay));
			if(xDayRule != null && DayRule.isDayRuleContainsWorkingTime(xDayRule)) {
				if(AccessRule.AbsenceMode.FLOATING.equals(xRule.getAbsenceMode())) { //плавающие перерывы
					if(!xIntervals.isEmpty()) {
						Vector<WorkUniversalFactory.AbsenceInterval> xRawAbsenceIntervals =
								WorkUniversalFactory.get().getRawAbsenceIntervals(iEmpId, iDay, xIntervals);
						
						Vector<WorkUniversalFactory.Interval> xAbsenceIntervals = new Vector<>();
						xAbsenceIntervals.addAll(WorkUniversalFactory.get()
						.justifyAbsenceIntervals(xRawAbsenceIntervals, xDayRule));
						
						
						// One flag per minute of the day; after the two passes below, only
						// unjustified absence minutes stay at 1.
						byte[] xDayMinutesArr = new byte[24*60];//отрезок 00:00-23:59 в минутах
						Arrays.fill(xDayMinutesArr, 0, 24*60, (byte) 0);
						
						//отметить единицами минуты всех исходных интервалов отсутствия
						for(WorkUniversalFactory.Interval interval : xRawAbsenceIntervals) {
							int iEntryM = interval.startM;
							int iOutM = interval.finishM != -1 ? interval.finishM : 24*60;
							// The bounds keep indexes in 0..1439; an open finish (-1) runs to the
							// end of the day.
							for(int i=iEntryM;i<iOutM&&i<=24*60-1&&i>=0;i++) {
								xDayMinutesArr[i] = 1;
							}
						}
		
						//обнулить минуты оправданных интервалов отсутствия
						for(WorkUniversalFactory.Interval interval : xAbsenceIntervals) {
							int iEntryM = interval.startM;
							int iOutM = interval.finishM != -1 ? interval.finishM : 24*60;
							for(int i=iEntryM;i<iOutM&&i<=24*60-1&&i>=0;i++) {
								xDayMinutesArr[i] = 0;
							}
						}
						// The list is reused to hold the runs of minutes still marked 1.
						xAbsenceIntervals.clear();
						//ищем интервалы
						int iBeginM = -1;
						// Each run of 1s becomes an interval ending at the first 0. For example, a
						// raw absence of 720-800 with 720-780 justified leaves 780-799 and yields
						// "13:00".
						for(int i=0;i<24*60;i++) {
							if(xDayMinutesArr[i]==1&&iBeginM==-1) {
								iBeginM = i;
							}
							else if(xDayMinutesArr[i]==0&&iBeginM!=-1) {
								int iEndM = i;
								xAbsenceIntervals.add(new WorkUniversalFactory.Interval(iBeginM, iEndM));
								iBeginM = iEndM = -1;
							}
						}
						if(iBeginM!=-1) {
							// A run still open at 23:59 is closed at 1439.
							xAbsenceIntervals.add(new WorkUniversalFactory.Interval(iBeginM, 24*60-1));
						}
						for(WorkUniversalFactory.Interval interval : xAbsenceIntervals) {
							String sTemp = String.format("%d:%02d", interval.startM / 60, interval.startM % 60);
							// A start whose text already appears in the result is not appended
							// again.
							if(!(xValue.toString().contains(sTemp))) {
								if(xValue.length() > 0) xValue.append(", ");
								xValue.append(sTemp);
							}
						}
					}
				}
				else { //обычные перерывы, а не плавающие
					if(!xMinutesIntervals.isEmpty()) {
						// For each scheduled break, the first interval that ends no later than the
						// break end and is followed by an interval starting at or after the break
						// start (or is the last one) gives the actual break start.
						for(DayTimeRange dtr : xDayRule.getBreakArray()) {
							for(int i=0;i<xMinutesIntervals.size();i++) {
								WorkUniversalFactory.Interval interval = xMinutesIntervals.get(i);
								if(interval.finishM > dtr.get2().get()) continue;
								if(i!=xMinutesIntervals.size()-1) { //не последнее
									if(xMinutesIntervals.get(i+1).startM < dtr.get1().get()) continue;
								}
								//отбор опоздающих и раньше нужной работающих в интервалах
                int iDelta = interval.finishM - dtr.get1().get();
                // iDelta is the interval finish minus the scheduled break start. With deviation
                // filtering on, the break is left out when its sign is not selected or its size is
                // under the minimum span. Example: finish 770, break 780, delta -10, minimum 5,
                // only Dev2R selected, so "12:50" is shown.
                if(ParamsHolder.get().isInOutIfDeviationSelected()) {
  								if( ((!ParamsHolder.get().isDev2RSelected() || (iDelta>=0))
  										&&
  										(!ParamsHolder.get().isDev2PSelected() || (iDelta<=0)))
  										||
  										(Math.abs(iDelta) < ParamsHolder.get().getDeviationMinSpanM()) ) break;
                }
								String sTemp = String.format("%d:%02d", interval.finishM / 60, interval.finishM % 60);
								if(!xValue.toString().contains(sTemp)) {
									if(xValue.length() > 0) xValue.append(", ");
									xValue.append(sTemp);
								}
								// Only the first matching interval is used for each break.
								break;
							}
						}
					}
				}
				sValue = xValue.toString();
			}
		}
		
		getEmpDayValue().set(iEmpId, iDay, sValue);
		return sValue;
	}
	
	@Override
	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[]{OverDaySettingsPanel.get(), IntervalsSettingsPanel.get(), DeviationSettingsPanel.get()};
	}
	
	@Override
	protected boolean hasDataByNumber(int iEmpId, int iDay, int iValue) {
		// Builds and caches the string in order to decide, so a day has data only when at least
		// one break start was found.
		return !(getDataByNumber(iEmpId, iDay, iValue).equals(""));
	}
}
