/*
 * Builds a spreadsheet of which days each employee of one department had pass events, within a
 * single calendar month. execute validates the period and department from the panel, sets the
 * inclusive day count and calls start. generateReport collects the department's employees, parses
 * logged pass events into per-day counters, and dumpResult writes one row per employee with 1 or 0
 * per day and the number of days present. Progress moves from 0 to 50 during parsing and from 50
 * to 100 while rows are written.
 */
package com.zennenia.tc.misc.presencereport;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.personal.EmpSetTools;
import com.zennenia.tc.personal.PersonalDataItemAction;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MiscPresenceReport extends Report {
	/**
	 * Day columns in the template are named 1 to 31, one per possible day of the month.
	 */
	private static final int DAYS_PER_MONTH = 31;

	private MiscPresenceReportParamPanel reportParamPanel;
	private Date startDate;
	private Date endDate;
	/**
	 * Inclusive number of days in the period, set in execute. Each EmpRecord sizes its array from
	 * this value when it is created, so records must be built after execute has run.
	 */
	private int days;

	private String departmentName = "";
	private String departmentTabId = "";
	/**
	 * Filled in generateReport and emptied by sortData.
	 */
	private Map<Integer, EmpRecord> empToRecordMap = new HashMap<>();

	private class EmpRecord {
		private int empId;
		private String name;
		private int[] logs = new int[days];

		public void setEmpId(int empId) {
			this.empId = empId;
		}

		public int getId() {
			return empId;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Out-of-range day indexes, such as events outside the period, are ignored silently.
		 */
		public void addLogToDay(int day) {
			if (day >= 0 && day < logs.length) {
				logs[day]++;
			}
		}

		public int[] getLogs() {
			return logs;
		}

		/**
		 * Counts days with at least one event, not events themselves: logs [2,0,1] gives 2.
		 */
		public long getLogCount() {
			int count = 0;
			for (int i = 0; i < logs.length; i++) {
				if (logs[i] > 0) {
					count++;
				}
			}
			return count;
		}
	}

	@Override
	public ReportParamPanel createReportParamPanel() {
		return new MiscPresenceReportParamPanel();
	}

	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		if (!(xReportParamPanel instanceof MiscPresenceReportParamPanel)) {
			Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
			return;
		}
		reportParamPanel = (MiscPresenceReportParamPanel) xReportParamPanel;

		startDate = reportParamPanel.getDatetime1();
		endDate = reportParamPanel.getDatetime2();

		if (startDate == null || endDate == null || endDate.before(startDate)) {
			Common.error(MainWindow.get(), Common.getStr("Misc.PresenceReport.BadDateRange.1"));
			return;
		}

		Calendar cal = Common.createCalendar();
		cal.setTime(startDate);
		int startDateMonth = cal.get(Calendar.MONTH);
		int startDateYear = cal.get(Calendar.YEAR);
		cal.setTime(endDate);
		int endDateMonth = cal.get(Calendar.MONTH);
		int endDateYear = cal.get(Calendar.YEAR);

		// The period must lie within one month of one year, so 5 March to 2 April is rejected even
		// though it spans fewer than 31 days.
		if (startDateMonth != endDateMonth || startDateYear != endDateYear) {
			Common.error(MainWindow.get(), Common.getStr("Misc.PresenceReport.BadDateRange.2"));
			return;
		}

		Integer depId = reportParamPanel.getDepartment();
		// -1 is the value the panel's chooser starts with, meaning no department was picked.
		if (depId == null || depId == -1) {
			Common.info(MainWindow.get(), Common.getStr("Misc.PresenceReport.BadDep"));
			return;
		}

		// + 1 for all-inclusive end date
		days = (int) Common.getDaysCount(startDate, endDate) + 1;

		setProgressValue(0.0);

		setCancelable(true, null);
		setTextFieldVisible(true);
		clearLog();

		setCloseAfterCompletion(true);

		start();

		reportParamPanel = null;

		xlsFree();
	}

	@Override
	protected void generateReport() throws Exception {
		Integer depId = reportParamPanel.getDepartment();
		if (depId == null || depId == -1) {
			// already checked earlier, just in case actually
			return;
		}

		PersonalDataItem item = Database.getPersonalDataHolder().getById(depId);
		if (item == null || item.isEmp()) {
			// should not be the case
			return;
		}
		departmentName = item.name;
		// A root department gets its name in parentheses and no tab id.
		if (item.isRoot()) {
			departmentName = "(" + departmentName + ")";
		}
		if (!item.isRoot()) {
			departmentTabId = item.number;
		}

		// fill emp records
		Database.getPersonalDataHolder().doActionForId(depId, new PersonalDataItemAction() {
			@Override
			public void doAction(PersonalDataItem xTarget) {
				// Only employees are recorded, keyed by id, so an employee reached twice keeps a
				// single record.
				if (xTarget.isEmp()) {
					EmpRecord record = new EmpRecord();
					record.setEmpId(xTarget.id);
					record.setName(xTarget.name);
					empToRecordMap.put(record.getId(), record);
				}
			}
		});

		// keySet is a view of the map, so any id removed from this set also drops its record.
		Set<Integer> empSet = empToRecordMap.keySet();
		EmpSetTools.removeAllParents(empSet);

		LogEventAdapter logAdapter = new LogEventAdapter() {
			@Override
			public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
				// no direction check
				EmpRecord record = empToRecordMap.get(iEmp);
				if (record != null) {
					// The day index counts from startDate, so day 0 is the first column. Events
					// for employees without a record are ignored.
					int day = (int) Common.getDaysCount(startDate, xDate);
					record.addLogToDay(day);
				}
			}
		};

		LogFilter logFilter = new LogFilter();
		logFilter.setLogEventDispatcher(logAdapter);
		logFilter.setEmpIdSet(empSet);
		logFilter.setDateBegin(startDate);
		logFilter.setDateEnd(endDate);
		logFilter.loadFilter("MISC_PRESENCE_REPORT");

		DbLogParser dbLogParser = new DbLogParser();
		dbLogParser.setDateRange(startDate, endDate);
		// Parsing fills the first half of the progress bar, and writing fills the rest.
		dbLogParser.setProgressDialog(this, 0.0, 50.0);
		dbLogParser.setFetchEmpIdSet(empSet);
		dbLogParser.setFetchEmpId0(false);
		dbLogParser.setFetchApId0(false);
		dbLogParser.setEventDispatcher2(logFilter);
		try {
			dbLogParser.parse();
		} catch (Exception e) {
			// On a parse failure the error is logged in the window, which is kept open, and no
			// spreadsheet is written.
			Common.logException(e);
			setTextFieldVisible(true);
			addLogLine(String.format(Common.getStr("report.common.failedToParseLogs"), e.toString()));
			setCloseAfterCompletion(false);
			return;
		}

		dumpResult();
	}

	private void dumpResult() throws ReportingException, IOException, XlReportWriter.EndRequest {
		if (toBeTerminated()) {
			return;
		}

		// sort data
		final List<EmpRecord> data = sortData();

		if (toBeTerminated()) {
			return;
		}

		xlsBegin("misc_presencereport");

		// for hiding unused columns
		for (int i = 1; i <= DAYS_PER_MONTH; i++) {
			xlsWriter().setColumnState(Integer.toString(i), false);
		}

		Calendar cal = Common.createCalendar();

		cal.setTime(startDate);
		// Columns are named by day of month. For a start on the 10th with 5 days, columns 10 to 14
		// are shown and the rest stay hidden.
		int startIdx = cal.get(Calendar.DAY_OF_MONTH);

		// show used columns
		for (int i = startIdx; i < startIdx + days; i++) {
			xlsWriter().setColumnState(Integer.toString(i), true);
		}

		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
		xlsWriter().setValue("DATEBEG", Common.dateToStrNoTime(startDate));
		xlsWriter().setValue("DATEEND", Common.dateToStrNoTime(endDate));
		xlsWriter().setValue("DEPARTMENT", departmentName);
		xlsWriter().setValue("TABID", departmentTabId);

		// day headers as dd.mm
		for (int i = startIdx; i < startIdx + days; i++) {
			// cal starts at startDate and moves one day per column, so each header shows the real
			// date, for example 10.03.
			int d = cal.get(Calendar.DAY_OF_MONTH);
			int m = cal.get(Calendar.MONTH) + 1;
			String column = "DAYHEAD" + i;
			xlsWriter().setValue(column, String.format("%02d.%02d", d, m));
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}

		xlsWriter().endRow();

		double iProcessed = 0.0;
		double progressMin = 50.0;
		double progressMax = 100.0;
		double d = 0.0;
		int number = 1;

		// dump data
		for (EmpRecord record : data) {
			if (toBeTerminated()) {
				xlsEnd(false);
				return;
			}

			// Progress is taken before each row: with 4 records it reads 50, 62.5, 75 and 87.5,
			// then 100 at the end.
			d = iProcessed / data.size();
			setProgressValue(progressMin + (progressMax - progressMin) * d);
			iProcessed += 1.0;

			xlsWriter().beginRow("ROW");
			xlsWriter().setValue("NUM", Integer.toString(number));
			xlsWriter().setValue("NAME", record.getName());

			int i = startIdx;
			// Array slot j goes to column startIdx + j, matching the shown columns.
			for (int j = 0; j < record.getLogs().length; j++) {
				final String column = "DAY" + i;
				xlsWriter().setValue(column, record.getLogs()[j] > 0 ? "1" : "0");
				i++;
			}
			xlsWriter().setValue("TOTAL", Long.toString(record.getLogCount()));

			xlsWriter().endRow();
			number++;
		}
		setProgressValue(progressMax);
		xlsEnd(true);
	}

	/**
	 * Sorts records by name and empties the map, so a second call would return an empty list.
	 */
	private List<EmpRecord> sortData() {
		List<EmpRecord> res = new ArrayList<>(empToRecordMap.values());
		empToRecordMap.clear();

		Comparator<EmpRecord> comparator = new Comparator<EmpRecord>() {
			@Override
			public int compare(EmpRecord x1, EmpRecord x2) {
				return x1.getName().compareTo(x2.getName());
			}
		};
		Collections.sort(res, comparator);

		return res;
	}
}
