/*
 * Totals, per employee, the actual minutes worked outside the configured day range and formats
 * them as hours and minutes. getDataByNumber sums solve over the report's day indexes in ascending
 * order. solve marks the worked minutes of one day in a 1440-slot array, clears the day range when
 * that setting is on, and counts what is left. The overNight field is reset before each total and
 * updated after every day from that day's last interval, so each day's lookup depends on the
 * previous day.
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

public class WorkNightTimeActualPeriodParser extends PeriodParser {
	boolean overNight = false;

	public WorkNightTimeActualPeriodParser() {
		super(Common.getStr("report.universalWorkTime.misc.Period.WorkNightTimeActual"));
	}

	@Override
	public String getDataByNumber(int iEmpId, int iValueNumber) {
		// If clipping is on but no range is configured, a message replaces the total.
		if (Configuration.get().getValueBoolean("WorkUniversalReport.Misc1") && (Configuration.get().getValue("WorkUniversalReport.Misc1.DayRange") == null)){
			return Common.getStr("report.universalWorkTime.misc.DayPeriodNotSpecified");
		}
		int iWorkTimeSpanM = 0;
		overNight = false;
		Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		// Ascending order is required because solve reads the overNight value set by the previous
		// day.
		Arrays.sort(xDaysIndexSet);

		for (int iDay : xDaysIndexSet) {
			iWorkTimeSpanM += getIntegerData(iEmpId, iDay);
		}


		// Minutes become h:mm; for example, 95 minutes becomes "1:35".
		return String.format("%d:%02d", iWorkTimeSpanM / 60, iWorkTimeSpanM % 60);
	}

	@Override
	public String getColumnNameByNumber(int iValueNumber) {
		return "TOTALWORKNIGHTTIMEACTUAL";
	}

	private int solve(int iEmpId, int iDay) {
		// A minute is marked once however many intervals cover it, so overlaps are not counted
		// twice.
		byte[] xDayMinutesArr = new byte[1440];
		Arrays.fill(xDayMinutesArr, 0, xDayMinutesArr.length - 1, (byte) 0);
		Vector<WorkUniversalFactory.Interval> xIntervals = WorkUniversalFactory.get().getIntervalsByEmpDay(iEmpId, iDay, overNight);
		for (WorkUniversalFactory.Interval interval : xIntervals) {
			// An interval with no finish runs to the end of the day.
			if (interval.finishM == -1) {
				for (int i = interval.startM; i < 1440; i++) {
					xDayMinutesArr[i] = 1;
				}
				continue;
			}
			// An interval that has a finish but no start is ignored.
			if (interval.startM == -1 || interval.finishM == -1) {
			} else {
				// The finish minute is excluded, and anything past minute 1439 is dropped.
				for (int i = interval.startM; i < interval.finishM; i++) {
					if (i < 1440) {
						xDayMinutesArr[i] = 1;
					}
				}
			}
		}

		if (ParamsHolder.get().isOverDayUsed() && xIntervals.size() > 0) {
			// The next day's lookup uses whether this day's last interval was left open.
			overNight = xIntervals.get(xIntervals.size() - 1).finishM == -1;
		}

		int iDayStart = 0; //	Стандартные значения
		int iDayEnd = 0;   //	Дневное время будет границами с 0 до 0.

		// When the setting is off, nothing is cleared and every worked minute counts.
		if (Configuration.get().getValueBoolean("WorkUniversalReport.Misc1")){
			//	Парсинг времени с файла конфигурации
			Scanner xScanner = new Scanner(Configuration.get().getValue("WorkUniversalReport.Misc1.DayRange").replace("-", ":").replace(" ", ""));
			xScanner.useDelimiter(":");
			
			try {
				// A range such as "06:00 - 22:00" becomes "06:00:22:00" and is read as start 360
				// and end 1320.
				iDayStart = Integer.parseInt(xScanner.next())*60+Integer.parseInt(xScanner.next());
				iDayEnd = Integer.parseInt(xScanner.next())*60+Integer.parseInt(xScanner.next());
			} catch (Exception xE){
				//	Это значит, что все еще стандартные значения
				Common.logException(xE);
			}
			
			//	Приводим массив также к нулям, но только на участке dayStart-dayEnd,
			//	а остальное оставляем. При этом начало и конец задаются в ручную
			//	в файле конфигурации.
			for(int i=iDayStart;i<=iDayEnd && i<1440;i++){
				xDayMinutesArr[i] = 0;
			}
			
		}
		// With 360 and 1320 cleared inclusively, only minutes 0–359 and 1321–1439 remain, which is
		// at most 479 minutes.
		int actualWorkTimeSpanM = 0;
		for (int i = 0; i < 1440; i++) {
			if (xDayMinutesArr[i] == 1)
				actualWorkTimeSpanM++;
		}

		return actualWorkTimeSpanM;

	}

	public int getIntegerData(int iEmpId, int iDay) {
		return solve(iEmpId, iDay);
	}

	public SettingsPanel[] getSettingsPanels() {
		return new SettingsPanel[] { OverDaySettingsPanel.get() };
	}

	@Override
	protected boolean hasDataByNumber(int iEmpId, int iValueNumber) {
		// Recomputes the whole total, so the not-configured message also counts as data.
		return !(getDataByNumber(iEmpId, iValueNumber).equals("0:00"));
	}
}
