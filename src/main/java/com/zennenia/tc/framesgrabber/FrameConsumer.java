package com.zennenia.tc.framesgrabber;

/**
 * Callback that accepts each FgFrame handed to consume.
 */
public interface FrameConsumer
{
    void consume(FgFrame frame);
}
