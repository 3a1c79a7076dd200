/*
 * Builds a spreadsheet report that gives, for each employee, the sum over their pay accounts of
 * the value at the start of a period, the total increases and decreases logged during it, and the
 * value at its end. execute checks the parameters held by the panel, stores the panel in a field
 * and starts the run. generateReport reads that field to load departments, filtered employees and
 * their filtered accounts. It then replays the period's PAYLOG rows in time order into each
 * AccInfo, fills in accounts that had no changes, and writes one sorted row per employee.
 */
package com.zennenia.tc.misc.payperiodsummaryreport;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class MiscPayPeriodSummaryReport extends Report {
	private MiscPayPeriodSummaryReportParamPanel reportParamPanel = null;

	/**
	 * Per-account result for the period: leftValue is the value before the first logged change,
	 * rightValue the value after the last one, and rises and falls are summed separately in
	 * incValue and decValue; anyLogSeen tells whether leftValue has already been taken from a log
	 * row.
	 */
	private class AccInfo {
		public int id;
		public int typeId;
		public double curValue;
		public double leftValue = 0;
		public double rightValue = 0;
		public double incValue = 0;
		public double decValue = 0;
		public boolean anyLogSeen = false;
	}

	/**
	 * The AccInfo objects in accInfo, keyed by account id, are the same ones held in accById, so
	 * log updates made through accById show up in the employee's totals.
	 */
	private class EmpInfo {
		public int id;
		public String name;
		public String depName;
		public String tabId;
		public HashMap<Integer, AccInfo> accInfo = new HashMap<>();
	}

	@Override
	public ReportParamPanel createReportParamPanel() {
		return new MiscPayPeriodSummaryReportParamPanel();
	}

	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		if (xReportParamPanel instanceof MiscPayPeriodSummaryReportParamPanel) {
			reportParamPanel = (MiscPayPeriodSummaryReportParamPanel) xReportParamPanel;

			// Both dates are required; if either is missing the wrong-period message at the else
			// branch is shown instead.
			if (reportParamPanel.getDatetime1() != null && reportParamPanel.getDatetime2() != null) {
				if (reportParamPanel.getDatetime1().after(reportParamPanel.getDatetime2())) {
					Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
					return;
				}

				// An active employee filter with an empty id set is rejected before the report
				// starts.
				if (reportParamPanel.getEmpFilter().isActive() && reportParamPanel.getEmpFilter().getIdSet().isEmpty()) {
					Common.info(MainWindow.get(), Common.getStr("MiscPayDayReport.SelectObjects"));
					return;
				}

				setProgressValue(0);
				setCancelable(true, null);
				setTextFieldVisible(true);
				clearLog();
				setCloseAfterCompletion(true);
				start();

				reportParamPanel = null;
				xlsFree();
			} else {
				Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
			}
		} else {
			Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
		}
	}

	@Override
	protected void generateReport() throws XlReportWriter.EndRequest {
		SqlConnection xConnection = null;
		ResultSet xSqlRes = null;

		try {
			xConnection = SqlPool.alloc();

			HashMap<Integer, String> xDepIdToName = new HashMap<>();

			// Department names keyed by id, later matched against each employee's PARENT_ID.
			xSqlRes = xConnection.query("SELECT ID,NAME FROM PERSONAL WHERE TYPE='DEP' AND STATUS='AVAILABLE'");
			while (xSqlRes.next()) {
				int id = xSqlRes.getInt("ID");
				String name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
				xDepIdToName.put(id, name);
			}

			ArrayList<EmpInfo> empInfo = new ArrayList<>();
			HashMap<Integer, EmpInfo> empById = new HashMap<>();
			String query = "SELECT ID,PARENT_ID,NAME,TABID FROM PERSONAL" + " WHERE TYPE='EMP' AND STATUS='AVAILABLE'";
			// The id list only narrows the SQL; isFiltered is still checked per row, so the loaded
			// set is the same whether or not the filter can be optimized.
			if (reportParamPanel.getEmpFilter().isActive() && reportParamPanel.getEmpFilter().canBeOptimized()) {
				query += " AND ID IN (" + reportParamPanel.getEmpFilter().getWhereList() + ")";
			}
			xSqlRes = xConnection.query(query);
			while (xSqlRes.next()) {
				int id = xSqlRes.getInt("ID");
				if (reportParamPanel.getEmpFilter().isFiltered(id)) {
					EmpInfo x = new EmpInfo();
					x.id = id;
					int parentId = xSqlRes.getInt("PARENT_ID");
					x.depName = xDepIdToName.get(parentId);
					// Employees whose parent is not an available department get an empty name,
					// which keeps the comparator's compareTo from seeing null.
					if (x.depName == null) {
						x.depName = "";
					}
					x.name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
					x.tabId = Common.bytesToStr(xSqlRes.getBytes("TABID"));
					empInfo.add(x);
					empById.put(id, x);
				}
			}

			HashMap<Integer, AccInfo> accById = new HashMap<>();
			query = "SELECT ID,TYPEID,OBJID,CURVALUE FROM PAYACCS";
			boolean whereAdded = false;
			// whereAdded decides whether the employee condition is joined with AND or starts the
			// WHERE clause.
			if (reportParamPanel.getAccountFilter().isActive() && reportParamPanel.getAccountFilter().canBeOptimized()) {
				query += " WHERE TYPEID IN (" + reportParamPanel.getAccountFilter().getWhereList() + ")";
				whereAdded = true;
			}
			if (reportParamPanel.getEmpFilter().isActive() && reportParamPanel.getEmpFilter().canBeOptimized()) {
				query += whereAdded ? " AND " : " WHERE ";
				query += " OBJID IN (" + reportParamPanel.getEmpFilter().getWhereList() + ")";
			}
			xSqlRes = xConnection.query(query);
			while (xSqlRes.next()) {
				int empId = xSqlRes.getInt("OBJID");
				EmpInfo emp = empById.get(empId);
				int typeId = xSqlRes.getInt("TYPEID");
				// Accounts of employees not loaded above, or of types the account filter rejects,
				// are skipped and never enter accById.
				if (emp!=null && reportParamPanel.getAccountFilter().isFiltered(typeId)) {
					int accId = xSqlRes.getInt("ID");
					AccInfo acc = emp.accInfo.get(accId);
					if (acc == null) {
						acc = new AccInfo();
						acc.id = accId;
						emp.accInfo.put(accId, acc);
						accById.put(accId, acc);
					}
					acc.typeId = typeId;
					// The current value is used only when an account has no log row in the period
					// or after it.
					acc.curValue = Double.valueOf(xSqlRes.getString("CURVALUE"));
				}
			}

			// The range is half-open: a change logged exactly at the end time falls outside the
			// period and is found by the later-change lookup instead.
			query = String.format("SELECT LOGTIME,ACCID,OLDVALUE,NEWVALUE FROM PAYLOG WHERE LOGTIME>='%s' AND LOGTIME<'%s'", Common.formatDatetime(reportParamPanel.getDatetime1()),
					Common.formatDatetime(reportParamPanel.getDatetime2()));

			if (reportParamPanel.getEmpFilter().isActive() && reportParamPanel.getEmpFilter().canBeOptimized()) {
				query += " AND ACCID IN (SELECT ID FROM PAYACCS" + " WHERE OBJID IN (" + reportParamPanel.getEmpFilter().getWhereList() + "))";
			}

			// Time order is required: the first row per account sets leftValue and the last one
			// leaves rightValue.
			query += " ORDER BY LOGTIME";

			xSqlRes = xConnection.query(query);
			while (xSqlRes.next()) {
				int accId = xSqlRes.getInt("ACCID");
				AccInfo acc = accById.get(accId);
				if (acc != null) {
					xSqlRes.getTimestamp("LOGTIME");
					double oldValue = Double.valueOf(xSqlRes.getString("OLDVALUE"));
					double newValue = Double.valueOf(xSqlRes.getString("NEWVALUE"));

					// Example: rows 100→120 then 120→90 give leftValue 100, incValue 20, decValue
					// 30, rightValue 90.
					if (!acc.anyLogSeen) {
						acc.leftValue = oldValue;
						acc.anyLogSeen = true;
					}

					acc.rightValue = newValue;

					// A row whose old and new values are equal adds zero to decValue.
					if (oldValue < newValue) {
						acc.incValue += newValue - oldValue;
					} else {
						acc.decValue += oldValue - newValue;
					}
				}
			}

			// Accounts without changes in the period: take the old value of the first later change, or the current value
			for (AccInfo acc : accById.values()) {
				// For these accounts leftValue equals rightValue and both change totals stay zero;
				// this runs one query per account.
				if (!acc.anyLogSeen) {
					query = String.format("SELECT OLDVALUE FROM PAYLOG WHERE ACCID=%d AND LOGTIME>='%s' ORDER BY LOGTIME LIMIT 1", acc.id, Common.formatDatetime(reportParamPanel.getDatetime2()));
					xSqlRes = xConnection.query(query);
					if (xSqlRes.next()) {
						double value = Double.valueOf(xSqlRes.getString("OLDVALUE"));
						acc.leftValue = value;
						acc.rightValue = value;
					} else {
						acc.leftValue = acc.curValue;
						acc.rightValue = acc.curValue;
					}
				}
			}

			xlsBegin("misc_payperiodsummary");
			xlsWriter().beginRow("HEAD");
			xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
			xlsWriter().setValue("DATEBEG", Common.dateToStr(reportParamPanel.getDatetime1()));
			xlsWriter().setValue("DATEEND", Common.dateToStr(reportParamPanel.getDatetime2()));
			xlsWriter().endRow();

			// Orders rows by department name, then employee name, using String.compareTo, which
			// compares by character code and is case-sensitive.
			Collections.sort(empInfo, new Comparator<EmpInfo>() {
				@Override
				public int compare(EmpInfo o1, EmpInfo o2) {
					if (o1 != null && o2 != null) {
						int r = o1.depName.compareTo(o2.depName);
						if (r != 0) {
							return r;
						}
						return o1.name.compareTo(o2.name);
					} else {
						return 0;
					}
				}

				@Override
				public boolean equals(Object obj) {
					return this == obj;
				}
			});

			// An employee with no accounts that pass the filter still gets a row, with all four
			// values 0.00.
			for (EmpInfo emp : empInfo) {
				double leftValue=0;
				double incValue=0;
				double decValue=0;
				double rightValue=0;
				for (AccInfo acc : emp.accInfo.values()) {
					leftValue+=acc.leftValue;
					incValue+=acc.incValue;
					decValue+=acc.decValue;
					rightValue+=acc.rightValue;
				}
				xlsWriter().beginRow("ROW");
				xlsWriter().setValue("DEP", emp.depName);
				xlsWriter().setValue("NAME", emp.name);
				xlsWriter().setValue("NUMBER", emp.tabId);
				// String.format without a locale uses the default locale, so the decimal separator
				// follows it.
				xlsWriter().setValue("LEFT", String.format("%.2f", leftValue));
				xlsWriter().setValue("INC", String.format("%.2f",incValue));
				xlsWriter().setValue("DEC", String.format("%.2f",decValue));
				xlsWriter().setValue("RIGHT", String.format("%.2f",rightValue));
				xlsWriter().endRow();
			}

			xlsEnd(true);
		} catch (ReportingException | SQLException | IOException e) {
			Common.logException(e);
		} finally {
			SqlPool.release(xConnection);
		}
	}
}
