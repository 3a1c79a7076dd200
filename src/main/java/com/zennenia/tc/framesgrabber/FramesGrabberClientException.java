/*
 * Checked exception carrying a user-facing message, with an optional cause that the client appends
 * when reporting.
 */
package com.zennenia.tc.framesgrabber;

class FramesGrabberClientException extends Exception {

    public FramesGrabberClientException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public FramesGrabberClientException(String message) {
        super(message);
    }
}
