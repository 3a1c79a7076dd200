package com.zennenia.tc.param.cctv.ipcameras;

import com.zennenia.tc.Integration.CCTVServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

/**
 * Base of the IP camera parameter panels: the stream URL, validation, loading from and saving to
 * the server settings, and the listeners told about every field change.
 */
public abstract class CameraParamsPanel extends JPanel
{
    /**
     * Iteration works on a snapshot, so a listener may add listeners during fireParamsChanged
     * without a ConcurrentModificationException.
     */
    private final List<ParamsChangeListener> listeners = new CopyOnWriteArrayList<>();

    public abstract String getUrl();

    public abstract boolean validatePanel();

    public abstract void panelToCfg(CCTVServer server);

    public abstract void cfgToPanel(CCTVServer server);

    public void addParamsChangeListener(ParamsChangeListener listener)
    {
        // Duplicates are not filtered; a listener added twice is called twice per change.
        listeners.add(listener);
    }

    protected void fireParamsChanged()
    {
        for (ParamsChangeListener listener : listeners)
            listener.stateChanged();
    }
}
