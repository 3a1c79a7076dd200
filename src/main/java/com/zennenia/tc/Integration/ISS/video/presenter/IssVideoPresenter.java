/*
 * Base presenter linking a video view's media player to the ISS model. Play() asks the subclass
 * for an RTSP address and then either hands it to the player or shows an error dialog over the
 * view's window. Pause, stop and state queries go straight to the same player.
 */
package com.zennenia.tc.Integration.ISS.video.presenter;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.ISS.exceptions.IssException;
import com.zennenia.tc.Integration.ISS.player.StateVideo;
import com.zennenia.tc.Integration.ISS.video.model.IssModel;
import com.zennenia.tc.Integration.ISS.video.view.IssVideoView;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.DebugTrace;

import java.awt.Window;
import java.util.Objects;
import java.util.Optional;

import javax.swing.SwingUtilities;

public abstract class IssVideoPresenter {

	protected final IssVideoView view;
	protected final VideoChannel channel;
	protected final IssModel model;
	
	public IssVideoPresenter(IssVideoView view, VideoChannel channel, IssModel model) {
		this.view = Objects.requireNonNull(view);
		this.channel = Objects.requireNonNull(channel);
		this.model = model;
	}
	
	public void play() {
		try {
			Optional<String> url = getRtspUrl();
			if (url.isEmpty()) {
				// An empty result means the server listed no stream: the user is told, the channel
				// is logged, and the player is left untouched.
				Common.error(SwingUtilities.getWindowAncestor(view), Common.getStr("ISS.EmptyURL"));
				Common.log("Empty URL was gotten. Channel = " + channel);
				return;
			}
			view.getMediaPlayer().play(url.get());
		} catch (IssException ex) {
			DebugTrace.trace(ex);
			Common.logException(ex);
			Common.error(SwingUtilities.getAncestorOfClass(Window.class, view), ex.getMessage());
		}
	}

	/**
	 * Subclasses return an empty Optional when no stream exists and throw IssException for any
	 * failed lookup.
	 */
	protected abstract Optional<String> getRtspUrl() throws IssException;
	
	/**
	 * Only calls the player's pause(); whether a second call resumes playback depends on that
	 * player.
	 */
	public void togglePause() {
		view.getMediaPlayer().pause();
	}
	
	public void stop() {
		view.getMediaPlayer().stop();
	}

	public StateVideo getVideoState() {
		return view.getMediaPlayer().getState();
	}
}
