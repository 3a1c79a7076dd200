/*
 * Counts inbound passes per top-level department over a chosen period and writes each count, with
 * a money value, to a spreadsheet. execute checks the period from the parameter panel and calls
 * start(). generateReport loads the root departments into data, then replays the event log through
 * a LogFilter into logEventAdapter, which adds to the matching row's count. dumpResult then writes
 * the header, the rows and the totals. startDate, endDate and data are shared by these steps, so
 * the period must be set and the rows loaded before any event is handled.
 */
package com.zennenia.tc.misc.zreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ZReport extends Report {
	private ZReportParamPanel reportParamPanel = null;
	private List<Row> data = new ArrayList<Row>();
	private Date startDate = null;
	private Date endDate = null;
	private PersonalDataHolder personalData = Database.getPersonalDataHolder();
	private HwDataHolder hwData = Database.getHwDataHolder();

	/**
	 * One output line per root department; the log handler fills count, and price multiplies count
	 * in the VALUE column.
	 */
	private class Row {
		int id;
		String name;
		long count;
		double price;

		/**
		 * price comes from the department's DESCRIPTION text; if that does not parse as a number
		 * it stays 0, so the row's value is 0.00. Example: DESCRIPTION "12.5" with 4 passes gives
		 * 50.00.
		 */
		Row (ResultSet xRes) throws SQLException {
			id = xRes.getInt("ID");
			name = Common.bytesToStr(xRes.getBytes("NAME"));
			count = 0;
			price = 0;
			try {
				price = Double.parseDouble(Common.bytesToStr(xRes.getBytes("DESCRIPTION")));
			} catch (Exception e) {}
		}
	}

	public static boolean isReportEnabled()
	{
		return Configuration.get().getValueBoolean("Misc_Z_Report");
	}

   /*****************************************************
	* Parser
	*************************************************** */
	LogEventAdapter logEventAdapter = new LogEventAdapter() {

		@Override
		public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
			// Only inbound passes with a nonzero employee id inside the period count; events
			// exactly at startDate or endDate are kept because before and after are strict.
			if (iEmp == 0 || eDirection != LogEventDispatcher.Direction2.IN || xDate.before(startDate) || xDate.after(endDate)) {
				return;
			}

			HwDataItem hw = hwData.getById(iDev);
			// Passes on devices the hardware holder does not know, or on group entries, are
			// ignored.
			if (hw == null || hw.isGroup())
			{
				return;
			}

			PersonalDataItem x = personalData.getById(iEmp);
			// Only employees who are neither auto nor guest records and who sit under some
			// department are counted; parentId 0 or any other type is skipped.
			if (x != null && x.isEmp() && !x.isAuto() && !x.isGuest() && x.parentId != 0)
			{
				int depId = getSubRootDepId(x.parentId);
				if (depId == -1) {
					return;
				}

				// Adds one to every row with that root id; a root that is not among the loaded
				// available departments gets no count.
				for (Row r : data) 
				{
					if (r.id == depId) {
						r.count++;
					}
				}

				return;
			}
		}
	};

	/**
	 * Climbs the parent chain and returns the id of the first item whose parentId is 0, or -1 if a
	 * link is missing. Example: employee under 17, 17 under 5, 5 under 0 gives 5.
	 */
	private int getSubRootDepId(int id) {
		PersonalDataItem x = personalData.getById(id);
		if (x == null) {
			return -1;
		}

		int parentId = x.parentId;
		if (parentId == 0) {
			return id;
		}

		return getSubRootDepId(parentId);
	}

   /*****************************************************
	* Report Framework Implementation
	*************************************************** */
	@Override
	public ReportParamPanel createReportParamPanel() {
		return new ZReportParamPanel();
	}

	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		reportParamPanel = (ZReportParamPanel) xReportParamPanel;
		startDate = reportParamPanel.getDatetime1();
		endDate = reportParamPanel.getDatetime2();
		// Both ends must be set, and the end may equal the start but not come before it; otherwise
		// a message is shown and no run begins.
		if (startDate == null || endDate == null || endDate.before(startDate)) {
			Common.info(MainWindow.get(), Common.getStr("ZReport.IncorrectDateRange"));
			return;
		}
		setProgressValue(0);
		setCancelable(true, null);
		setTextFieldVisible(true);
		clearLog();
		// generateReport switches this back off if log parsing fails, so the error stays visible.
		setCloseAfterCompletion(true);
		start();

		reportParamPanel = null;

		xlsFree();
	}

	@Override
	protected void generateReport() throws XlReportWriter.EndRequest, IOException, ReportingException {
		SqlConnection xConnection = null;
		try
		{
			xConnection = SqlPool.alloc();

			// Only available departments with PARENT_ID 0 become rows; the ORDER BY sets the
			// output order, by name and then by id.
			String sQuery = "SELECT ID,NAME,DESCRIPTION FROM PERSONAL WHERE TYPE='DEP' AND STATUS='AVAILABLE' AND PARENT_ID=0 ORDER BY NAME,ID";

			ResultSet xRes = xConnection.query(sQuery);
			if (xRes != null) {
				while (xRes.next()) {
					data.add(new Row(xRes));
				}
			}
		} catch (SQLException xE) {
			// On a database error the report stops before parsing and no spreadsheet is written.
			Common.error(this, Common.getStr("Common.errorAccessingDb") + ": " + xE);
			return;
		} finally {
			// The connection is handed back to the pool whether the query succeeded or threw.
			SqlPool.release(xConnection);
		}

		LogFilter xLogFilter = new LogFilter();
		xLogFilter.setLogEventDispatcher(logEventAdapter);
		xLogFilter.setDateBegin(startDate);
		xLogFilter.setDateEnd(endDate);
		// The parser sends its events to this filter, which passes them on to logEventAdapter; the
		// filter also gets the report period and is loaded with "Z_REPORT".
		xLogFilter.loadFilter("Z_REPORT");

		DbLogParser xDbLogParser = new DbLogParser();
		xDbLogParser.setDateRange(startDate, endDate);
		// The parser reports its progress on this dialog over the range 0 to 100.
		xDbLogParser.setProgressDialog(this, 0, 100);
		xDbLogParser.setFetchEmpId0(false);
		xDbLogParser.setFetchApId0(false);
		xDbLogParser.setEventDispatcher2(xLogFilter);

		try {
			xDbLogParser.parse();
		} catch (Exception xE) {
			Common.logException(xE);
			setTextFieldVisible(true);
			addLogLine(String.format(Common.getStr("report.common.failedToParseLogs"), xE.toString()));
			// A parse failure leaves the dialog open with the error in its log, and no spreadsheet
			// is written.
			setCloseAfterCompletion(false);
			return;
		}

		dumpResult();
	}

	private void dumpResult() throws ReportingException, XlReportWriter.EndRequest, IOException {
		double progressMin = 0;
		double progressMax = 100.0;
		long totalCount = 0;
		double totalValue = 0;

		xlsBegin("misc_zreport");
		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
		xlsWriter().setValue("TIME1", Common.dateToStr(startDate));
		xlsWriter().setValue("TIME2", Common.dateToStr(endDate));
		xlsWriter().endRow();

		double iProcessed = 0;
		Iterator<Row> i = data.iterator();
		while (i.hasNext()) {
			Row x = i.next();
			// Progress is set before the row is counted, so with 4 rows it steps 0, 25, 50, 75.
			double d = iProcessed;
			d /= data.size();
			setProgressValue(progressMin + d * (progressMax - progressMin));
			iProcessed++;
			xlsWriter().beginRow("ROW");
			xlsWriter().setValue("NAME", x.name);
			totalCount += x.count;
			xlsWriter().setValue("COUNT", String.valueOf(x.count));
			// The row value is passes times price, also summed into totalValue; %.2f follows the
			// default locale, so the decimal mark does too.
			double value = x.count * x.price;
			totalValue += value;
			xlsWriter().setValue("VALUE", String.format("%.2f", value));
			xlsWriter().endRow();
		}

		// The TOTAL row is written only when at least one department was loaded.
		if (data.size() > 0) 
		{
			xlsWriter().beginRow("TOTAL");
			xlsWriter().setValue("COUNT", String.valueOf(totalCount));
			xlsWriter().setValue("VALUE", String.format("%.2f", totalValue));
			xlsWriter().endRow();
		}

		xlsEnd(true);
	}

}
