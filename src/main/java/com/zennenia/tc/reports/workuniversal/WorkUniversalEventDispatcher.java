/*
 * A callback interface with one method per report layout. WorkUniversalParser calls the one that
 * matches its represent type, and any of them may throw EndRequest to stop the report.
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

public interface WorkUniversalEventDispatcher {
    void produceReportByEmp()   throws ReportingException, XlReportWriter.EndRequest;
    void produceReportByDep()   throws ReportingException, XlReportWriter.EndRequest;
    void produceReportByDay()   throws ReportingException, XlReportWriter.EndRequest;
    void produceReportByTotalOnly()    throws ReportingException, XlReportWriter.EndRequest;
}
