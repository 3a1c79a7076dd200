package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Component;
import java.util.Calendar;

import javax.swing.JPanel;

public abstract class VideoPanelImpl extends JPanel implements Notifier
{
	/**
	 * Used to size the "not available" placeholder; for example 4:3 video returns 1.333.
	 */
	public abstract double getVideoAr(); // must return the width-to-height ratio of video

	/**
	 * Plays video of the channel
	 * @param live - whether the video is live or archive
	 * @param channel - the channel to play
	 * @param time - what time of archive to navigate to (may be null)
	 */
	public abstract void play(boolean live, VideoChannel channel, Calendar time) throws VideoPanelException;

	/**
	 * Plays live video
	 */
	public abstract void playLive(VideoChannel channel) throws VideoPanelException;

	/**
	 * Plays archive at specified time
	 */
	public abstract void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException;

	/**
	 * @return controls of the current panel (i.e. to play, stop, navigate through timescale, etc)
	 */
	public abstract Component[] getButtons();

	/**
	 * Stop playing anything and release all handlers
	 */
	public abstract void release() throws VideoPanelException;

	/**
	 * Is it needed to release handlers and stop video whenever leaving the program tab.
	 * Default is no.
	 */
	public boolean needToBeStoppedWhenLeavingTab()
	{
		// Players overriding this to true are released by suspendVideo and replayed live by
		// resumeVideo when their tab is left and re-entered.
		return false;
	}
}
