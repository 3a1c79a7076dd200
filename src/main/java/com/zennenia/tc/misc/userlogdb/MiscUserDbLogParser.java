/*
 * Reads user log rows from the USERLOG table for a set time window and hands each row that passes
 * its filters to a MiscUserLogEventDispatcher. parse opens a connection and parseImpl runs two
 * queries: a COUNT(*) that sizes the progress bar and warns when the report row cap is exceeded,
 * then a SELECT ordered by ID and capped at that limit. Filters are added to the SQL only when
 * they allow it, but every non-null filter is checked again on each row in processLogDbRow.
 * setDateRange must be called before parse, because parseImpl reads both dates.
 */
package com.zennenia.tc.misc.userlogdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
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

public class MiscUserDbLogParser {

	public static class UserDbLogParserException extends Exception {
		public UserDbLogParserException(String xMessage) {
			super(xMessage);
		}
	}

	/**
	 * Window bounds, set by setDateRange: date1 is inclusive and date2 is exclusive in the
	 * queries.
	 */
	Date date1 = null;
	Date date2 = null;
	MiscUserLogEventDispatcher eventDispatcher = null;
	ProgressDialog progressDialog = null;
	/**
	 * The progress dialog is moved between these two values as the rows are processed.
	 */
	double progressMin = 0.0;
	double progressMax = 0.0;

	IdFilter apFilter = null;
	IdFilter empFilter = null;
	IdFilter userFilter = null;

	public void setDateRange(Date xDate1, Date xDate2) {
		date1 = (Date) xDate1.clone();
		date2 = (Date) xDate2.clone();
	}

	public void setProgressDialog(ProgressDialog value, double xProgressMin, double xProgressMax) {
		progressDialog = value;
		progressMin = xProgressMin;
		progressMax = xProgressMax;
	}

	public IdFilter getApFilter() {
		return apFilter;
	}

	public void setApFilter(IdFilter value) {
		apFilter = value;
	}

	public IdFilter getEmpFilter() {
		return empFilter;
	}

	public void setEmpFilter(IdFilter value) {
		empFilter = value;
	}

	public void setUserFilter(IdFilter value) {
		userFilter = value;
	}

	public void setEventDispatcher(MiscUserLogEventDispatcher dispatcher) {
		eventDispatcher = dispatcher;
	}

	private void processLogDbRow(ResultSet sqlRes)
		throws ReportingException, XlReportWriter.EndRequest, SQLException {

		int userId = sqlRes.getInt("USERID");
		String createdBy = sqlRes.getString("CREATED_BY");
		// getInt gives 0 for a SQL NULL, so rows with a missing, 0 or -1 USERID and no CREATED_BY
		// are dropped before any filter runs.
		if((userId == -1 || userId == 0) && createdBy == null) {
			return;
		}

		int apId = sqlRes.getInt("APID");
		int empId = sqlRes.getInt("OBJID");
		// A row is kept only when each set filter's isFiltered returns true for its id.
		if(apFilter != null && !apFilter.isFiltered(apId)) {
			return;
		}
		if(empFilter != null && !empFilter.isFiltered(empId)) {
			return;
		}
		if(userFilter != null && !userFilter.isFiltered(userId)) {
			return;
		}
		Date logDate = sqlRes.getTimestamp("LOGTIME");
		String clientIp = sqlRes.getString("CLIENTIP");
		if(clientIp == null) {
			clientIp = "";
		}

		byte[] bytes = sqlRes.getBytes("TEXT");
		// TEXT is read as raw bytes; a NULL becomes an empty string rather than null.
		String text = (bytes == null) ? "" : Common.bytesToStr(bytes);


		if(eventDispatcher != null) {
			eventDispatcher.onUserLog(logDate, apId, empId, userId, clientIp, text, createdBy);
		}
	}

	private void parseImpl(SqlConnection xSqlConnection)
		throws SQLException, ReportingException, XlReportWriter.EndRequest {

		// Both bounds are formatted in the system default zone, so they match LOGTIME as local
		// wall-clock text.
		Instant from = date1.toInstant();
		Instant till = date2.toInstant();
		DateTimeFormatter formatter =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

		StringBuilder where = new StringBuilder();
		// A filter goes into the WHERE clause only when it yields a condition and reports
		// canBeOptimized; otherwise it narrows rows only in processLogDbRow.
		if(apFilter != null) {
			String condition = apFilter.toSqlCondition("APID");
			if(!condition.isEmpty() && apFilter.canBeOptimized()) {
				where.append(" AND ").append(condition);
			}
		}
		if(empFilter != null) {
			String condition = empFilter.toSqlCondition("OBJID");
			if(!condition.isEmpty() && empFilter.canBeOptimized()) {
				where.append(" AND ").append(condition);
			}
		}
		if(userFilter != null) {
			String condition = userFilter.toSqlCondition("USERID");
			if(!condition.isEmpty() && userFilter.canBeOptimized()) {
				where.append(" AND ").append(condition);
			}
		}

		int count = 0;
		StringBuilder query = new StringBuilder().append("SELECT COUNT(*) AS COUNT FROM USERLOG WHERE ")
				.append("LOGTIME>='").append(formatter.format(from)).append("' AND ")
				.append("LOGTIME<'").append(formatter.format(till)).append("'").append(where);
		ResultSet result = xSqlConnection.query(query.toString());
		if(result.next()) {
			count = result.getInt("COUNT");
		}
		long maxRowCount = XlReportWriterFactory.getMaxRowCount();
		// With no matching rows, the method returns early and the dispatcher is never called.
		if(count < 1) {
			return;
		}
		// The second query's LIMIT truncates to maxRowCount, so the user is told. For example,
		// count 1500 and cap 1000 stops the progress at 1000/1500, about 0.67.
		if(count > maxRowCount) {
			Common.info(MainWindow.get(), Common.getStr("ReportWriter.ManyRowsForReport", maxRowCount, count));
		}

		query = new StringBuilder().append("SELECT ID,LOGTIME,USERID,CLIENTIP,APID,OBJID,TEXT,CREATED_BY FROM USERLOG WHERE ")
			.append("LOGTIME>='").append(formatter.format(from)).append("' AND ")
			.append("LOGTIME<'").append(formatter.format(till)).append("'").append(where)
			.append(" ORDER BY ID").append(" LIMIT ").append(maxRowCount);

		double progress = 0.0;
		result = xSqlConnection.query(query.toString());
		while(result.next()) {
			processLogDbRow(result);
			// The count query divides the progress. For example, with count 4, min 0.2 and max
			// 0.6, the first row gives 0.25, shown as 0.2 + 0.4 × 0.25 = 0.3.
			progress += 1.0 / count;
			if(progressDialog != null) {
				// Cancellation is checked only after a row is dispatched, so at least one row is
				// handled before a stop.
				if(progressDialog.toBeTerminated()) {
					break;
				}
				progressDialog.setProgressValue(progressMin + (progressMax - progressMin) * progress);
			}
		}
	}

	/**
	 * Returns false when the dialog was cancelled. An SQLException is wrapped, and the connection
	 * is closed on every path.
	 */
	public boolean parse()
		throws UserDbLogParserException, ReportingException, XlReportWriter.EndRequest {

		SqlConnection connection = null;
		try {
			connection = SqlConnectionFactory.createSqlConnection(true);
			parseImpl(connection);
			return ((progressDialog == null) || !progressDialog.toBeTerminated());
		} catch(SQLException xE) {
			throw new UserDbLogParserException("Error downloading log data from db: " + xE);
		} finally {
			if(connection != null) {
				connection.close();
			}
		}
	}
}
