/*
 * Dialog that frames an IssVideoView with a play/pause button and a full-screen button beneath it.
 * Construction loads shared icons, lays out the video and buttons, then applies the icons. The
 * public methods let a presenter attach listeners, swap the play button's icon and switch between
 * standard and maximized size, and each of them asserts it runs on the AWT thread.
 */
package com.zennenia.tc.Integration.ISS.videodialog.view;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.ISS.video.view.IssVideoView;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.ThreadAssertions;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class IssVideoDialogView extends TCDialog {

    private final IssVideoView video;
    private JButton playButton;
    private JButton fullscreenButton;

    /**
     * The icons are static and shared by every dialog, loaded by the first instance and guarded by
     * initialize.
     */
    private static ImageIcon playIcon;

    private static ImageIcon pauseIcon;

    private static ImageIcon fullscreenIcon;

    private static Image cameraIcon;

    private static boolean initialize = false;

    private static final int STANDARD_WIDTH = 640;
    private static final int STANDARD_HEIGHT = 480;
    private static final int ICON_SIZE = 32;

    public IssVideoDialogView(IssVideoView video) {
        super(MainWindow.get(), Common.getStr("VideoFrame.Title"));
        this.video = video;
        init();
    }

    private void init() {
        initIcons();
        initLayout();
        setIcons();
    }

    private void initIcons() {
        // Only the first construction loads the icons; later dialogs reuse the ones already
        // derived to 32 by 32.
        if(!initialize) {
            playIcon = Common.createFlatSVGIcon("toolicon-play-new.svg", Common.IconType.NORMAL)
                    .derive(ICON_SIZE, ICON_SIZE);

            pauseIcon = Common.createFlatSVGIcon("toolicon-pause-new.svg", Common.IconType.NORMAL)
                    .derive(ICON_SIZE, ICON_SIZE);

            fullscreenIcon = Common.createFlatSVGIcon("toolicon-expand-new.svg", Common.IconType.NORMAL)
                    .derive(ICON_SIZE, ICON_SIZE);

            cameraIcon = Common.createFlatSVGIcon("toolicon-camera.svg", Common.IconType.NORMAL).getImage();

            initialize = true;
        }
    }

    private void initLayout() {
        setResizable(true);
        setLayout(new MigLayout("fill"));

        add(video, "center, grow");

        JPanel buttonsPanel = new JPanel();

        //Add play and fullscreen buttons
        playButton = new JButton();
        fullscreenButton = new JButton();
        buttonsPanel.add(playButton, "w 36lp!, h 36lp!");
        buttonsPanel.add(fullscreenButton, "w 36lp!, h 36lp!");

        add(buttonsPanel, "south");

        setSize(STANDARD_WIDTH, STANDARD_HEIGHT);
        // The minimum size equals the standard size, so the user can enlarge the dialog but not
        // shrink it below 640x480.
        setMinimumSize(new Dimension(STANDARD_WIDTH, STANDARD_HEIGHT));

        center();
    }

    private void setIcons() {
        setIconImage(cameraIcon);
        // The play button starts with the pause icon because the presenter begins playback as soon
        // as the dialog opens.
        playButton.setIcon(pauseIcon);
        fullscreenButton.setIcon(fullscreenIcon);
    }

    public void addActionListenerToPlayButton(ActionListener actionListener) {
        ThreadAssertions.requireAWTThread();
        playButton.addActionListener(actionListener);
    }

    public void setPauseIconToPlayButton() {
        ThreadAssertions.requireAWTThread();
        playButton.setIcon(pauseIcon);
    }

    public void setPlayIconToPlayButton() {
        ThreadAssertions.requireAWTThread();
        playButton.setIcon(playIcon);
    }

    public void addActionListenerToFullScreenButton(ActionListener actionListener) {
        ThreadAssertions.requireAWTThread();
        fullscreenButton.addActionListener(actionListener);
    }

    public void setSizeFullScreen() {
        ThreadAssertions.requireAWTThread();
        // Maximum window bounds cover the local screen minus desktop elements such as task bars,
        // and setBounds also moves the dialog to their origin.
        setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
    }

    public void setStandardSize() {
        ThreadAssertions.requireAWTThread();
        // Only the size changes; the location stays where full screen put it, so callers re-center
        // afterwards.
        setSize(STANDARD_WIDTH, STANDARD_HEIGHT);
    }
}
