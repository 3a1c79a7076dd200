/*
 * Callbacks from FramesGrabberClient, run on its reading thread, except errors raised while
 * sending.
 */
package com.zennenia.tc.framesgrabber;

public interface FramesGrabberClientListener {
    void onConnectionEstablished();
    void onLoggedIn();
    void onFrameReceived(FgFrame frame);
    void onEofReceived();
    void onErrorOccurred(String error);
}
