/*
 * Streams alarm state-change rows from the ALARMLOG table for a configured time window and hands
 * each one, in LOGTIME order, to an event dispatcher. Callers configure it through the setters,
 * and setDateRange must be called before parse. parse borrows a pooled connection, runs parseImpl
 * and returns the connection to the pool. parseImpl builds one WHERE clause, counts the matching
 * rows when a progress dialog is set, then feeds each row through processLogDbRow, where the alarm
 * filter is applied again in Java.
 */
package com.zennenia.tc.alarmlogdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.alarm.AlarmHolder;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

public class AlarmDbLogParser
{
	public class AlarmDbLogParserException extends Exception
	{
		public AlarmDbLogParserException(String str)
		{
			super(str);
		}
	};
	
	/**
	 * Bounds of the half-open window [date1, date2); both must be set via setDateRange before
	 * parse.
	 */
	Date date1 = null, date2 = null;
	AlarmLogEventDispatcher eventDispatcher = null;
	ProgressDialog progressDialog = null;
	/**
	 * Sub-range of the dialog's scale that this parse fills; progress is mapped linearly from
	 * progressMin to progressMax.
	 */
	double progressMin = 0, progressMax = 0;
	IdFilter alarmFilter = null;
	AlarmHolder alarmHolder = null;

	public AlarmDbLogParser()
	{
		alarmHolder = Database.getAlarmDataHolder();
	}

	public void setDateRange(Date date1, Date date2)
	{
		// The clones keep later changes to the caller's Date objects from shifting the window.
		this.date1 = (Date)date1.clone();
		this.date2 = (Date)date2.clone();
	}

	public void setProgressDialog(ProgressDialog progressDialog, double from, double to)
	{
		this.progressDialog = progressDialog;
		progressMin = from;
		progressMax = to;
	}

	public IdFilter getAlarmFilter()
	{
		return alarmFilter;
	}

	public void setAlarmFilter(IdFilter value)
	{
		alarmFilter = value;

	}

	public void setEventDispatcher(AlarmLogEventDispatcher dispatcher)
	{
		eventDispatcher = dispatcher;
	}

	private void processLogDbRow(ResultSet sqlRes) throws SQLException, ReportingException, XlReportWriter.EndRequest
	{
		// quick filter	
		int line = sqlRes.getInt("LINEID");
		if((alarmFilter != null) && alarmFilter.isActive())
		{
			// A row passes only when the filter accepts the line id and the alarm holder knows
			// that id; this check runs even when the SQL has already narrowed LINEID.
			if(!alarmFilter.isFiltered(line) || (alarmHolder.getById(line) == null))
				return;
		}

		int newstate = sqlRes.getInt("NEWSTATE");
		Date date = sqlRes.getTimestamp("LOGTIME");

		if(eventDispatcher != null)
			eventDispatcher.onAlarmLog(date, line, newstate);
	}

	private void parseImpl(SqlConnection sqlConnection) throws SQLException, ReportingException, XlReportWriter.EndRequest
	{
		// prepare filter
		Calendar calendar = Common.createCalendar();
		calendar.setTime(date1);
		int year1 = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January's 0 becomes 01 in the SQL literal.
		int month1 = calendar.get(Calendar.MONTH) + 1;
		int day1 = calendar.get(Calendar.DAY_OF_MONTH);
		int hour1 = calendar.get(Calendar.HOUR_OF_DAY);
		int minute1 = calendar.get(Calendar.MINUTE);
		int second1 = calendar.get(Calendar.SECOND);

		calendar.setTime(date2);
		int year2 = calendar.get(Calendar.YEAR);
		int month2 = calendar.get(Calendar.MONTH) + 1;
		int day2 = calendar.get(Calendar.DAY_OF_MONTH);
		int hour2 = calendar.get(Calendar.HOUR_OF_DAY);
		int minute2 = calendar.get(Calendar.MINUTE);
		int second2 = calendar.get(Calendar.SECOND);

		StringBuffer sb = new StringBuffer();

		// The lower bound is inclusive and the upper is exclusive, so a row logged exactly at
		// date2 is left out.
		sb.append(String.format("LOGTIME>='%04d-%02d-%02d %02d:%02d:%02d' AND LOGTIME<'%04d-%02d-%02d %02d:%02d:%02d'", year1, month1, day1,
				hour1, minute1, second1, year2, month2, day2, hour2, minute2, second2));

		// When the filter can be optimized, its id list is also pushed into SQL to cut the rows
		// fetched; processLogDbRow still checks each row.
		if((alarmFilter != null) && alarmFilter.isActive() && alarmFilter.canBeOptimized())
			sb.append(" AND LINEID IN (" + alarmFilter.getWhereList() + ")");

		String whereStr = sb.toString();
		int count = 0;
		if(progressDialog != null)
		{
			String sqlCount = "SELECT COUNT(*) AS R FROM ALARMLOG WHERE " + whereStr;
			ResultSet sqlRes = sqlConnection.query(sqlCount);
			sqlRes.next();
			count = sqlRes.getInt("R");
			sqlRes.close();

			// With no matching rows there is nothing to do; returning here also keeps count at
			// least 1 before it divides processed below.
			if(count < 1)
				return;
		}

		String sql = "SELECT LOGTIME,LINEID,NEWSTATE FROM ALARMLOG WHERE " + whereStr + " ORDER BY LOGTIME";
		ResultSet sqlRes = sqlConnection.query(sql);
		try
		{
			int processed = 0;

			while(sqlRes.next())
			{
				if(progressDialog != null)
					if((processed % 100) == 0)
					{
						// Progress is updated every 100 rows; for example, with a range of 0.2 to
						// 0.6 and 500 of 1000 rows done, the value is 0.2 + 0.4 * 0.5 = 0.4.
						double progress = (double)processed / (double)count;
						progressDialog.setProgressValue(progressMin + (progressMax - progressMin) * progress);
					}

				processLogDbRow(sqlRes);
				processed++;
			}
		}

		finally
		{
			sqlRes.close();
		}
	}

	public void parse() throws AlarmDbLogParserException, XlReportWriter.EndRequest
	{
		SqlConnection sqlConnection = null;
		try
		{
			sqlConnection = SqlPool.alloc();
			parseImpl(sqlConnection);
		}

		catch(SQLException e)
		{
			// SQL and reporting failures are wrapped with a message, while EndRequest propagates
			// unchanged.
			throw new AlarmDbLogParserException("Error downloading log data from db: " + e.toString());
		}

		catch(ReportingException e)
		{
			throw new AlarmDbLogParserException("Error parsing log data: " + e.toString());
		}

		finally
		{
			// This runs on every exit path, including EndRequest and wrapped errors, so the
			// borrowed connection is always handed back.
			SqlPool.release(sqlConnection);
		}
	}
}
