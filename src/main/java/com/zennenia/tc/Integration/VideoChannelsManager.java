/*
 * Holds a server's current video-channel list and notifies listeners only when setData receives a
 * list that differs by Vector.equals; subclasses supply requestUpdate to refresh it.
 */
package com.zennenia.tc.Integration;

import com.zennenia.tc.tools.editor.Notifier;

import java.util.Vector;

public abstract class VideoChannelsManager implements Notifier
{
    protected Vector<VideoChannel> data = new Vector<VideoChannel>();

    protected synchronized void setData(Vector<VideoChannel> newData)
    {
        if (!data.equals(newData))
        {
            data = newData;
            notifyNotifierListeners();
        }
    }

    public Vector<VideoChannel> getData()
    {
        return data;
    }

    abstract public void requestUpdate();

}
