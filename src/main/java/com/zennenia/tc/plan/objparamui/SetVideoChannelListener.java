/*
 * Declares one callback, setVideoChannel, which takes no arguments and returns nothing.
 */
package com.zennenia.tc.plan.objparamui;

public interface SetVideoChannelListener {
	public void setVideoChannel();
}
