/*
 * Reads every tariff with STATUS AVAILABLE and hands each ID and NAME to a TariffEventDispatcher,
 * then calls onTariffResult once all rows are read. The setters configure the parser before parse:
 * an optional progress dialog with the sub-range it should fill, and the dispatcher. parse
 * allocates a pooled connection and turns any SQLException into TariffDbParserException, while
 * XlReportWriter.EndRequest thrown by the callbacks passes straight through.
 */
package com.zennenia.tc.misc.tariff.tariffdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class TariffDbParser {

	/**
	 * An inner (non-static) class, so creating one needs an enclosing TariffDbParser.
	 */
	public class TariffDbParserException extends Exception {
		public TariffDbParserException(String s) {
			super(s);
		}
	}

	Date date1 = null;
	Date date2 = null;
	TariffEventDispatcher eventDispatcher = null;

	ProgressDialog progressDialog = null;
	double progressMin = 0;
	double progressMax = 0;

	public TariffDbParser() {
	}

	public void setDateRange(Date xDate1, Date xDate2) {
		// Cloned so later changes to the caller's Date objects do not alter the stored range.
		date1 = (Date) xDate1.clone();
		date2 = (Date) xDate2.clone();
	}

	public void setProgressDialog(ProgressDialog xProgressDialog, double dProgressMin, double dProgressMax) {
		progressDialog = xProgressDialog;
		progressMin = dProgressMin;
		progressMax = dProgressMax;
	}

	public void setEventDispatcher(TariffEventDispatcher xDispatcher) {
		eventDispatcher = xDispatcher;
	}

	public void parse() throws XlReportWriter.EndRequest, TariffDbParserException {
		SqlConnection xConnection = null;
		try {
			xConnection = SqlPool.alloc();
			parseImpl(xConnection);
		} catch (SQLException xE) {
			throw new TariffDbParserException("Error downloading log data from db: "
					+ xE.toString());
		} finally {
			SqlPool.release(xConnection);
		}
	}

	private void parseImpl(SqlConnection xSqlConnection) throws SQLException, XlReportWriter.EndRequest {
		String whereStr = "STATUS='AVAILABLE'";
		int iCount = 0;
		// The row count is fetched only for progress fractions. With no rows the method returns
		// before onTariffResult is called.
		if (progressDialog != null) {
			String sQuery = "SELECT COUNT(*) AS R FROM SP_SRT_TARIFFS WHERE " + whereStr;
			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			xSqlRes.next();
			iCount = xSqlRes.getInt("R");
			xSqlRes.close();

			if (iCount < 1) {
				return;
			}
		}

		String sQuery = "SELECT ID,NAME FROM SP_SRT_TARIFFS WHERE " + whereStr;
		ResultSet xSqlRes = xSqlConnection.query(sQuery);
		try {
			int iProcessed = 0;
			while (xSqlRes.next()) {
				// Progress updates every 100 rows: with min 0.2, max 0.8 and 250 rows, row 100
				// reports 0.2+0.6*(100/250)=0.44. Without a dialog iCount stays 0, but this check
				// keeps it from ever being used as a divisor.
				if (progressDialog != null && (iProcessed % 100 == 0)) {
					double d = iProcessed;
					d /= iCount;
					progressDialog.setProgressValue(progressMin + (progressMax - progressMin) * d);
				}
				processLogDbRow(xSqlRes);
				iProcessed++;
			}
			if (eventDispatcher != null) {
				eventDispatcher.onTariffResult();
			}
		} finally {
			// Closed even when a dispatcher callback throws EndRequest.
			xSqlRes.close();
		}
	}

	private void processLogDbRow(ResultSet xSqlRes) throws  SQLException, XlReportWriter.EndRequest {
		int id = xSqlRes.getInt("ID");
		String name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
		if (eventDispatcher != null) {
			eventDispatcher.onTariff(id, name);
		}
	}
}
