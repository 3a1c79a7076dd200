/*
 * Contract for report generators: a date range is supplied through setReportsDates, and
 * generateReport builds an XlFile. Generation may fail with IO, SQL or log-parser exceptions.
 */
package com.zennenia.tc.reports;

import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.reports.xl.XlFile;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

public interface ReportProvider {

    void setReportsDates(Date startDate, Date endDate);
    XlFile generateReport() throws IOException, SQLException, DbLogParser.DbLogParserException;
}
