package com.zennenia.tc.hwtab.confedit.settings.model.exception;

/**
 * Failure of a reader settings exchange: a server timeout, a malformed reply or an unknown mode
 * code. Unchecked, so it can leave the asynchronous request tasks.
 */
public class SettingsException extends RuntimeException {

    public SettingsException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure and keeps it as the cause.
     */
    public SettingsException(Throwable cause) {
        super(cause);
    }
}
