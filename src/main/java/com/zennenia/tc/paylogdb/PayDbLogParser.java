/*
 * Reads pay-log rows in a date range from the PAYLOG table joined with PAYACCS and turns them into
 * day-by-day events on a PayLogEventDispatcher. parseImpl builds one WHERE clause from the date
 * range and the filters, optionally counts matching rows first to cap the report size and scale
 * progress, then streams rows ordered by LOGTIME into processLogDbRow. Each calendar day,
 * including days with no rows, is wrapped in onPayBegin/onPayEnd, with onPayLog per row and
 * onLogsEnd after the last row. setDateRange and setEventDispatcher must be called before parse,
 * since parseImpl dereferences both.
 */
package com.zennenia.tc.paylogdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reports.xl.XlReportWriterFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.stream.Collectors;

public class PayDbLogParser {
	public static class PayDayDbLogParserException extends Exception{
		public PayDayDbLogParserException(String s) {
			super(s);
		}
	}
	/**
	 * Bounds of the query: LOGTIME is matched from date1 inclusive up to date2 exclusive.
	 */
	Date date1=null, date2=null;
	PayLogEventDispatcher eventDispatcher=null;
	ProgressDialog progressDialog=null;
	/**
	 * Range of the progress dialog value that this parse fills; the dialog reaches progressMax
	 * only when every counted row is processed.
	 */
	double progressMin=0, progressMax=0;
	/**
	 * A null filter means no filtering on that column; a non-null filter keeps only ids for which
	 * isFiltered returns true.
	 */
	IdFilter userFilter=null, ownerFilter=null, apFilter=null, accountFilter=null;
	boolean isWriteOffOnly=false;
	/**
	 * Day that was last opened with onPayBegin; parseImpl sets it to epoch 0, and a date of
	 * 1970-01-01 is then read as "no day opened yet".
	 */
	Date datePrev;
	boolean isDispatched=false;
	public void setDateRange(Date xDate1, Date xDate2) {
		// Copies are stored so later changes to the caller's Date objects do not shift the query
		// range.
		this.date1=(Date)xDate1.clone();
		this.date2=(Date)xDate2.clone();
	}
	public void setProgressDialog(ProgressDialog xProgressDialog, double dProgressMin, double dProgressMax) {
		this.progressDialog=xProgressDialog;
		this.progressMin=dProgressMin;
		this.progressMax=dProgressMax;
	}
	public IdFilter getUserFilter() {return this.userFilter;}
	public void setUserFilter(IdFilter value) {this.userFilter=value;}
	public IdFilter getOwnerFilter() {return this.ownerFilter;}
	public void setOwnerFilter(IdFilter value) {this.ownerFilter=value;}
	public IdFilter getApFilter() {return this.apFilter;}
	public void setApFilter(IdFilter value) {this.apFilter=value;}
	public IdFilter getAccountFilter() {return this.accountFilter;}
	public void setAccountFilter(IdFilter value) {this.accountFilter=value;}
	public void setEventDispatcher(PayLogEventDispatcher xDispatcher) {this.eventDispatcher=xDispatcher;}
	public void setIsWriteOffOnly(boolean bIsWriteOffOnly) {
		this.isWriteOffOnly=bIsWriteOffOnly;
	}
	private void processLogDbRow(ResultSet xSqlRes) throws XlReportWriter.EndRequest, SQLException, ReportingException {
		// A null row marks the end of the data and closes the last open day.
		if (xSqlRes==null) {
			eventDispatcher.onPayEnd();
			return;
		}
		int id=xSqlRes.getInt("ID");
		int iUserId=xSqlRes.getInt("USERID");
		int iOwner=xSqlRes.getInt("OBJID");
		// The same filters may already be in the SQL, but each row is checked again here because
		// apFilter is put into SQL only when it can be optimized.
		if (ownerFilter!=null && !ownerFilter.isFiltered(iOwner))
			return;
		int iAccType=xSqlRes.getInt("TYPEID");
		if (accountFilter!=null && !accountFilter.isFiltered(iAccType))
			return;
		int iAccountId=xSqlRes.getInt("ACCID");
		int iApId=xSqlRes.getInt("APID");
		if (apFilter!=null && !apFilter.isFiltered(iApId))
			return;
		// isDispatched is set only for a row that passes every filter, so the final onPayEnd
		// closes a day that such a row has begun.
		this.isDispatched=true;
		int depId=xSqlRes.getInt("DEPID");
		Date xDate=xSqlRes.getTimestamp("LOGTIME");
		Date xOpDate=xSqlRes.getTimestamp("OPTIME");
		double oldValue=xSqlRes.getDouble("OLDVALUE");
		double newValue=xSqlRes.getDouble("NEWVALUE");
		Calendar xCal=Common.createCalendar();
		xCal.setTime(xDate);
		int y=xCal.get(Calendar.YEAR);
		int m=xCal.get(Calendar.MONTH)+1;
		int d=xCal.get(Calendar.DAY_OF_MONTH);
		Calendar xCalPrev=Common.createCalendar();
		xCalPrev.setTime(datePrev);
		
		int yPrev=xCalPrev.get(Calendar.YEAR);
		int mPrev=xCalPrev.get(Calendar.MONTH)+1;
		int dPrev=xCalPrev.get(Calendar.DAY_OF_MONTH);
		
		Calendar xCalEmpty=Common.createCalendar();
		// Days are counted as whole days since the epoch by integer division of milliseconds, so a
		// gap is measured in those day numbers.
		long day=xCal.getTimeInMillis()/1000/60/60/24;
		long prevDay=xCalPrev.getTimeInMillis()/1000/60/60/24;
		
		// Fills skipped days: with prevDay 100 and day 103, i runs 1 and 2, closing the open day
		// and opening empty days 101 and 102; the branch below then closes day 102 and opens day
		// 103. The epoch sentinel stops this before the first row.
		if ( day-prevDay>1 && ((yPrev != 1970 || mPrev!=1 || dPrev!=1)) ) {
			for (long i=1; i< day-prevDay; i++) {
				eventDispatcher.onPayEnd();
				xCalEmpty.setTimeInMillis(xCalPrev.getTimeInMillis()+i*24*60*60*1000);
				Date xDateEmpty=xCalEmpty.getTime();
				eventDispatcher.onPayBegin(xDateEmpty);
			}
		}
		if (eventDispatcher!=null) {
			if (y!=yPrev || m!=mPrev || d!=dPrev) {
				// onPayEnd is skipped while datePrev is still the epoch sentinel, because no day
				// has been opened yet.
				if ((yPrev != 1970 || mPrev!=1 || dPrev!=1)) {
					eventDispatcher.onPayEnd();
				}
				eventDispatcher.onPayBegin(xDate);
				// datePrev moves only when the day changes, so it keeps the first timestamp seen
				// on the open day.
				datePrev=xDate;
			}
			eventDispatcher.onPayLog(id, xDate, 
					xOpDate, iUserId, iAccountId, iApId, depId, oldValue, newValue);
		}
	}
	private void parseImpl() throws SQLException, ReportingException, XlReportWriter.EndRequest, PayDayDbLogParserException {
		Calendar xCal=Common.createCalendar();
		xCal.setTime(date1);
		
		int y1=xCal.get(Calendar.YEAR);
		int m1=xCal.get(Calendar.MONTH)+1;
		int d1=xCal.get(Calendar.DAY_OF_MONTH);
		int h1=xCal.get(Calendar.HOUR_OF_DAY);
		int i1=xCal.get(Calendar.MINUTE);
		int s1=xCal.get(Calendar.SECOND);
		
		xCal.setTime(date2);
		
		int y2=xCal.get(Calendar.YEAR);
		int m2=xCal.get(Calendar.MONTH)+1;
		int d2=xCal.get(Calendar.DAY_OF_MONTH);
		int h2=xCal.get(Calendar.HOUR_OF_DAY);
		int i2=xCal.get(Calendar.MINUTE);
		int s2=xCal.get(Calendar.SECOND);
		
		StringBuilder sb = new StringBuilder();
		// The dates are written as literal 'YYYY-MM-DD HH:MM:SS' strings from the local calendar
		// fields, giving a half-open range.
		sb.append(String.format("LOGTIME>='%04d-%02d-%02d %02d:%02d:%02d' AND LOGTIME<'%04d-%02d-%02d %02d:%02d:%02d'", 
				y1, m1, d1, h1, i1, s1, y2, m2, d2, h2, i2, s2));
		if (userFilter!=null && userFilter.isActive()) {
            String where = userFilter.getIdSet().stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(",", "(", ")"));
			// An empty id set joins to "()", which is not valid SQL, so it is replaced by "(0)"
			// and matches only id 0.
			sb.append(" AND USERID IN ").append(where.equals("()") ? "(0)" : where);
		}
		if (apFilter!=null) {
			String condition=apFilter.toSqlCondition("APID");
			if (!condition.isEmpty()) {
				// When the condition cannot be optimized, the AP filter is applied only in
				// processLogDbRow.
				if (apFilter.canBeOptimized())
					sb.append(" AND ").append(condition);
			}
		}
		// With both owner and account filters active, the two PAYACCS subqueries are joined by
		// UNION, so an account matching either set passes the SQL.
		boolean IsOwnerAndTypeFilled=ownerFilter!=null && ownerFilter.isActive();
		IsOwnerAndTypeFilled=IsOwnerAndTypeFilled && accountFilter!=null && accountFilter.isActive();
		if (IsOwnerAndTypeFilled) {
			String whereOwner = ownerFilter.getIdSet().stream()
					.map(String::valueOf)
					.collect(Collectors.joining(",", "(", ")"));
			String whereAccount = accountFilter.getIdSet().stream()
					.map(String::valueOf)
					.collect(Collectors.joining(",", "(", ")"));
			sb.append(" AND ACCID IN (SELECT ID FROM PAYACCS WHERE OBJID IN ");
			sb.append(whereOwner.equals("()") ? "(0)" : whereOwner);
			sb.append(" UNION ");
			sb.append("SELECT ID FROM PAYACCS WHERE TYPEID IN ");
			sb.append(whereAccount.equals("()") ? "(0)" : whereAccount);
			sb.append(")");
		} else {
			if (ownerFilter!=null && ownerFilter.isActive()) {
				String where = ownerFilter.getIdSet().stream()
						.map(String::valueOf)
						.collect(Collectors.joining(",", "(", ")"));
				sb.append(" AND ACCID IN (SELECT ID FROM PAYACCS WHERE OBJID IN ");
				sb.append(where.equals("()") ? "(0)" : where);
				sb.append(")");
			}
			if (accountFilter!=null && accountFilter.isActive()) {
				String where = accountFilter.getIdSet().stream()
						.map(String::valueOf)
						.collect(Collectors.joining(",", "(", ")"));
				sb.append(" AND ACCID IN (SELECT ID FROM PAYACCS WHERE TYPEID IN ");
				sb.append(where.equals("()") ? "(0)" : where);
				sb.append(")");

			}
		}
		if (isWriteOffOnly)
			sb.append(" AND OPTYPE='MENU_PAY'");
		
