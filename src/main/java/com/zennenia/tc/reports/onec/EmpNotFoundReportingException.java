package com.zennenia.tc.reports.onec;

import com.zennenia.tc.reports.fw.ReportingException;

/**
 * The employee of a report row has no match in the 1C database.
 */
public class EmpNotFoundReportingException extends ReportingException {

    /**
     * Thrown by beginEmp. A catch of ReportingException also catches it.
     */
    public EmpNotFoundReportingException(String sMessage) {
        super(sMessage);
    }
}
