/*
 * Checked exception carrying only a message, for a command that cannot be run.
 */
package com.zennenia.tc.adminui.cli;

public class UnavailableCommandException extends Exception {
    public UnavailableCommandException(String message) {
        super(message);
    }
}
