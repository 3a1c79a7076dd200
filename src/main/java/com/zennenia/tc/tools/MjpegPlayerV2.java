package com.zennenia.tc.tools;

/**
 * MJPEG player that knows whether archive playback is starting for the first time since its
 * window opened: the first start uses the date it was given, later starts go on from the time
 * reached.
 */
public abstract class MjpegPlayerV2 extends MjpegPlayer
{
	/** Set by onOpened and cleared when the first archive playback starts. */
	protected boolean isOpened = false;

	/**
	 * Called when the player's window opens, before the first playArchive.
	 */
	public void onOpened()
	{
		// Set again each time the window opens; a subclass clears it when the first archive
		// playback starts.
		isOpened = true;
	}
}
