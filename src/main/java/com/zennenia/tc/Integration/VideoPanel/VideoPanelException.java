/*
 * Checked exception for video panel failures, carrying only a text message.
 */
package com.zennenia.tc.Integration.VideoPanel;

public class VideoPanelException extends Exception
{
    public VideoPanelException(String text)
    {
        // The text becomes getMessage(); no cause is attached.
        super(text);
    }
}
