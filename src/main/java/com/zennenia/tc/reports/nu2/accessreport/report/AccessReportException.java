package com.zennenia.tc.reports.nu2.accessreport.report;

/**
 * Checked failure of the access report: an unexpected or duplicate calculation result, or a
 * failed calculation service call.
 */
public class AccessReportException extends Exception {

    public AccessReportException(String message) {
        super(message);
    }

    /**
     * Keeps the original failure as the cause, as done when wrapping AccessServiceException.
     */
    public AccessReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
