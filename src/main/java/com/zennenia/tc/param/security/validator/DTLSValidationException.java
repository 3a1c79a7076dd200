package com.zennenia.tc.param.security.validator;

/**
 * A certificate failed one of the checks of a DTLSCertificateValidator chain; the message is shown
 * to the user.
 */
public class DTLSValidationException extends Exception {
    /**
     * Callers pass text already built through Common.getStr, because it is shown as it stands.
     */
    public DTLSValidationException(String message) {
        super(message);
    }
}
