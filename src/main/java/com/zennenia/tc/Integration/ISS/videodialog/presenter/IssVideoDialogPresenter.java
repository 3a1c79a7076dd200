/*
 * Wires an ISS video dialog to a playback presenter and opens it. The static entry points build
 * the player panel, the dialog around it and either an archive presenter (given a start time) or a
 * live presenter. They then hand both to a new instance, which registers window and button
 * listeners before the dialog is shown. Playback starts when the window first opens and stops when
 * the user closes it, and the full-screen flag is held here and flipped only by the full-screen
 * button.
 */
package com.zennenia.tc.Integration.ISS.videodialog.presenter;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.ISS.exceptions.CreatePlayerException;
import com.zennenia.tc.Integration.ISS.video.model.IssModel;
import com.zennenia.tc.Integration.ISS.video.presenter.IssVideoPlayArchivePresenter;
import com.zennenia.tc.Integration.ISS.video.presenter.IssVideoPlayLivePresenter;
import com.zennenia.tc.Integration.ISS.video.presenter.IssVideoPresenter;
import com.zennenia.tc.Integration.ISS.video.view.IssVideoView;
import com.zennenia.tc.Integration.ISS.videodialog.view.IssVideoDialogView;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.DebugTrace;

import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Objects;

import javax.swing.SwingUtilities;

public class IssVideoDialogPresenter {

    private final IssVideoDialogView view;
    private final IssVideoPresenter videoPresenter;

    /**
     * Records which size the full-screen button last applied; starts false because the dialog
     * opens at its standard size.
     */
    private boolean isFullScreen = false;

    /**
     * The view's listener methods assert the AWT thread, so this constructor must run on the event
     * dispatch thread.
     */
    public IssVideoDialogPresenter(IssVideoDialogView view, IssVideoPresenter videoPresenter) {
        this.view = Objects.requireNonNull(view);
        this.videoPresenter = Objects.requireNonNull(videoPresenter);

        addListeners();
    }

    private void addListeners() {
        view.addWindowListener(windowListenerToVideoDialog());
        view.addActionListenerToPlayButton(actionListenerToPlayButton());
        view.addActionListenerToFullScreenButton(actionListenerToFullScreenButton());
    }

    private WindowAdapter windowListenerToVideoDialog() {
        // windowOpened fires the first time the dialog becomes visible, which display() triggers,
        // so playback begins only once the dialog is on screen.
        return new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                videoPresenter.play();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                videoPresenter.stop();
            }
        };
    }

    private ActionListener actionListenerToPlayButton() {
        // The icon shows what the next click will do: after resuming, the pause icon is set; after
        // pausing, the play icon. Any other state only reports an error dialog and leaves playback
        // unchanged.
        return e -> {
            //"Play" if paused or "Pause" if played
            switch (videoPresenter.getVideoState()) {
                //if paused -> let's play!
                case PAUSED -> {
                    videoPresenter.togglePause();
                    view.setPauseIconToPlayButton();
                }

                //if playing -> let's toggle pause
                case PLAYING -> {
                    videoPresenter.togglePause();
                    view.setPlayIconToPlayButton();
                }

                //Some problem
                default -> Common.error(SwingUtilities.getWindowAncestor(view),
                        Common.getStr("ISS.UncorrectedVideoState", videoPresenter.getVideoState()));
            }
        };
    }

    private ActionListener actionListenerToFullScreenButton() {
        return e -> {
            // Leaving full screen restores 640x480 and re-centers, since setStandardSize keeps the
            // top-left corner of the maximized bounds.
            if (isFullScreen) {
                view.setStandardSize();
                view.center();
                isFullScreen = false;
            } else {
                view.setSizeFullScreen();
                isFullScreen = true;
            }
        };
    }

    private void display() {
        // The dialog is placed relative to the main window before being shown; setVisible then
        // raises windowOpened and starts playback.
        view.setLocationRelativeTo(MainWindow.get());
        view.toFront();
        view.setVisible(true);
    }

    public static void initIssVideoDialogArchive(Calendar time, VideoChannel channel) {
        try {
            IssVideoView issVideoView = new IssVideoView();
            IssVideoDialogView issVideoDialogView = new IssVideoDialogView(issVideoView);

            IssVideoPlayArchivePresenter issVideoPlayArchivePresenter = new IssVideoPlayArchivePresenter(issVideoView,
                    channel, time, new IssModel());

            IssVideoDialogPresenter issVideoDialogPresenter = new IssVideoDialogPresenter(issVideoDialogView,
                    issVideoPlayArchivePresenter);

            issVideoDialogPresenter.display();
        } catch (CreatePlayerException e) {
            DebugTrace.trace(e);
            Common.logException(e);
            Common.error(MainWindow.get(), e.getMessage());
        }
    }

    public static void initIssVideoDialogLive(VideoChannel channel) {
        try {
            IssVideoView issVideoView = new IssVideoView();
            IssVideoDialogView issVideoDialogView = new IssVideoDialogView(issVideoView);

            IssVideoPlayLivePresenter issVideoPlayLivePresenter = new IssVideoPlayLivePresenter(issVideoView,
                    channel, new IssModel());

            IssVideoDialogPresenter issVideoDialogPresenter = new IssVideoDialogPresenter(issVideoDialogView,
                    issVideoPlayLivePresenter);

            issVideoDialogPresenter.display();
        } catch (CreatePlayerException e) {
            DebugTrace.trace(e);
            Common.logException(e);
            Common.error(MainWindow.get(), e.getMessage());
        }
    }
}
