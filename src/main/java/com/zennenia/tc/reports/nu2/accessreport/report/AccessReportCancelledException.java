package com.zennenia.tc.reports.nu2.accessreport.report;

/**
 * Signals that the user cancelled access report calculation.
 *
 * <p>Thrown by the cancellation callback to stop further calculation.</p>
 */
public class AccessReportCancelledException extends Exception {
    /**
     * A checked exception, so callers must handle cancellation separately from failure.
     */
    public AccessReportCancelledException() {
        super("Access report calculation was cancelled by user");
    }
}
