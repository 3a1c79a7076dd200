/*
 * Produces a per-tariff summary spreadsheet from the "tariff" template for the chosen period.
 * execute and generateReport follow the same start sequence as the log report. Here, though, the
 * TariffDbParser gets no date range: for each tariff it raises onTariff, and that method queries
 * SP_SRT_LOG directly for the panel's period to get a record count and the S1, S2 and S3 sums.
 * Each tariff adds one ROW and feeds the running totals in counter and totalSum1 to totalSum3.
 * onTariffResult then writes these in the TOTAL row.
 */
package com.zennenia.tc.misc.tariff;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.tariff.tariffdb.TariffDbParser;
import com.zennenia.tc.misc.tariff.tariffdb.TariffEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;

public class TariffReport extends Report implements TariffEventDispatcher {

    /**
     * Total number of log records over all tariffs, written as QUANTITYTOTAL.
     */
    Integer counter;
    Double   totalSum1;
    Double   totalSum2;
    Double   totalSum3;

    private TariffReportParamPanel reportParamPanel = null;

    public TariffReport() {
    	counter = 0;
        totalSum1 = 0.0;
        totalSum2 = 0.0;
        totalSum3 = 0.0;
    }

	@Override
	public ReportParamPanel createReportParamPanel() {
		return new TariffReportParamPanel();
	}

	@Override
	public void execute(ReportParamPanel xReportParamPanel) {
		if (!(xReportParamPanel instanceof TariffReportParamPanel)) {
			Common.error(MainWindow.get(),Common.getStr("Common.genericInternalError"));
			return;
		}
		reportParamPanel = (TariffReportParamPanel)xReportParamPanel;
		setProgressValue(0.0);
		setCancelable(true,null);
		setTextFieldVisible(true);
		clearLog();
		setCloseAfterCompletion(true);
		start();
		reportParamPanel = null;
		xlsFree();
	}

	@Override
	protected void generateReport() throws XlReportWriter.EndRequest {

        try {
            xlsBegin("tariff");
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

        // No date range is passed to the parser; the period is applied only in the SQL built in
        // onTariff.
        TariffDbParser logParser = new TariffDbParser();
        logParser.setEventDispatcher(this);
        logParser.setProgressDialog(this, 0.0, 100.0);

        try {
            logParser.parse();
        } catch (TariffDbParser.TariffDbParserException xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToBeginXls"),xE.toString()));
            setCloseAfterCompletion(false);
            return;
        }

        try {
            xlsEnd(true);
        } catch (IOException | ReportingException xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToEndXls"),xE.toString()));
            setCloseAfterCompletion(false);
        }
    }

    @Override
    public void onTariff(int tariffId, String tariffName) throws XlReportWriter.EndRequest {
        try {
        	SqlConnection xSqlConnection = null;
        	Integer iCount = 0;
        	Double sum1 = 0.0;
        	Double sum2 = 0.0;
        	Double sum3 = 0.0;

        	try
        	{
                // Calendar.MONTH is zero-based, so each month is incremented to get the usual 1 to
                // 12 value for the SQL literal.
                Calendar xCal = Common.createCalendar();
                xCal.setTime(reportParamPanel.getDatetime1());
                int y1 = xCal.get(Calendar.YEAR);
                int m1 = xCal.get(Calendar.MONTH);
                m1++;
                int d1 = xCal.get(Calendar.DAY_OF_MONTH);
                int h1 = xCal.get(Calendar.HOUR_OF_DAY);
                int i1 = xCal.get(Calendar.MINUTE);
                int s1 = xCal.get(Calendar.SECOND);
                xCal.setTime(reportParamPanel.getDatetime2());
                int y2 = xCal.get(Calendar.YEAR);
                int m2 = xCal.get(Calendar.MONTH);
                m2++;
                int d2 = xCal.get(Calendar.DAY_OF_MONTH);
                int h2 = xCal.get(Calendar.HOUR_OF_DAY);
                int i2 = xCal.get(Calendar.MINUTE);
                int s2 = xCal.get(Calendar.SECOND);
                StringBuffer sb = new StringBuffer();
                // Half-open interval: records at datetime1 are included and those at datetime2 are
                // not, both written as zero-padded 'yyyy-MM-dd HH:mm:ss' literals.
                sb.append(String.format("LOGTIME>='%04d-%02d-%02d %02d:%02d:%02d' AND LOGTIME<'%04d-%02d-%02d %02d:%02d:%02d'",
                        y1,m1,d1,h1,i1,s1,y2,m2,d2,h2,i2,s2));
                sb.append(" AND TARIFFID="+tariffId);
                String whereStr = sb.toString();

          		String sQuery = "SELECT COUNT(*) AS R FROM SP_SRT_LOG WHERE "+whereStr;
          		xSqlConnection = SqlPool.alloc();
         	    ResultSet xSqlRes = xSqlConnection.query(sQuery);
                // COUNT(*) always returns exactly one row, so next() is called without a check.
                xSqlRes.next();
                iCount = xSqlRes.getInt("R");
                counter += iCount;

                sQuery = "SELECT S1,S2,S3 FROM SP_SRT_LOG WHERE "+whereStr;
          		xSqlRes = xSqlConnection.query(sQuery);
         	    // Reads exactly as many rows as the count query reported, with no check of next(),
         	    // so both queries must see the same set of rows.
         	    for (int i=0; i<iCount;i++)
        	    {
        	    	xSqlRes.next();
        	    	double ss1 = xSqlRes.getDouble("S1");
        	    	double ss2 = xSqlRes.getDouble("S2");
        	    	double ss3 = xSqlRes.getDouble("S3");
        	    	sum1 += ss1;
        	    	sum2 += ss2;
        	    	sum3 += ss3;
        	    	// Totals grow row by row, so if reading fails midway the rows already read
        	    	// stay in both the tariff sums and the overall totals.
        	    	totalSum1 += ss1;
        	    	totalSum2 += ss2;
        	    	totalSum3 += ss3;
        	    }
        	    xSqlRes.close();
        	} catch (Exception xE) {
            	Common.logException(xE);
            } finally {
            	SqlPool.release(xSqlConnection);
            }


            xlsWriter().beginRow("ROW");
            xlsWriter().setValue("TARIFF",tariffName);
            // QUANTITY is this tariff's record count; as in the log report, S1 contributes only to
            // RESULT.
            xlsWriter().setValue("QUANTITY",iCount.toString());
            xlsWriter().setValue("MAINRESULT",sum2.toString());
            xlsWriter().setValue("SUBRESULT",sum3.toString());
            xlsWriter().setValue("RESULT",String.valueOf(sum1+sum2+sum3));
            xlsWriter().endRow();
        } catch (ReportingException xE) {
            Common.logException(xE);
            setTextFieldVisible(true);
            addLogLine(String.format(Common.getStr("report.common.failedToWriteXlsRow"),xE.toString()));
            setCloseAfterCompletion(false);
        }
    }

    @Override
    public void onTariffResult() throws XlReportWriter.EndRequest {
        try {
            xlsWriter().beginRow("TOTAL");
            // The TOTAL row sums the counts and results of every tariff row written before it.
            xlsWriter().setValue("QUANTITYTOTAL",counter.toString());
            xlsWriter().setValue("MAINRESULTTOTAL",totalSum2.toString());
            xlsWriter().setValue("SUBRESULTTOTAL",totalSum3.toString());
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
