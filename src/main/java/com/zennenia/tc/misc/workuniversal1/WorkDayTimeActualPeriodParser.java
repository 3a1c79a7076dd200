/*
 * Totals, per employee, the actual minutes worked across the report's days and formats them as
 * hours and minutes. getDataByNumber sums solve over the day indexes in ascending order. solve
 * marks the worked minutes of one day, keeps only those inside the configured day range when that
 * setting is on, and counts them. The overNight field is reset before each total and then updated
 * after every day, so each day's interval lookup depends on the day before it.
 */
package com.zennenia.tc.misc.workuniversal1;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.reports.workuniversal.OverDaySettingsPanel;
import com.zennenia.tc.reports.workuniversal.ParamsHolder;
import com.zennenia.tc.reports.workuniversal.PeriodParser;
import com.zennenia.tc.reports.workuniversal.SettingsPanel;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory;

import java.util.Arrays;
import java.util.Scanner;
import java.util.Vector;

public class WorkDayTimeActualPeriodParser extends PeriodParser {
	/**
	 * Records whether the previous day's last interval was left open, and is passed to the next
	 * day's interval lookup.
	 */
	boolean overNight = false;

	public WorkDayTimeActualPeriodParser() {
		super(Common.getStr("report.universalWorkTime.misc.Period.WorkDayTimeActual"));
	}

	@Override
	public String getDataByNumber(int iEmpId, int iValueNumber) {
		// If range clipping is enabled but no range is configured, a message replaces the time.
		if (Configuration.get().getValueBoolean("WorkUniversalReport.Misc1") && (Configuration.get().getValue("WorkUniversalReport.Misc1.DayRange") == null)){
			return Common.getStr("report.universalWorkTime.misc.DayPeriodNotSpecified");
		}
		int iWorkTimeSpanM = 0;
		overNight = false;
		Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		// Days must be in order because solve reads the overNight value left by the previous day.
		Arrays.sort(xDaysIndexSet);

		for (int iDay : xDaysIndexSet) {
			iWorkTimeSpanM += getIntegerData(iEmpId, iDay);
		}

		return String.format("%d:%02d", iWorkTimeSpanM / 60, iWorkTimeSpanM % 60);

	}

	@Override
	public String getColumnNameByNumber(int iValueNumber) {
		return "TOTALWORKDAYTIMEACTUAL";
	}

	private int solve(int iEmpId, int iDay) {
		// Holds one slot per minute, so overlapping intervals are counted only once.
		byte[] xDayMinutesArr = new byte[1440];
		Arrays.fill(xDayMinutesArr, 0, xDayMinutesArr.length - 1, (byte) 0);
		Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId, iDay, overNight);
		for (WorkUniversalFactory.Interval interval : xIntervals) {
			// An interval with no finish is treated as running to midnight.
			if (interval.finishM == -1) {
				for (int i = interval.startM; i < 1440; i++) {
					xDayMinutesArr[i] = 1;
				}
				continue;
			}
			if (interval.startM == -1 || interval.finishM == -1) {
			} else {
				// The finish minute is excluded, and minutes past 1439 are dropped.
				for (int i = interval.startM; i < interval.finishM; i++) {
					if (i < 1440) {
						xDayMinutesArr[i] = 1;
					}
				}
			}
		}

		if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0) {
			overNight = xIntervals.get(xIntervals.size() - 1).finishM == -1;
		}

		int iDayStart = 0;
		int iDayEnd = 0;
		
		if (Configuration.get().getValueBoolean("WorkUniversalReport.Misc1")){
			// A range such as "06:00 - 22:00" becomes "06:00:22:00" and is read as start 360 and
			// end 1320.
			Scanner xScanner = new Scanner(Configuration.get().getValue("WorkUniversalReport.Misc1.DayRange").replace("-", ":").replace(" ", ""));
			xScanner.useDelimiter(":");
			
			try {
				iDayStart = Integer.parseInt(xScanner.next())*60+Integer.parseInt(xScanner.next());
				iDayEnd = Integer.parseInt(xScanner.next())*60+Integer.parseInt(xScanner.next());
			} catch (Exception xE){
				// If parsing fails, the error is logged and the defaults stay.
				Common.logException(xE);
			}
			
			for(int i=0;i<iDayStart;i++){
				xDayMinutesArr[i] = 0;
			}
			// Both range ends are kept, so with 360 and 1320 at most 961 minutes count.
			for (int i=iDayEnd+1;i<1440;i++){
				xDayMinutesArr[i] = 0;
			}
		}
		
		int iActualWorkTimeSpanM = 0;
		for (int i = 0; i < 1440; i++) {
			if (xDayMinutesArr[i] == 1)
				iActualWorkTimeSpanM++;
		}

		return iActualWorkTimeSpanM;

	}

	public int getIntegerData(int iEmpId, int iDay) {
		return solve(iEmpId, iDay);
	}

	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[] { OverDaySettingsPanel.get() };
	}

	@Override
	protected boolean hasDataByNumber(int iEmpId, int iValueNumber) {
		// Runs the whole total again, so the not-configured message also counts as data.
		return !(getDataByNumber(iEmpId, iValueNumber).equals("0:00"));
	}
}
