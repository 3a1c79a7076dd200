/*
 * Computes, for each employee, the signed difference between the minutes actually worked over the
 * report's selected days and a monthly norm stored as a personal side parameter, formatted as
 * hours and minutes. getDataByNumber sums per-day values from ActualWorkTimeDayParser, subtracts
 * the norm obtained through resolveTimeSideParamAndEmpIdToMinutes, and formats the result.
 * hasDataByNumber reuses that string and treats an exact "0:00" as no data. The value number is
 * ignored, so one column is produced.
 */
package com.zennenia.tc.misc.workuniversal1;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.reports.workuniversal.ActualWorkTimeDayParser;
import com.zennenia.tc.reports.workuniversal.OverDaySettingsPanel;
import com.zennenia.tc.reports.workuniversal.PeriodParser;
import com.zennenia.tc.reports.workuniversal.SettingsPanel;
import com.zennenia.tc.reports.workuniversal.WorkUniversalFactory;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.util.Arrays;
import java.util.Scanner;

@SuppressWarnings({"UnnecessaryBoxing"})
public class WorkOvertimeActualPeriodParser extends PeriodParser
{
	public WorkOvertimeActualPeriodParser()
	{
		super(Common.getStr("report.universalWorkTime.misc.Period.MonthOvertimeActual"));
	}

	// Difference between the actual work time of the period and the employee's monthly norm.
	public String getDataByNumber(int iEmpId, int iValueNumber)
	{
		int iWorkTimeSpanM = 0;
		ActualWorkTimeDayParser xParser = new ActualWorkTimeDayParser();
		Integer[] xDaysIndexSet = new Integer[WorkUniversalFactory.get().getDaysIndexes().size()];
		WorkUniversalFactory.get().getDaysIndexes().toArray(xDaysIndexSet);
		Arrays.sort(xDaysIndexSet);
		for (int iDay : xDaysIndexSet)
			iWorkTimeSpanM += xParser.getIntegerData(iEmpId, iDay);
		int iNormMinutes = resolveTimeSideParamAndEmpIdToMinutes(Common.getStr("report.universalWorkTime.misc.MonthNormTime"), iEmpId);
		// The sign is written separately because Java's % keeps the dividend's sign, which would
		// give "0:-30". For example, 9630 worked against a 9600 norm gives "0:30", and 9570 gives
		// "-0:30".
		if (iWorkTimeSpanM - iNormMinutes >= 0)
			return String.format("%d:%02d", (iWorkTimeSpanM - iNormMinutes) / 60, (iWorkTimeSpanM - iNormMinutes) % 60);
		else return String.format("-%d:%02d", (iNormMinutes - iWorkTimeSpanM) / 60, (iNormMinutes - iWorkTimeSpanM) % 60);
	}

	public String getColumnNameByNumber(int iValueNumber)
	{
		return "TOTALWORKOVERTIMEACTUAL";
	}

	// Reads an "H:MM" side parameter of the employee and converts it to minutes; 0 when absent or not in that form.
	public static int resolveTimeSideParamAndEmpIdToMinutes(String sSideParam, int iEmpId)
	{
		SqlConnection xSqlConnection = null;
		int iNormMinutes = 0;
		try
		{
			xSqlConnection = SqlPool.alloc();
			String value = SideParamTypesHolder.get().getSideparamValue(
				xSqlConnection, SideParamType.TableId.PERSONAL, iEmpId, SideParamType.Type.STRING, sSideParam);
			if (value == null) return iNormMinutes;
			if (value.contains(":"))
			{
				Scanner xScanner = new Scanner(value);
				xScanner.useDelimiter(":");
				// Only the first two tokens are read, so "8:30" gives 510. A non-numeric part
				// throws, which the catch below reports, and the method then returns 0.
				iNormMinutes = Integer.parseInt(xScanner.next()) * 60 + Integer.parseInt(xScanner.next());
				return iNormMinutes;
			}
			else return 0;
		}
		catch (Exception xE)
		{
			Common.logException(xE);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + xE);
		}
		finally
		{
			// Runs on every path, including the early returns above, so the pooled connection is
			// always handed back.
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		return iNormMinutes;
	}

	public SettingsPanel[] getSettingsPanels()
	{
		return new SettingsPanel[]{OverDaySettingsPanel.get()};
	}

	protected boolean hasDataByNumber(int iEmpId, int iValueNumber)
	{
		// Also false when actual time exactly equals the norm.
		return !getDataByNumber(iEmpId, iValueNumber).equals("0:00");
	}
}
