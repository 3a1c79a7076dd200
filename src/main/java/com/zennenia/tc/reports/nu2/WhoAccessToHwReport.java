/*
 * Produces a spreadsheet listing available employees who have device bindings, with each one's
 * department, position and TABID number. execute casts the panel to the type returned by
 * createReportParamPanel, configures the run and starts it; generateReport does the work. It first
 * loads a map from department id to department name. It then writes a HEAD row with the creation
 * time, builds the employee query from the AP filter, and writes one ROW per employee before
 * closing the workbook. Progress goes straight from 0 to 100.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

/**
 * Сотрудники имеющие доступ к АП - отчет
 *
 */
public class WhoAccessToHwReport extends Report {
	/**
	 * Параметры отчета
	 */
	private WhoAccessToHwReportParamPanel params;
	
	/* (non-Javadoc)
	 * @see com.zennenia.tc.reports.fw2.Report#createReportParamPanel()
	 */
	@Override
	public ReportParamPanel createReportParamPanel() {
		// This is the panel type that execute later casts its argument to.
		return new WhoAccessToHwReportParamPanel();
	}

	/* (non-Javadoc)
	 * @see com.zennenia.tc.reports.fw2.Report#execute(com.zennenia.tc.reports.fw2.ReportParamPanel)
	 */
	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		// Set parameters
		params = (WhoAccessToHwReportParamPanel)xReportParamPanel;

		// Go
		setProgressValue(0);
		// Progress, cancel, text-field, log and close-after settings are all in place before
		// start() begins the run.
		setCancelable(true, null);
		setTextFieldVisible(false);
		clearLog();
		setCloseAfterCompletion(true);
		start();
		xlsFree();
	}

	/* (non-Javadoc)
	 * @see com.zennenia.tc.reports.fw2.Report#generateReport()
	 */
	@Override
	protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException {
		// Fetch a department names map
		HashMap<Integer, String> depIdToName = new HashMap<Integer, String>();
		// The same variable is reused for the second query. It is reset to null after release so
		// that the second finally never sees the first connection, which has already been
		// released.
		SqlConnection connection = null;
		try
		{
			connection = SqlPool.alloc();
			// Only available departments are loaded. An employee whose positive PARENT_ID is not
			// in this map gets a placeholder name later.
			ResultSet sqlRes = connection.query("SELECT ID,NAME FROM PERSONAL WHERE TYPE='DEP' AND STATUS='AVAILABLE'");
			while (sqlRes.next()) {
				depIdToName.put(sqlRes.getInt("ID"), Common.bytesToStr(sqlRes.getBytes("NAME")));
			}
		}
		catch (SQLException e) {
			// A database error here shows a message and returns before xlsBegin, so no workbook is
			// started.
			Common.logException(e);
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
			return;
		}
		finally {
			SqlPool.release(connection);
			connection = null;
		}
		
		// Initialize
		xlsBegin("misc_devbindings");
		// The HEAD row holds the creation timestamp and is written once, before any data rows.
		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
		xlsWriter().endRow();
		
		// Fetch main data
		StringBuilder query = new StringBuilder();
		query.append("SELECT PARENT_ID,NAME,TABID,POS FROM PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE'");
		// When the AP filter is active, its ids are appended as plain integers. For the set {3,7}
		// the clause becomes "AND ID IN (SELECT EMP_ID FROM DEVBINDINGS WHERE DEV_ID IN (3,7))",
		// in whatever order the HashSet yields.
		if (params.getApFilterPanel().getIdFilter().isActive()) {
			query.append(" AND ID IN (SELECT EMP_ID FROM DEVBINDINGS WHERE DEV_ID IN (");
			boolean isFirst = true;
			for (int apId: params.getApFilterPanel().getIdFilter().getIdSet()) {
				if (isFirst) {
					isFirst = false;
				}
				else {
					query.append(",");
				}
				query.append(apId);
			}
			if (isFirst) {
				// no devices were specified, the filter is bogus - search would return no results
				query.append("-1");
			}
			// The first parenthesis closes the device id list and the second closes the subquery.
			query.append("))");
		}
		else {
			// Without the filter, employees qualify through a binding to any DEVICES row whose
			// TYPE is 'DEVICE'.
			query.append(" AND ID IN (SELECT EMP_ID FROM DEVBINDINGS WHERE DEV_ID IN (SELECT ID FROM DEVICES WHERE TYPE='DEVICE'))");
		}
		try
		{
			connection = SqlPool.alloc();
			ResultSet sqlRes = connection.query(query.toString());
			while (sqlRes.next()) {
				int parentId = sqlRes.getInt("PARENT_ID");
				// A PARENT_ID of 0 or less gives an empty department. A positive id missing from
				// the map, for example 42, gives "??? (id=42)".
				String depName = (parentId > 0) ? depIdToName.get(parentId) : "";
				if (depName == null) {
					depName = String.format("??? (id=%d)", parentId);
				}
				xlsWriter().beginRow("ROW");
				xlsWriter().setValue("FIO", Common.bytesToStr(sqlRes.getBytes("NAME")));
				xlsWriter().setValue("DEP", depName);
				xlsWriter().setValue("POSITION", Common.bytesToStr(sqlRes.getBytes("POS")));
				// Names, positions and numbers are read as bytes and converted by
				// Common.bytesToStr instead of getString.
				xlsWriter().setValue("NUMBER", Common.bytesToStr(sqlRes.getBytes("TABID")));
				xlsWriter().endRow();
			}
		}
		catch (SQLException e) {
			Common.logException(e);
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
			return;
		}
		finally {
			SqlPool.release(connection);
		}
		
		// All done
		setProgressValue(100);
		
		// Complete
		xlsEnd(true);
	}
}
