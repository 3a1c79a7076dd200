package com.zennenia.tc.paylogdb;

import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.sql.SQLException;
import java.util.Date;

// db log record parser event dispatcher
// database log parser produces a series of events for each record
public interface PayLogEventDispatcher
{
    /**
     * Starts a day; every event after it belongs to xDate's day until the next onPayEnd.
     */
    void onPayBegin  (Date xDate) throws ReportingException, XlReportWriter.EndRequest, SQLException;
    void onPayLog    (int id, Date xDate, Date xOpDate,int iUserId,int iAccountId, int iApId, int iDepId, double oldValue, double newValue) throws ReportingException, XlReportWriter.EndRequest, SQLException;
    /**
     * Closes the day opened by the last onPayBegin.
     */
    void onPayEnd    () throws ReportingException, XlReportWriter.EndRequest, SQLException;
    /**
     * Called once after the last record of the parse.
     */
    default void onLogsEnd() throws ReportingException, XlReportWriter.EndRequest, SQLException {
    }
}
