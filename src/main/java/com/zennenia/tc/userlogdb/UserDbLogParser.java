/*
 * Downloads USERLOG rows whose LOGTIME falls in a set range, filters them by AP, object, user and
 * action ids, and hands each kept row to an event dispatcher while driving an optional progress
 * dialog. Callers must call setDateRange, may set the filters, the dispatcher and the dialog, and
 * then call parse. parse opens a connection, runs parseImpl and closes the connection. parseImpl
 * first counts the matching rows with every filter condition in SQL. It then selects the rows with
 * only the conditions SQL can apply directly and leaves the other filters to processLogDbRow.
 * processLogDbRow and parseImpl share exportedRowsCount, which drives the progress value.
 */
package com.zennenia.tc.userlogdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reports.xl.XlReportWriterFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * Downloads user log from db and passes its rows to an event dispatcher.
 */
public class UserDbLogParser {

	/**
	 * Exception thrown when this module cannot work.
	 */
	public static class UserDbLogParserException extends Exception {
		public UserDbLogParserException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Bounds of the range: date1 is inclusive and date2 exclusive. They stay null until
	 * setDateRange is called, and parseImpl needs both.
	 */
	Date date1=null,date2=null;
	/**
	 * Serves as a data-driven interface to the Report Writer for the user log data.
	 */
	@Setter
	UserLogEventDispatcher eventDispatcher=null;
	/**
	 * A null filter accepts every id. A set filter keeps a row only when isFiltered returns true
	 * for APID or OBJID.
	 */
	@Getter @Setter IdFilter apFilter=null,empFilter=null;
	/**
	 * Checked against USERID in the same way as the filters above.
	 */
	@Setter IdFilter userFilter=null;
	
	/**
	 * Set the range of time for which log should be downloaded.
	 */
	public void setDateRange(Date date1,Date date2) {
		// Copies are stored, so the caller changing its Date objects afterwards does not move the
		// range. Both arguments must be non-null.
		this.date1=(Date)date1.clone();
		this.date2=(Date)date2.clone();
	}

	ProgressDialog progressDialog=null;
	/**
	 * The slice of the dialog's bar this download fills. For example, min 0.5 and max 1.0 with
	 * half the counted rows exported gives 0.75.
	 */
	double progressMin=0,progressMax=0;
	/**
	 * Rows passed to the dispatcher during the current parse. parseImpl resets it before the main
	 * query.
	 */
	int exportedRowsCount;
	/**
	 * Time in milliseconds of the last log refresh. It starts at 0, so the first row always
	 * refreshes the log.
	 */
	private long lastUpdate;
	/**
	 * Set this to show progress of the download.
	 */
	public void setProgressDialog(ProgressDialog dialog,double min,double max) {
		progressDialog=dialog;
		progressMin=min;
		progressMax=max;
	}

	private void processLogDbRow(ResultSet sqlRes) throws ReportingException, XlReportWriter.EndRequest, SQLException {
		// JDBC getInt returns 0 for SQL NULL, which is why 0 is treated the same as -1 below. Such
		// rows are dropped unless CREATED_BY is set.
		int userId = sqlRes.getInt("USERID");
		final String createdBy = sqlRes.getString("CREATED_BY");
		//бывают пустые userid и созданы программно (без объекта)
		if (userId == -1 || userId == 0) {
			if (createdBy == null)
				return;
		}
		final int apId = sqlRes.getInt("APID");
		final int empId = sqlRes.getInt("OBJID");
		
		//filter by AP
		if (null==apFilter);
		else if (!apFilter.isFiltered(apId)) return;
		//filter by Emp
		if (null==empFilter);
		else if (!empFilter.isFiltered(empId)) return;
		//filter by user
		if (null==userFilter);
		else if (!userFilter.isFiltered(userId)) return;

		/*  LOGTIME  */
		java.util.Date logDate=sqlRes.getTimestamp("LOGTIME");
		/*  CLIENTIP */
		String clientIp = sqlRes.getString("CLIENTIP");
		/*  SOURCE   */ String source = sqlRes.getString("SOURCE");
		/*  ACTION   */ String action = sqlRes.getString("ACTION");
		/*  TEXT     */
		String text="";
		// TEXT is read as raw bytes and decoded by Common.bytesToStr. A NULL column leaves text
		// empty.
		byte[] b = sqlRes.getBytes("TEXT");
		if (b != null) {
			text = Common.bytesToStr(b);
		}
		
		final String data = sqlRes.getString("DATA");
		// Without a dispatcher, rows are read but never counted, so progress stays at progressMin.
		if (this.eventDispatcher != null) {
			this.eventDispatcher.onUserLog(logDate,apId,empId,userId,clientIp,source,action,text, createdBy, data);
			//increase counter of exported items
			++exportedRowsCount;
		}
	}
	
