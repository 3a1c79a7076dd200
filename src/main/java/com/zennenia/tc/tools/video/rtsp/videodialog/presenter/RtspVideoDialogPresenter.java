/*
 * Connects a video dialog window to a playback presenter for one video channel. The static
 * factories build the video view, the dialog around it and either an archive presenter (given a
 * start time) or a live presenter. They then wrap those in this class and show the dialog. The
 * constructor registers every listener, so opening the window starts playback and closing it stops
 * playback. The play button's action depends on the state the playback presenter reports. The
 * full-screen button flips between two sizes using a flag held here.
 */
package com.zennenia.tc.tools.video.rtsp.videodialog.presenter;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.video.rtsp.video.presenter.RtspVideoPlayArchivePresenter;
import com.zennenia.tc.tools.video.rtsp.video.presenter.RtspVideoPlayLivePresenter;
import com.zennenia.tc.tools.video.rtsp.video.presenter.RtspVideoPresenter;
import com.zennenia.tc.tools.video.rtsp.video.view.RtspVideoView;
import com.zennenia.tc.tools.video.rtsp.videodialog.view.RtspVideoDialogView;

import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Objects;

import javax.swing.SwingUtilities;

public class RtspVideoDialogPresenter {

	private final RtspVideoDialogView view;
	private final RtspVideoPresenter videoPresenter;
	/**
	 * Records which size the full-screen button last applied; it starts false because the dialog
	 * view's constructor already sets the standard 640x480 size.
	 */
	private boolean isFullScreen = false;

	public RtspVideoDialogPresenter(RtspVideoDialogView view, RtspVideoPresenter videoPresenter) {
		this.view = Objects.requireNonNull(view);
		this.videoPresenter = Objects.requireNonNull(videoPresenter);
		// Listeners are registered during construction, and each view registration method asserts
		// the AWT thread, so this constructor must run on that thread.
		addListeners();
	}

	private void addListeners() {
		view.addWindowListener(windowListenerToVideoDialog());
		view.addActionListenerToPlayButton(actionListenerToPlayButton());
		view.addActionListenerToFullScreenButton(actionListenerToFullScreenButton());
		view.addActionListenerToSnapshotButton(actionListenerToSnapshotButton());
	}

	private WindowAdapter windowListenerToVideoDialog() {
		return new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Playback starts only when the dialog is first shown, which happens in display(),
				// not when the objects are built.
				videoPresenter.play();
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
				videoPresenter.stop();
			}
		};	
	}

	private ActionListener actionListenerToPlayButton() {
		return (e) -> {
			// PAUSED resumes through play() and shows the pause card; PLAYING pauses through
			// togglePause() and shows the play card. Any other state shows an error naming that
			// state and leaves the icon as it was.
			switch(videoPresenter.getVideoState()) {
			case PAUSED: {
				videoPresenter.play();
				view.setPauseIconToPlayButton();
				break;
			}
			case PLAYING: {
				videoPresenter.togglePause();
				view.setPlayIconToPlayButton();
				break;
			}
			default: {
				Common.error(SwingUtilities.getWindowAncestor(view), Common.getStr("Tools.Video.Rtsp.IncorrectVideoState", videoPresenter.getVideoState()));
				break;
			}
			}
		};
	}

	private ActionListener actionListenerToFullScreenButton() {
		return (e) -> {	
			if(isFullScreen) {
				// Leaving full screen restores only the size, so the dialog is then re-centered;
				// entering full screen sets bounds that already include a position.
				view.setStandardSize();
				view.center();
				isFullScreen = false;
			} else {
				view.setSizeFullScreen();
				isFullScreen = true;	
			}
		};
	}

	private ActionListener actionListenerToSnapshotButton() {
		return (e) -> {
			view.takeSnapshot();
		};
	}

	private void display() {
		view.setLocationRelativeTo(MainWindow.get());
		view.toFront();
		view.setVisible(true);
	}
	
	public static void initRtspVideoDialogArchive(Calendar time, VideoChannel channel) {
		// The same time is given to both the view and the archive presenter, so both work from one
		// starting point.
		RtspVideoView rtspVideoView = new RtspVideoView(channel, time);
		RtspVideoDialogView rtspVideoDialogView = new RtspVideoDialogView(rtspVideoView);
		RtspVideoPlayArchivePresenter rtspVideoPlayArchivePresenter = new RtspVideoPlayArchivePresenter(rtspVideoView, channel, time);
		RtspVideoDialogPresenter rtspVideoDialogPresenter = new RtspVideoDialogPresenter(rtspVideoDialogView, rtspVideoPlayArchivePresenter);
		rtspVideoDialogPresenter.display();
	}
	
	public static void initRtspVideoDialogLive(VideoChannel channel) {
		// A live stream has no start time, so the view gets null for it.
		RtspVideoView rtspVideoView = new RtspVideoView(channel, null);
		RtspVideoDialogView rtspVideoDialogView = new RtspVideoDialogView(rtspVideoView);
		RtspVideoPlayLivePresenter rtspVideoPlayLivePresenter = new RtspVideoPlayLivePresenter(rtspVideoView, channel);
		RtspVideoDialogPresenter rtspVideoDialogPresenter = new RtspVideoDialogPresenter(rtspVideoDialogView, rtspVideoPlayLivePresenter);
		rtspVideoDialogPresenter.display();
	}
}
