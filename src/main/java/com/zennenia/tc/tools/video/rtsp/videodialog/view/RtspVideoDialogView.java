/*
 * Builds a resizable dialog owned by the main window: the video panel fills the top row and a
 * centered strip of fixed-size buttons sits below it. Play and pause share one slot through a
 * CardLayout, so changing the icon means showing the other card. Both buttons get the same
 * listener. Every public method after construction asserts the AWT thread. The presenter registers
 * behaviour through the addActionListener methods and drives sizing and icons through the setters.
 */
package com.zennenia.tc.tools.video.rtsp.videodialog.view;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.tools.video.rtsp.video.view.RtspVideoView;
import com.zennenia.tc.ui.ToolButton;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RtspVideoDialogView extends TCDialog {

    private final RtspVideoView video;
    private ToolButton playButton;
    private ToolButton pauseButton;
    private ToolButton fullscreenButton;
    private static ToolButton snapshotButton;
    /**
     * The standard size is also set as the minimum size, so the user cannot shrink the dialog
     * below 640x480.
     */
    private static final int STANDARD_WIDTH = 640;
    private static final int STANDARD_HEIGHT = 480;

    public RtspVideoDialogView(RtspVideoView video) {
        super(MainWindow.get(), Common.getStr("VideoFrame.Title"));

        this.video = video;
        initLayout();
    }

    private void initLayout() {
        setIconImage(Common.createFlatSVGIcon("toolicon-camera.svg", Common.IconType.NORMAL).getImage());

        playButton = new ToolButton("play-player");
        pauseButton = new ToolButton("pause-player");
        fullscreenButton = new ToolButton("expand-player");
        snapshotButton = new ToolButton("snapshot-player");

        setResizable(true);

        // One growing column with two rows: row 0 grows to hold the video, row 1 takes only the
        // height of the button strip.
        setLayout(new MigLayout("fill", "[grow]", "[grow][]"));
        
        add(video, "cell 0 0, grow");

        JPanel playPausePanel = new JPanel(new CardLayout());
        playPausePanel.add(playButton, "PLAY");
        playPausePanel.add(pauseButton, "PAUSE");
        // The pause card is shown first because the presenter starts playback as soon as the
        // window opens.
        setPauseIconToPlayButton();
        
        JPanel buttonsPanel = new JPanel(new MigLayout("center", "[]10[]10[]"));
        // The "!" makes minimum, preferred and maximum all 36 logical pixels, so the buttons keep
        // their size when the dialog is resized.
        buttonsPanel.add(playPausePanel, "w 36lp!, h 36lp!");
        buttonsPanel.add(fullscreenButton, "w 36lp!, h 36lp!");
        buttonsPanel.add(snapshotButton, "w 36lp!, h 36lp!");
        add(buttonsPanel, "cell 0 1, dock south");

        setSize(STANDARD_WIDTH, STANDARD_HEIGHT);
        setMinimumSize(new Dimension(STANDARD_WIDTH, STANDARD_HEIGHT));
        center();
    }

    public void addActionListenerToPlayButton(ActionListener actionListener) {
        ThreadAssertions.requireAWTThread();

        // Both cards share one listener, so the presenter decides what to do from the video state,
        // not from which button was clicked.
        playButton.addActionListener(actionListener);
        pauseButton.addActionListener(actionListener);
    }

    public void setPauseIconToPlayButton() {
        ThreadAssertions.requireAWTThread();

        // The play button's parent is the card panel built in initLayout, and its CardLayout does
        // the switching.
        CardLayout cl = (CardLayout)(playButton.getParent().getLayout());
        cl.show(playButton.getParent(), "PAUSE");
    }

    public void setPlayIconToPlayButton() {
        ThreadAssertions.requireAWTThread();

        CardLayout cl = (CardLayout)(playButton.getParent().getLayout());
        cl.show(playButton.getParent(), "PLAY");
    }

    public void addActionListenerToFullScreenButton(ActionListener actionListener) {
        ThreadAssertions.requireAWTThread();

        fullscreenButton.addActionListener(actionListener);
    }

    public void setSizeFullScreen() {
        ThreadAssertions.requireAWTThread();

        // Fills the maximum window bounds, which is the usable screen area without taskbars,
        // instead of entering exclusive full-screen mode.
        setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
    }

    public void setStandardSize() {
        ThreadAssertions.requireAWTThread();

        // Only the size is restored here; the caller has to re-center the dialog.
        setSize(STANDARD_WIDTH, STANDARD_HEIGHT);
    }

    public void addActionListenerToSnapshotButton(ActionListener actionListener) {
        ThreadAssertions.requireAWTThread();

        snapshotButton.addActionListener(actionListener);
    }

    public void takeSnapshot() {
        ThreadAssertions.requireAWTThread();

        // Delegates the snapshot to the embedded video view.
        video.takeSnapshot();
    }

    public void setTakeSnapshotVisible(boolean isVisible) {
        ThreadAssertions.requireAWTThread();

        snapshotButton.setVisible(isVisible);
    }
}
