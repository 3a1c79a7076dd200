/*
 * Builds a spreadsheet of employees who have made no pass since a chosen start date. execute takes
 * the start date and employee filter from the parameter panel. generateReport then parses the
 * event log from that date up to the current time, and the log adapter collects each employee id
 * seen in a pass event into m_xEmpsIdActive. dumpResults takes the selected ids, or all available
 * employees when the filter is off, removes the active ones, orders the rest and writes one row
 * per remaining employee.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/** Generates the list of employees without any passes since the start date. */
public class AbsentEmployeesList extends Report {

	public static final double m_dProgressMin = 0.0;
	public static final double m_dProgressMax = 100.0;

	/**
	 * Ids to check: replaced by the filter's set when the filter is active, otherwise filled from
	 * the database in dumpResults after parsing.
	 */
	private Set<Integer> m_xEmpsIdSelected = new HashSet<Integer>();
	/**
	 * Filled by the log adapter during parsing; any selected id missing from here is reported as
	 * absent.
	 */
	private HashSet<Integer> m_xEmpsIdActive = new HashSet<Integer>();
	private AbsentEmployeesListParamPanel m_xReportParamPanel = null;
	private Date m_xStartDate = null;
	private Date m_xNowDate = null;

	/**
	 * Runs report wizard.
	 */
	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		// Any other panel type is treated as an internal error, and the report does not run.
		if (xReportParamPanel instanceof AbsentEmployeesListParamPanel) {
			m_xReportParamPanel = (AbsentEmployeesListParamPanel)xReportParamPanel;
		}
		else {
			Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
			return;
		}
			
		m_xStartDate = m_xReportParamPanel.getStartDate();
		if (m_xStartDate == null) {
			Common.info(MainWindow.get(), Common.getStr("ZonePresenceTimeReport.IncorrectDateRange"));
			return;
		}
		
		if (m_xReportParamPanel.getEmpFilter().isActive()) {
			m_xEmpsIdSelected = m_xReportParamPanel.getEmpFilter().getIdSet();
		}
		// Id 0 is dropped so it never appears in the output, matching the adapter, which never
		// records employee 0.
		m_xEmpsIdSelected.remove(0);

		setProgressValue(m_dProgressMin);
		setCancelable(true, null);

		/* Prepare output panel. */
		setTextFieldVisible(true);
		clearLog();
		setCloseAfterCompletion(true);
		start();
		
		m_xReportParamPanel = null;
		xlsFree();
	}

	@Override
	public ReportParamPanel createReportParamPanel() {
		return null;
	}

	@Override
	public void generateReport() {

		// The end of the range is fixed once here, so the parse and the DATEEND header cell use
		// the same moment.
		m_xNowDate = new Date();

		/* Pass through logs and produce stats. */
		DbLogParser xDbLogParser = new DbLogParser();
		xDbLogParser.setDateRange(m_xStartDate, m_xNowDate);
		xDbLogParser.setProgressDialog(this, m_dProgressMin, m_dProgressMax);
		xDbLogParser.setFetchEmpIdSet(m_xEmpsIdSelected);
		xDbLogParser.setFetchEmpId0(false);
		xDbLogParser.setEventDispatcher2(m_xLogEventAdapter);
		
		try {
			// parse returns false when the user cancels; no report is written in that case.
			if (!xDbLogParser.parse()) {
				/* Cancelled by user. */
				return;
			}
		}
		catch (Exception xE) {
			Common.logException(xE);
			setTextFieldVisible(true);
			addLogLine(String.format(Common.getStr("report.common.failedToParseLogs"), xE.toString()));
			setCloseAfterCompletion(false);
			return;
		}
		
		try {
			dumpResults();
		}
		catch (Exception xE) {
			Common.logException(xE);
			setTextFieldVisible(true);
			addLogLine(Common.getStr("Common.genericInternalError") + " " + xE.toString());
			setCloseAfterCompletion(false);
		}
	}

	LogEventAdapter m_xLogEventAdapter = new LogEventAdapter() {

		@Override
		public void on2PassDetected2(Date xDate, int iDev, LogEventDispatcher.Direction2 eDirection, int iPanic, int iAlkoStatus, int iEmp, byte[] iKey) {
			// Passes with direction N or X, and events with no employee, do not count as presence.
			if ((eDirection != LogEventDispatcher.Direction2.N) && (eDirection != LogEventDispatcher.Direction2.X) && (iEmp != 0)) {
				m_xEmpsIdActive.add(iEmp);
			}
		}
	};

	/**
	 * Combines results, saves report.
	 */
	private void dumpResults() throws Exception {
		/* Without an employee filter, take all available employees. */
		if ( ! m_xReportParamPanel.getEmpFilter().isActive()) {

			// The connection always goes back to the pool in the finally block. A query error goes
			// on to generateReport, which logs it, so no report is written.
			SqlConnection xSqlConnection = SqlPool.alloc();

			try {
				ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE' ORDER BY NAME");
				if (xSqlRes != null) {
					while (xSqlRes.next()) {
						m_xEmpsIdSelected.add(xSqlRes.getInt("ID"));
					}
				}
			}
			finally {
				SqlPool.release(xSqlConnection);
				xSqlConnection = null;
			}
		}
		
		xlsBegin("absent");
		
		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
		xlsWriter().setValue("DATEBEG", Common.formatDatetime(m_xStartDate));
		xlsWriter().setValue("DATEEND", Common.formatDatetime(m_xNowDate));
		xlsWriter().endRow();
		
		Vector<Integer> xEmpsAbsent = new Vector<Integer>();
		// Set difference, for example: selected {3, 5, 8} and active {5} give absent [3, 8].
		for (int iEmpId : m_xEmpsIdSelected) {
			if (!m_xEmpsIdActive.contains(iEmpId)) {
				xEmpsAbsent.add(iEmpId);
			}
		}
		
		OrderedEmpsProvider xEmpProvider = new OrderedEmpsProvider();
		// There is no default branch, so an order type outside these three cases keeps the list in
		// the set's iteration order.
		switch (m_xReportParamPanel.getOrderType()) {
			case DEP_NEST:
				xEmpsAbsent = xEmpProvider.orderEmps(xEmpsAbsent, OrderedEmpsProvider.OrderType.DEP_NEST);
				break;
			case DEP_ABC:
				xEmpsAbsent = xEmpProvider.orderEmps(xEmpsAbsent, OrderedEmpsProvider.OrderType.DEP_ABC);
				break;
			case EMP:
				xEmpsAbsent = xEmpProvider.orderEmps(xEmpsAbsent, OrderedEmpsProvider.OrderType.EMP);
				break;				
		}
		
		// Any exception while writing rows propagates to generateReport, which logs it and keeps
		// the window open instead of closing it.
		for (int i = 0; i < xEmpsAbsent.size(); i++) {
			xlsWriter().beginRow("ROW");
			xlsWriter().setValue("DEP", xEmpProvider.prepareFullName(xEmpsAbsent.get(i)));
			xlsWriter().setValue("FIO", Database.getPersonalDataHolder().getById((xEmpsAbsent.get(i))).getName());
			xlsWriter().setValue("TABID", Database.getPersonalDataHolder().getById((xEmpsAbsent.get(i))).getNumber());
			xlsWriter().setValue("POSITION", Database.getPersonalDataHolder().getById((xEmpsAbsent.get(i))).getPosition());
			xlsWriter().endRow();
		}
				
		xlsEnd(true);
	}
}
