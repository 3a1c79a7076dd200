/*
 * Builds the "misc_mes" spreadsheet of user log entries from MISCMES_USERLOG, filtered by a time
 * range and an optional user list. execute checks and stores the parameter panel, prepares the
 * progress display and calls start(). generateReport reads that panel, writes a HEAD row, counts
 * the matching rows, then writes one ROW per entry while advancing progress. The count query and
 * the data query share one WHERE clause, so the count serves as the progress denominator.
 */
package com.zennenia.tc.misc.mes.workstations.report;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.misc.mes.workstations.MiscMesJob;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.users.UsersList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MiscMesReport extends Report {
	MiscMesReportParamPanel reportParamPanel; 

	@Override
	protected void generateReport() throws ReportingException,FileNotFoundException, IOException, XlReportWriter.EndRequest {
		xlsBegin("misc_mes");
		
		xlsWriter().beginRow("HEAD");
		xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
		xlsWriter().endRow();

		Date firstDate = reportParamPanel.getDatetime1();
		Date lastDate = reportParamPanel.getDatetime2();
		IdFilter ids = reportParamPanel.getUserFilter();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		SqlConnection db = SqlPool.alloc();

		StringBuffer sb;
		sb = new StringBuffer();
		// Both bounds are formatted as literal datetime strings, and BETWEEN includes rows stamped
		// exactly at the first or last instant.
		sb.append("SELECT COUNT(*) AS TOTAL FROM MISCMES_USERLOG WHERE (TIME BETWEEN '"+sdf.format(firstDate)+"' AND '"+sdf.format(lastDate)+"')");
		String idsList = ids.getWhereList();
		// A null list from the filter means no user restriction, so the USER_ID clause is left
		// off.
		if(idsList != null)
			sb.append(" AND USER_ID IN ("+idsList+")");
		try {
			ResultSet rs = db.query(sb.toString());
			int total = 0;
			if(rs.next()) {
				total = rs.getInt("TOTAL"); 
			}
			// With no matching rows the workbook still ends normally, holding only the HEAD row,
			// and progress jumps to 100.
			if(total == 0) {
				setProgressValue(100.0);
				xlsEnd(true);
				return;
			}
			sb = new StringBuffer();
			sb.append("SELECT * FROM MISCMES_USERLOG WHERE (TIME BETWEEN '"+sdf.format(firstDate)+"' AND '"+sdf.format(lastDate)+"')");
			if(idsList != null)
				sb.append(" AND USER_ID IN ("+idsList+")");
			rs = db.query(sb.toString());
			int processed = 0;
			while(rs.next()) {
				Date time = rs.getTimestamp("TIME");
				int userId = rs.getInt("USER_ID");
				String transportId = Common.bytesToStr(rs.getBytes("TRANSPORT_ID"));
				MiscMesJob.Type transportType = MiscMesJob.Type.valueOf(rs.getString("TRANSPORT_TYPE"));
				String text = Common.bytesToStr(rs.getBytes("TEXT"));
				// A leading $ marks the rest of the text as a key for Common.getStr, the same
				// lookup used for messages here; other text is written as stored.
				if(text.startsWith("$"))
					text = Common.getStr(text.substring(1));
				
				xlsWriter().beginRow("ROW");
				xlsWriter().setValue("TIME", sdf.format(time));
				xlsWriter().setValue("OPERATOR", UsersList.getUserLogin(userId));
				xlsWriter().setValue("TRANSPORT_ID", transportId);
				xlsWriter().setValue("TRANSPORT_TYPE", transportType.toString());
				xlsWriter().setValue("TEXT", text);
				xlsWriter().endRow();
				
				++processed;
				// Dividing in double avoids integer division: with total 4, after one row d is
				// 0.25 and progress is 25.0, whereas 1/4 in int would stay 0.
				double d = processed;
				d /= total;
				setProgressValue(100.0*d);
			}
		} catch (SQLException ex) {
			Common.logException(ex);
			Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
			// On a database error the report returns without calling xlsEnd, but the finally block
			// still returns the pooled connection.
			return;
		} finally {
			SqlPool.release(db);
			db = null;
		}
		xlsEnd(true);
	}

	@Override
	public ReportParamPanel createReportParamPanel() {
		return new MiscMesReportParamPanel();
	}

	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		if(!(xReportParamPanel instanceof MiscMesReportParamPanel)) {
			Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
			return;
		}

		// Kept in the field because generateReport reads its dates and user filter from it.
		reportParamPanel = (MiscMesReportParamPanel)xReportParamPanel;

		setProgressValue(0.0);
		setCancelable(true, null);
		setTextFieldVisible(true);
		clearLog();
		
		setCloseAfterCompletion(true);
		
		start();		
		reportParamPanel = null;
		xlsFree();
	}

}
