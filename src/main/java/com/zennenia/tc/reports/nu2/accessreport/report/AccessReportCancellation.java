package com.zennenia.tc.reports.nu2.accessreport.report;

/**
 * Cooperative cancellation check for access report calculation.
 */
@FunctionalInterface
public interface AccessReportCancellation {
    /**
     * Throws to stop the calculation when the user has cancelled.
     */
    void checkCancelled() throws AccessReportCancelledException;
}
