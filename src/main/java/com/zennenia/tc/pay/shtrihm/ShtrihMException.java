package com.zennenia.tc.pay.shtrihm;

/**
 * Failure of an exchange with a Shtrih-M fiscal printer (port, protocol or printer error code).
 */
public class ShtrihMException extends Exception {

    public ShtrihMException(String message) {
        super(message);
    }

    /**
     * Each ShtrihMPrinter layer wraps the lower failure in this form and adds its own message.
     */
    public ShtrihMException(String message, Throwable cause) {
        super(message, cause);
    }
}
