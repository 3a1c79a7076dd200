/*
 * Unchecked error carrying a description and an optional cause; both show only in toString, the
 * cause on a new line, since the superclass gets no message.
 */
package com.zennenia.tc.platform.spnxsmartcard;

@SuppressWarnings("unused")
public class SpnxCardFatalException extends RuntimeException {
    private final String description;
    private final Throwable underlying;


    SpnxCardFatalException(String description, Throwable underlying) {
        this.description = description;
        this.underlying  = underlying;
    }


    @Override
    public String toString() {
        return super.toString() + ": " + description + (underlying != null ? "\n" + underlying : "");
    }
}
