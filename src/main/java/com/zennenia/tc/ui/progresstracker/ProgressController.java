package com.zennenia.tc.ui.progresstracker;

/**
 * The interface for controlling progress and state of progress tracks.
 */
public interface ProgressController {
    /**
     * Should be called on progress with the new value of the controlled track.
     *
     * @param value The value from {@code 0} to {@code max}.
     */
    void onProgress(int value);

    /**
     * Sets the completion message of the controlled track and completes the track.
     *
     * @param message The message.
     */
    void onComplete(String message);

    /**
     * Applies {@code COMPLETE} state to the controlled track.
     */
    void onComplete();

    /**
     * Sets the error message of the controlled track and applies {@code ERROR} state to it.
     *
     * @param message The message.
     */
    void onError(String message);

    /**
     * Applies {@code ERROR} state to the controlled track.
     */
    void onError();
}
