/*
 * Builds, for each employee and day, a comma-separated list of pass anomalies. It walks the day's
 * allowed log lines in order and flags repeated entries, repeated exits, an exit before any pass,
 * and an entry still open at the end. Results are cached per employee and day, including the empty
 * string when the day has no log lines.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.Vector;

public class AbnormalPassesDayParser extends DayParser
{
	public AbnormalPassesDayParser()
	{
		super(new String[] { "ABNORMALS" }, new String[] { "report.universalWorkTime.Day.Abnormals" });
	}

	@Override
	public String getDataByNumber(int iEmpId, int iDay, int iValue)
	{
		if (getEmpDayValue().get(iEmpId, iDay) != null)
			return getEmpDayValue().get(iEmpId, iDay);

		String sValue = "";

		// ищем признаки нарушений (рестов)
		boolean isMultiInDeviation = false;
		boolean isMultiOutDeviation = false;
		boolean isFirstOutDeviation = false;
		boolean isLastInDeviation = false;

		Vector<LogLine> xLogLinesForDay = WorkUniversalFactory.get().getAllowedLogLinesForEmpDay(iEmpId, iDay);

		if (xLogLinesForDay == null)
		{
			getEmpDayValue().set(iEmpId, iDay, sValue);
			return sValue;
		}

		long lInTime = -1;
		long lOutTime = -1;

		// lInTime and lOutTime hold the first time in the current run of INs or OUTs, and each
		// direction resets the other. So a second IN with no OUT between sets MultiIn, and an OUT
		// with both unset can only be the first pass. Example: IN, IN, OUT gives only MultiIn;
		// OUT, IN gives FirstOut and LastIn.
		for (LogLine xLL : xLogLinesForDay)
		{
			if (xLL.passInfo == null)
				continue;

			if (xLL.passInfo.direction == LogEventDispatcher.Direction2.IN)
			{
				if (lInTime == -1)
					lInTime = xLL.date.getTime();
				else
					isMultiInDeviation = true;
				lOutTime = -1;
			} else if (xLL.passInfo.direction == LogEventDispatcher.Direction2.OUT)
			{
				if (lInTime == -1 && lOutTime == -1)
					isFirstOutDeviation = true;

				if (lOutTime == -1)
					lOutTime = xLL.date.getTime();
				else
					isMultiOutDeviation = true;
				lInTime = -1;
			}
		}

		if (lInTime != -1)
			isLastInDeviation = true;


		if (isMultiInDeviation)
			sValue = Common.getStr("report.universalWorkTime.Day.Abnormals.MultiIn");

		if (isMultiOutDeviation)
		{
			sValue += !sValue.equals("") ? ", " : "";
			sValue += Common.getStr("report.universalWorkTime.Day.Abnormals.MultiOut");
		}

		// With over-day mode on, FirstOut and LastIn are left out, and only the repeated-entry and
		// repeated-exit flags can appear.
		if (isFirstOutDeviation && !ParamsHolder.get().isOverDayUsed())
		{
			sValue += !sValue.equals("") ? ", " : "";
			sValue += Common.getStr("report.universalWorkTime.Day.Abnormals.FirstOut");
		}

		if (isLastInDeviation && !ParamsHolder.get().isOverDayUsed())
		{
			sValue += !sValue.equals("") ? ", " : "";
			sValue += Common.getStr("report.universalWorkTime.Day.Abnormals.LastIn");
		}

		getEmpDayValue().set(iEmpId, iDay, sValue);
		return sValue;
	}
}
