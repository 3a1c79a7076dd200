/*
 * Callback with no arguments, called to signal that camera parameters changed.
 */
package com.zennenia.tc.param.cctv.ipcameras;

public interface ParamsChangeListener
{
    public void stateChanged();
}
