/*
 * Attendance report: it checks the period, then runs AttParser over the chosen employees and
 * writes one ROW per employee and one ROWTOTAL per top department into the misc_att spreadsheet
 * template. AttParser calls back onLogRowEmp and onLogRowTotal in the order it walks departments.
 * Both callbacks share the same error handling, which keeps the progress dialog open when a row
 * cannot be written.
 */
package com.zennenia.tc.misc.attendancereport;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

public class AttReport extends Report implements AttEventDispatcher {
	
	private AttReportParamPanel reportParamPanel = null;
	
	@Override
    public ReportParamPanel createReportParamPanel() {
        return new AttReportParamPanel();
    }
	
	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		
		if(!(xReportParamPanel instanceof AttReportParamPanel)) {
            Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
            return;
        }
        
        reportParamPanel = (AttReportParamPanel)xReportParamPanel;

        // Both period ends must be set and the start must not be after the end; otherwise the user
        // is told the period is wrong and no report starts.
        if((reportParamPanel.getDatetime1() == null || reportParamPanel.getDatetime2() == null || reportParamPanel.getDatetime1().after(reportParamPanel.getDatetime2()))) {
            Common.info(MainWindow.get(), Common.getStr("ReportsTab.WrongPeriod"));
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
	}
	
	/**
	 * Writes the header with the creation time and period, then hands the period, employee filter,
	 * progress range 0 to 100 and the details flag to the parser before calling parse.
	 */
	@Override
	protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, SQLException, IOException, DbLogParser.DbLogParserException {
		xlsBegin("misc_att");
		
		xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("TIME1", Common.dateToStr(reportParamPanel.getDatetime1()));
        xlsWriter().setValue("TIME2", Common.dateToStr(reportParamPanel.getDatetime2()));
        xlsWriter().endRow();
		
		AttParser logParser = new AttParser();
        logParser.setDateRange(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());
        logParser.setOwnerFilter(reportParamPanel.getEmpFilter());
        logParser.setEventDispatcher(this);
        logParser.setProgressDialog(this, 0, 100);
        logParser.setIsShowDetails(reportParamPanel.isShowDetails());
		logParser.parse();
		
		 xlsEnd(true);
	}
	
	@Override
	public void onLogRowEmp(String sName, long territoryTime, String note) throws XlReportWriter.EndRequest {
		try {
            xlsWriter().beginRow("ROW");
            xlsWriter().setValue("FIO", (sName != null) ? sName : "");
            // Milliseconds are shown as hours and zero-padded minutes, truncated. Hours do not
            // wrap at 24: 29,700,000 ms gives "8:15" and 90,000,000 ms gives "25:00".
            xlsWriter().setValue("TIME", String.format("%d:%02d", territoryTime / 1000 / 60 / 60, (territoryTime / 1000 / 60 % 60)));
            xlsWriter().setValue("NOTE", note);
            xlsWriter().endRow();
        } catch (ReportingException xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToWriteXlsRow"), xE.toString()));
            setCloseAfterCompletion(false);
        }
	}
	
	@Override
	public void onLogRowTotal(String sDep, long territoryTime) throws XlReportWriter.EndRequest {
		try {
			xlsWriter().beginRow("ROWTOTAL");
			xlsWriter().setValue("DEP", (sDep != null) ? sDep : "");
			xlsWriter().setValue("TIME", String.format("%d:%02d", territoryTime / 1000 / 60 / 60, (territoryTime / 1000 / 60 % 60)));
	        xlsWriter().endRow();
	     } catch (ReportingException xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToWriteXlsRow"), xE.toString()));
            setCloseAfterCompletion(false);
        }
		
	}
}
