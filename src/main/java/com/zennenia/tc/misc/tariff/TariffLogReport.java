/*
 * Exports tariff log records from a chosen period to the "tarifflog" spreadsheet template. execute
 * stores the parameter panel, sets up the progress dialog and calls start(); generateReport reads
 * that panel, so it must run before execute clears the field after start() returns. generateReport
 * writes a HEAD row and then runs a TariffDbLogParser with this object as its event dispatcher.
 * The parser's onTariffLog callbacks add one ROW each and add to the three running sums, and
 * onTariffLogResult writes the TOTAL row. Any write failure is logged and keeps the dialog open
 * instead of closing it automatically.
 */
package com.zennenia.tc.misc.tariff;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.misc.tariff.tarifflogdb.TariffDbLogParser;
import com.zennenia.tc.misc.tariff.tarifflogdb.TariffLogEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.util.Date;

public class TariffLogReport extends Report implements TariffLogEventDispatcher {

    /**
     * Running sums of s1, s2 and s3 over all rows, written in the TOTAL row; they are set to zero
     * only in the constructor.
     */
    Double   totalSum1;
    Double   totalSum2;
    Double   totalSum3;

    private TariffLogReportParamPanel reportParamPanel = null;

    public TariffLogReport() {
        totalSum1 = 0.0;
        totalSum2 = 0.0;
        totalSum3 = 0.0;
    }

	@Override
	public ReportParamPanel createReportParamPanel() {
		return new TariffLogReportParamPanel();
	}

	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		// With any other panel type a generic error is shown and nothing is started.
		if (!(xReportParamPanel instanceof TariffLogReportParamPanel)) {
			Common.error(MainWindow.get(),Common.getStr("Common.genericInternalError"));
			return;
		}
		reportParamPanel = (TariffLogReportParamPanel)xReportParamPanel;
		setProgressValue(0.0);
		setCancelable(true,null);
		setTextFieldVisible(true);
		clearLog();
		setCloseAfterCompletion(true);
		start();
		// The panel reference is dropped and the spreadsheet freed once start() returns.
		reportParamPanel = null;
		xlsFree();
	}

	@Override
	protected void generateReport() throws XlReportWriter.EndRequest {

        try {
            // If the header cannot be written, parsing is skipped and the dialog is kept open to
            // show the log line.
            xlsBegin("tarifflog");
            xlsWriter().beginRow("HEAD");
            xlsWriter().setValue("CREATION",Common.dateToStr(new Date()));
            xlsWriter().endRow();
        } catch (ReportingException xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToWriteXlsRow"),xE.toString()));
            setCloseAfterCompletion(false);
            return;
        }

        TariffDbLogParser logParser = new TariffDbLogParser();
        // The parser is limited to the panel's period and reports progress on a 0 to 100 scale.
        logParser.setDateRange(reportParamPanel.getDatetime1(), reportParamPanel.getDatetime2());
        logParser.setEventDispatcher(this);
        logParser.setProgressDialog(this, 0.0, 100.0);

        try {
            logParser.parse();
        } catch (TariffDbLogParser.TariffDbLogParserException xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            // A parse failure returns before xlsEnd, so no file is finished.
            addLogLine(String.format(Common.getStr("report.common.failedToBeginXls"),xE.toString()));
            setCloseAfterCompletion(false);
            return;
        }

        try {
            xlsEnd(true);
        } catch (ReportingException | IOException xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToEndXls"),xE.toString()));
            setCloseAfterCompletion(false);
        }
    }

    @Override
    public void onTariffLog(int id, Date logDatetime, String empName, String tariffName, Date time1, Date time2, Double s1, Double s2, Double s3) throws XlReportWriter.EndRequest {
        try {
            totalSum1 += s1;
            totalSum2 += s2;
            totalSum3 += s3;

            xlsWriter().beginRow("ROW");
            xlsWriter().setValue("CARD",empName);
            xlsWriter().setValue("TARIFF",tariffName);
            // A missing entry or leave time is shown as a placeholder text, and the duration then
            // gets the same placeholder.
            xlsWriter().setValue("PASSTIME", (time1 == null) ? Common.getStr("common.noInBrackets") : Common.dateToStr(time1));
            xlsWriter().setValue("LEAVINGTIME", (time2 == null) ? Common.getStr("common.noInBrackets") : Common.dateToStr(time2));
            if (time1 != null && time2 != null) {
                // Both times are converted to minutes and then scaled to seconds, so the
                // difference is always a multiple of 60 and dS is always 0; a 125-minute gap gives
                // 7500 seconds, dH 2, remainder 300, dM 5, written as "2:05:00".
                long seconds = Common.dateToMinutes(time2) * 60L -
                               Common.dateToMinutes(time1) * 60L;
                int dH = Math.round((seconds - seconds%3600)/3600);
                seconds -= dH*3600;
                int dM = Math.round((seconds - seconds%60)/60);
                int dS = (int) (seconds - dM * 60);
                xlsWriter().setValue("DURATION", dH+String.format(":%02d:%02d", dM, dS));
            } else {
                xlsWriter().setValue("DURATION", Common.getStr("common.noInBrackets"));
            }
            // MAINRESULT shows s2 and SUBRESULT shows s3, while RESULT is s1+s2+s3, so s1 appears
            // only inside the combined value.
            xlsWriter().setValue("MAINRESULT",s2.toString());
            xlsWriter().setValue("SUBRESULT",s3.toString());
            xlsWriter().setValue("RESULT",String.valueOf(s1+s2+s3));
            xlsWriter().endRow();
        } catch (ReportingException xE) {
            Common.logException(xE);
            xE.printStackTrace();
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToWriteXlsRow"),xE.toString()));
            // A failed row is logged, but the parser keeps delivering later records.
            setCloseAfterCompletion(false);
        }
    }

    @Override
    public void onTariffLogResult() throws XlReportWriter.EndRequest {
        try {
            xlsWriter().beginRow("TOTAL");
            xlsWriter().setValue("MAINRESULTTOTAL",totalSum2.toString());
            xlsWriter().setValue("SUBRESULTTOTAL",totalSum3.toString());
            // RESULTTOTAL adds all three running sums, matching how each row's RESULT is formed.
            xlsWriter().setValue("RESULTTOTAL",String.valueOf(totalSum1+totalSum2+totalSum3));
            xlsWriter().endRow();
        } catch (ReportingException xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToWriteXlsRow"),xE.toString()));
            setCloseAfterCompletion(false);
        }
    }
}