	/**
	 * Parses log db and outputs result to the event dispatcher.
	 */
	private void parseImpl(SqlConnection xSqlConnection) throws SQLException,ReportingException,XlReportWriter.EndRequest {
		// dates are compared as strings formatted in the local time zone
		final Instant from=date1.toInstant();
		final Instant till=date2.toInstant();
		// The pattern has no fractional seconds, so both bounds are cut to whole seconds before
		// they go into SQL.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
		final String 
			extraWhereForCounter, extraWhereForQuery;
		/* QUERY */
		{
			// The counter suffix gets every non-empty filter condition. The query suffix gets a
			// condition only when the filter is inactive or canBeOptimized, and the rest is
			// checked per row in processLogDbRow.
			StringBuilder
				forQuery=new StringBuilder(),
				forCounter=new StringBuilder();
			if (apFilter!=null) {
				final String condition=apFilter.toSqlCondition("APID");
				if (!condition.isEmpty()) {
					if (!apFilter.isActive() || apFilter.canBeOptimized()) forQuery.append(" AND ").append(condition);
					forCounter.append(" AND ").append(condition);
				}
			}
			if (empFilter!=null) {
				final String condition=empFilter.toSqlCondition("OBJID");
				if (!condition.isEmpty()) {
					if (!empFilter.isActive() || empFilter.canBeOptimized()) forQuery.append(" AND ").append(condition);
					forCounter.append(" AND ").append(condition);
				}
			}
			if (userFilter!=null) {
				final String condition=userFilter.toSqlCondition("USERID");
				if (!condition.isEmpty()) {
					if (!userFilter.isActive() || userFilter.canBeOptimized()) forQuery.append(" AND ").append(condition);
					forCounter.append(" AND ").append(condition);
				}
			}
			// Action ids are AuditAction ordinals. An id outside values() throws
			// ArrayIndexOutOfBoundsException. The action condition goes into both suffixes and is
			// never checked again in Java.
			if (null!=actionFilter) {
				final Set<Integer> idSet=actionFilter.getIdSetIfActive();
				if (null!=idSet) {
					StringBuilder sb=new StringBuilder();
					final Set<AuditAction> actionSet = idSet.stream().map(i->AuditAction.values()[i]).collect(Collectors.toSet());
					// LEGACY is removed from the set so it never lands in the IN list. It stands
					// for rows whose ACTION is NULL.
					final boolean legacy=actionSet.remove(AuditAction.LEGACY);
					final boolean hasActions=!actionSet.isEmpty();
					if (legacy) {
						sb.append(" AND ");
						if (hasActions) sb.append("(");
						sb.append("ACTION IS NULL");
					}
					// For example, {LEGACY, A, B} gives " AND (ACTION IS NULL OR ACTION IN
					// ('A','B')) ", only LEGACY gives " AND ACTION IS NULL", and only A gives "
					// AND  ACTION IN ('A') ".
					if (hasActions) {
						if (legacy) sb.append(" OR");
						else sb.append(" AND ");
						sb
							.append(" ACTION IN (")
							.append(actionSet.stream().map(a->String.format("'%s'",a.name())).collect(Collectors.joining(",")))
							.append(")");
					}
					// The parentheses keep the OR from binding with the AND conditions before it.
					if (legacy && hasActions) sb.append(") ");
					else if (hasActions) sb.append(" ");
					forQuery.append(sb);
					forCounter.append(sb);
				}
			}
			extraWhereForQuery=forQuery.toString();
			extraWhereForCounter=forCounter.toString();
		}
		int count=0;
		StringBuilder query;
		{
			// The count uses the full filter set and is the denominator of the progress ratio.
			query=new StringBuilder()
				.append("SELECT COUNT(*) AS COUNT FROM USERLOG WHERE ")
				.append("LOGTIME>='").append(formatter.format(from)).append("' AND ")
				.append("LOGTIME<'").append(formatter.format(till)).append("'")
				.append(extraWhereForCounter);
			final ResultSet result = xSqlConnection.query(query.toString());
			if (result.next())
				count = result.getInt("COUNT");
		}
		final long maxRowCount=XlReportWriterFactory.getMaxRowCount();
		// With no matching rows the main query is never run and the dispatcher receives nothing.
		if (count<1) return;
		// Exceeding the writer's row limit only shows a message, and the download still goes on
		// over every row.
		if (count>maxRowCount) Common.info(MainWindow.get(), Common.getStr("ReportWriter.ManyRowsForReport", maxRowCount, count));
		// ORDER BY ID hands rows to the dispatcher in id order.
		query=new StringBuilder()
			.append("SELECT ID,LOGTIME,USERID,CLIENTIP,APID,OBJID,SOURCE,ACTION,TEXT,CREATED_BY,DATA FROM USERLOG WHERE ")
			.append("LOGTIME>='").append(formatter.format(from)).append("' AND ")
			.append("LOGTIME<'").append(formatter.format(till)).append("'")
			.append(extraWhereForQuery)
			.append(" ORDER BY ID");
		/* QUERY */

		double progress = 0.0d;
		exportedRowsCount = 0;
		int processedRowsCount = 0;
		{
			ResultSet result = xSqlConnection.query(query.toString());
			//статус разбора добавляем
			final String processedRows = Common.getStr("XlReportWriter.RowsProcessed");
			//статус выгрузки добавляем
			final String exportedRows = Common.getStr("XlReportWriter.RowsExported");
			while (result.next()) {
				processLogDbRow(result);
				//progress status
				++processedRowsCount;
				// Progress is exported rows over counted rows. For example, 50 exported of 200
				// gives 0.25.
				progress = (double) exportedRowsCount/count;
				//check terminate signal
				if (progressDialog != null) {
					// Returning early here makes parse see the termination request and return
					// false.
					if (progressDialog.toBeTerminated()) return;
					//update the progress log not too often
					final long currentTime=System.currentTimeMillis();
					// The text log refreshes at most every 100 ms, while the bar value updates on
					// every row.
					if (currentTime-lastUpdate>100) {
						progressDialog.clearLog();
						progressDialog.addLogLine(processedRows + " " + processedRowsCount);
						progressDialog.addLogLine(exportedRows + " " + exportedRowsCount);
						lastUpdate=currentTime;
					}
					progressDialog.setProgressValue(progressMin+(progressMax-progressMin)*progress);
				}
			}
		}
	}

	/**
	 * Parses log db and outputs result to the event dispatcher.
	 */
	public boolean parse() throws UserDbLogParserException, ReportingException, XlReportWriter.EndRequest {
		SqlConnection xSqlConnection=null;
		try {
			xSqlConnection=SqlConnectionFactory.createSqlConnection(true);
			parseImpl(xSqlConnection);
			// Returns false only when a dialog is set and was told to terminate. A zero-row range
			// returns true.
			return progressDialog==null || !progressDialog.toBeTerminated();
		}
		catch (SQLException xSQLE) {
			// Only SQLException is wrapped. ReportingException and EndRequest pass to the caller
			// unchanged.
			throw new UserDbLogParserException("Error downloading log data from db: "+xSQLE);
		}
		finally {
			// The connection is closed on every exit, including exceptions from parseImpl.
			if (xSqlConnection!=null) xSqlConnection.close();
		}
	}

	/**
	 * Holds AuditAction ordinals and is applied only in SQL. null means no action condition.
	 */
	@Setter IdFilter actionFilter=null;
}
