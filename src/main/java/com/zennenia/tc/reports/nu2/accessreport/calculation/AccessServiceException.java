/*
 * Checked failure of an access calculation, with an optional underlying cause.
 */
package com.zennenia.tc.reports.nu2.accessreport.calculation;

public class AccessServiceException extends Exception {

    public AccessServiceException(String message) {
        super(message);
    }

    public AccessServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
