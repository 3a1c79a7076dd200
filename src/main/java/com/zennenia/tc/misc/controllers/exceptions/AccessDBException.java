/*
 * Chooser failure for database access errors, carrying the underlying cause.
 */
package com.zennenia.tc.misc.controllers.exceptions;

public class AccessDBException extends ObjectChooserException {

    public AccessDBException(String message, Throwable cause) {
        super(message, cause);
    }
}
