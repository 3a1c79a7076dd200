/*
 * Checked error for failed card, reader and context calls, built from a message or a cause.
 */
package com.zennenia.tc.platform.spnxsmartcard;

@SuppressWarnings("unused")
public class SpnxCardException extends Exception {
    SpnxCardException(String message) {
        super(message);
    }


    SpnxCardException(Throwable e) {
        super(e);
    }
}