		String whereStr=sb.toString();
		int iCount=0;
		// The count runs only with a progress dialog; otherwise iCount stays 0, which is harmless
		// because progress is computed only when the dialog is set.
		if (progressDialog!=null) {
			SqlConnection xSqlConnection=null;
			ResultSet xSqlRes=null;
			try {
				xSqlConnection=SqlPool.alloc();
				String sQuery="SELECT COUNT(*) AS R FROM PAYLOG WHERE "+whereStr;
				xSqlRes=xSqlConnection.query(sQuery);
				xSqlRes.next();
				iCount=xSqlRes.getInt("R");
				// Results larger than the report writer's row limit are rejected before any rows
				// are read.
				if (iCount>XlReportWriterFactory.getMaxRowCount()) {
					throw new ReportingException(Common.getStr("XlsReportWriter.ManyRowsError"), true);
				}
				// With no rows, one empty day is emitted for each day from date1 up to, not
				// including, date2's day: days 100 to 103 give 100, 101 and 102. onLogsEnd is not
				// called on this path.
				if (iCount<1){ 

					Calendar xCalDate1=Common.createCalendar();
					xCalDate1.setTime(date1);
					long firstDay=xCalDate1.getTimeInMillis()/1000/60/60/24;
					Calendar xCalDate2=Common.createCalendar();
					xCalDate2.setTime(date2);
					long lastDay=xCalDate2.getTimeInMillis()/1000/60/60/24;
					Calendar xCalEmpty=Common.createCalendar();
					for (long i=0; i<lastDay-firstDay; i++) {
						xCalEmpty.setTimeInMillis(xCalDate1.getTimeInMillis()+i*24*60*60*1000);
						Date xDateEmpty=xCalEmpty.getTime();
						eventDispatcher.onPayBegin(xDateEmpty);
						eventDispatcher.onPayEnd();
					}
					return;
				}
			} catch (SQLException xE) {
				throw new PayDayDbLogParserException(xE.toString());
			} finally {
				SqlPool.release(xSqlConnection);
				if (xSqlRes!=null)
					xSqlRes.close();
			}
		}
		Date xLastProcessedDay=null;
		SqlConnection xSqlConnection=null;
		ResultSet xSqlRes=null;
		try {
			xSqlConnection=SqlConnectionFactory.createSqlConnection(true);
			String sQuery="SELECT PAYLOG.ID,LOGTIME,OPTIME,USERID,ACCID,"+
				"OLDVALUE,NEWVALUE,OBJID,TYPEID,APID,DEPID FROM"+
				" PAYLOG INNER JOIN PAYACCS ON PAYLOG.ACCID=PAYACCS.ID WHERE "+whereStr+
				" ORDER BY LOGTIME";
			xSqlRes=xSqlConnection.query(sQuery);
			int iProcessed=0;
			this.datePrev=new Date();
			this.datePrev.setTime(0l);
			while (xSqlRes.next()) {
				// Set for every fetched row, including rows the filters later drop, so the
				// trailing empty days start after the last fetched row.
				xLastProcessedDay=xSqlRes.getDate("LOGTIME");
				// Before the first row, empty days are emitted from date1's day up to the first
				// row's day, excluding it; the gap loop in processLogDbRow cannot do this because
				// datePrev is still the sentinel.
				if (iProcessed==0){ // this is the very first iteration
					Date xFirstResDate=xSqlRes.getDate("LOGTIME");
					Calendar xCalEmpty=Common.createCalendar();
					Calendar xCalDate1=Common.createCalendar();
					xCalDate1.setTime(xFirstResDate);
					long day=xCalDate1.getTimeInMillis()/1000/60/60/24;
					Calendar xCalDate2=Common.createCalendar();
					xCalDate2.setTime(date1);
					long prevDay=xCalDate2.getTimeInMillis()/1000/60/60/24;
					for (long i=0; i<day-prevDay; i++) {
						xCalEmpty.setTimeInMillis(xCalDate2.getTimeInMillis()+i*24*60*60*1000);
						Date xDateEmpty=xCalEmpty.getTime();
						eventDispatcher.onPayBegin(xDateEmpty);
						eventDispatcher.onPayEnd();
					}
				}
				if (this.progressDialog!=null){
					if (this.progressDialog.toBeTerminated()) {
						// Stopping on request returns without closing the open day or calling
						// onLogsEnd; the finally block still closes the connection.
						return;
					}
					// Progress is updated every 100 rows: with min 0, max 50, iCount 400 and 200
					// rows processed, the value is 25.
					if (iProcessed%100==0) {
						double d=iProcessed;
						d/=iCount;
						this.progressDialog.setProgressValue(this.progressMin
							+(this.progressMax-this.progressMin)*d);
					}
				}
				processLogDbRow(xSqlRes);
				iProcessed++;
			}
			// The final day is closed only if some row passed every filter and so opened a day.
			if(this.isDispatched)
				processLogDbRow(null);
			eventDispatcher.onLogsEnd();
		} catch (SQLException xE) {
			throw new PayDayDbLogParserException(xE.toString());
		} finally {
			if (xSqlConnection!=null)
				xSqlConnection.close();
			if (xSqlRes!=null)
				xSqlRes.close();
		}
		try {
			if (xLastProcessedDay != null) {
				Date xLastResDate = xLastProcessedDay;
				Calendar xCalEmpty = Common.createCalendar();
				Calendar xCalDate1 = Common.createCalendar();
				xCalDate1.setTime(xLastResDate);
				long lastResDay = xCalDate1.getTimeInMillis() / 1000 / 60 / 60 / 24;
				Calendar xCalDate2 = Common.createCalendar();
				xCalDate2.setTime(date2);
				long lastDay = xCalDate2.getTimeInMillis() / 1000 / 60 / 60 / 24;
				// Trailing empty days run from the day after the last row to the day before
				// date2's day: last row on day 100 and date2 on day 103 give days 101 and 102.
				// They are emitted after onLogsEnd.
				for (long i = 1; i < lastDay - lastResDay; i++) {
					xCalEmpty.setTimeInMillis(xCalDate1.getTimeInMillis() + i * 24 * 60 * 60 * 1000);
					Date xDateEmpty = xCalEmpty.getTime();
					eventDispatcher.onPayBegin(xDateEmpty);
					eventDispatcher.onPayEnd();
				}
			}
		} catch (SQLException | ReportingException e) {
            Common.logException(e);
		}
	}
	public boolean parse() throws PayDayDbLogParserException, ReportingException, XlReportWriter.EndRequest {
		try {
			parseImpl();
			// Returns false only when the progress dialog reports that it was asked to terminate.
			return this.progressDialog!=null?!this.progressDialog.toBeTerminated():true;
		} catch (SQLException e) {
			throw new PayDayDbLogParserException("Error downloading log data from db: "+e.toString());
		} catch (PayDayDbLogParserException e) {
			// Parser errors from parseImpl are wrapped again with a prefix naming the parsing
			// step.
			throw new PayDayDbLogParserException("Error parsing log data: "+e.toString());
		}
	}
}
