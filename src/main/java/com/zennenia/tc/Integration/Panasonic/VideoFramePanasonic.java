/*
 * Hosts one video panel in the center of a modal, always-on-top dialog, with a row of playback,
 * fullscreen and screenshot buttons along the bottom. Every button except fullscreen forwards to
 * the matching method on the current panel and does nothing until setVideoPanel has supplied one.
 * The dialog subscribes itself to that panel's notifications, and on each one it reads the panel
 * state to switch the play button between its play and pause icons. Closing the window stops the
 * panel first. The fullscreen button alternates between the usable screen area and a centered
 * 640x480 window.
 */
package com.zennenia.tc.Integration.Panasonic;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class VideoFramePanasonic
    extends TCDialog
    implements Notifier.Callback
{
    /**
     * The panel shown in the center, or null until setVideoPanel is called; button handlers check
     * for null before forwarding to it.
     */
    private VideoPanelPanasonic panel;

    /**
     * The icons are static, so each one is loaded once and shared by every instance of the dialog;
     * call() swaps pauseIcon and playIcon on playButton.
     */
    private static ImageIcon playIcon = Common.createImageIcon("icon-video-panel-play.gif");
    private static ImageIcon pauseIcon = Common.createImageIcon("icon-video-panel-pause.gif");
    private static ImageIcon fastForwardIcon = Common.createImageIcon("icon-video-panel-fastforward.gif");
    private static ImageIcon rewindIcon = Common.createImageIcon("icon-video-panel-rewind.gif");
    private static ImageIcon nextFrameIcon = Common.createImageIcon("icon-video-panel-next_frame.gif");
    private static ImageIcon prevFrameIcon = Common.createImageIcon("icon-video-panel-prev_frame.gif");
    private static ImageIcon nextRecordIcon = Common.createImageIcon("icon-video-panel-next_record.gif");
    private static ImageIcon prevRecordIcon = Common.createImageIcon("icon-video-panel-prev_record.gif");
    private static ImageIcon fullscreenIcon = Common.createImageIcon("icon-video-fullscreen.gif");
    private static ImageIcon setScreenshotFolderIcon = Common.createImageIcon("icon-tab-default.gif");
    private static ImageIcon makeScreenshotIcon = Common.createImageIcon("save.gif");

    /**
     * Selects which branch toggleFullscreen takes next; it starts false even though the
     * constructor sizes the dialog to 800x600 rather than the 640x480 that the windowed branch
     * restores.
     */
    private boolean fullscreen = false;

    /**
     * Buttons are kept as fields so that call() can change the play icon and enableArchiveButtons
     * can hide the archive-only controls after construction.
     */
    private JButton playButton;
    private JButton fastForwardButton;
    private JButton rewindButton;
    private JButton nextFrameButton;
    private JButton prevFrameButton;
    private JButton nextRecordButton;
    private JButton prevRecordButton;
    private JButton fullscreenButton;
    private JButton setScreenshotFolderButton;
    private JButton makeScreenshotButton;

    public VideoFramePanasonic()
    {
        super(MainWindow.get(), Common.getStr("VideoFrame.Title"));

        setIconImage(Common.createFlatSVGIcon("toolicon-camera.svg", Common.IconType.NORMAL).getImage());
        setResizable(true);
        setLayout(new BorderLayout());

        addWindowListener(
            new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    // Closing stops playback so the panel does not keep running after the dialog
                    // is disposed; with no panel set there is nothing to stop.
                    if (panel == null)
                    {
                        return;
                    }
                    panel.stop();
                }
            }
        );

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER) );
        // BorderLayout.SOUTH uses only the preferred height, so these 42 pixels hold one row of
        // 36-pixel buttons; if the dialog is too narrow and FlowLayout wraps the buttons, the
        // second row falls outside that height.
        buttonsPanel.setPreferredSize(new Dimension(5000, 42));

        // Buttons are added left to right in this order: previous record, previous frame, rewind,
        // play/pause, fast forward, next frame, next record.
        prevRecordButton = new JButton(prevRecordIcon);
        prevRecordButton.setToolTipText(Common.getStr("VideoFrame.PrevRecord.ToolTip"));
        prevRecordButton.setPreferredSize(new Dimension(36, 36));
        prevRecordButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (panel == null)
                    {
                        return;
                    }
                    panel.prevRec();
                }
            }
        );
        buttonsPanel.add(prevRecordButton);

        prevFrameButton = new JButton(prevFrameIcon);
        prevFrameButton.setToolTipText(Common.getStr("VideoFrame.PrevFrame.ToolTip"));
        prevFrameButton.setPreferredSize(new Dimension(36, 36));
        prevFrameButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (panel == null)
                        {
                            return;
                        }
                        panel.prevFrame();
                    }
                }
        );
        buttonsPanel.add(prevFrameButton);

        rewindButton = new JButton(rewindIcon);
        rewindButton.setToolTipText(Common.getStr("VideoFrame.Rewind.ToolTip"));
        rewindButton.setPreferredSize(new Dimension(36, 36));
        rewindButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (panel == null)
                        {
                            return;
                        }
                        panel.rewind();
                    }
                }
        );
        buttonsPanel.add(rewindButton);

        playButton = new JButton(playIcon);
        playButton.setToolTipText(Common.getStr("VideoFrame.PausePlay.ToolTip"));
        playButton.setPreferredSize(new Dimension(36, 36));
        playButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (panel == null)
                        {
                            return;
                        }
                        // The icon is not changed here; it changes in call() when the panel
                        // reports its new state.
                        panel.togglePause();
                    }
                }
        );
        buttonsPanel.add(playButton);

        fastForwardButton = new JButton(fastForwardIcon);
        fastForwardButton.setToolTipText(Common.getStr("VideoFrame.FastForward.ToolTip"));
        fastForwardButton.setPreferredSize(new Dimension(36, 36));
        fastForwardButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (panel == null)
                        {
                            return;
                        }
                        panel.fastForward();
                    }
                }
        );
        buttonsPanel.add(fastForwardButton);

        nextFrameButton = new JButton(nextFrameIcon);
        nextFrameButton.setToolTipText(Common.getStr("VideoFrame.NextFrame.ToolTip"));
        nextFrameButton.setPreferredSize(new Dimension(36, 36));
        nextFrameButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (panel == null)
                        {
                            return;
                        }
                        panel.nextFrame();
                    }
                }
        );
        buttonsPanel.add(nextFrameButton);

        nextRecordButton = new JButton(nextRecordIcon);
        nextRecordButton.setToolTipText(Common.getStr("VideoFrame.NextRecord.ToolTip"));
        nextRecordButton.setPreferredSize(new Dimension(36, 36));
        nextRecordButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (panel == null)
                        {
                            return;
                        }
                        panel.nextRec();
                    }
                }
        );
        buttonsPanel.add(nextRecordButton);

        // A 36-pixel spacer separates the transport buttons from the fullscreen button.
        addHorizontalGap(buttonsPanel, 36);

        fullscreenButton = new JButton(fullscreenIcon);
        fullscreenButton.setToolTipText(Common.getStr("VideoFrame.FullscreenWindowed.ToolTip"));
        fullscreenButton.setPreferredSize(new Dimension(36, 36));
        fullscreenButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // This works without a panel because it only resizes the dialog.
                        toggleFullscreen();
                    }
                }
        );
        buttonsPanel.add(fullscreenButton);

        // A wider 72-pixel spacer sets the screenshot buttons apart from the rest.
        addHorizontalGap(buttonsPanel, 72);

        setScreenshotFolderButton = new JButton(setScreenshotFolderIcon);
        setScreenshotFolderButton.setToolTipText(Common.getStr("VideoFrame.ScreenshotFolder.ToolTip"));
        setScreenshotFolderButton.setPreferredSize(new Dimension(36, 36));
        setScreenshotFolderButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (panel == null)
                        {
                            return;
                        }
                        panel.setScreenshotFolder();
                    }
                }
        );
        buttonsPanel.add(setScreenshotFolderButton);

        makeScreenshotButton = new JButton(makeScreenshotIcon);
        makeScreenshotButton.setToolTipText(Common.getStr("VideoFrame.Screenshot.ToolTip"));
        makeScreenshotButton.setPreferredSize(new Dimension(36, 36));
        makeScreenshotButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (panel == null)
                        {
                            return;
                        }
                        panel.makeScreenshot();
                    }
                }
        );
        buttonsPanel.add(makeScreenshotButton);

        add(buttonsPanel, BorderLayout.SOUTH);
        setAlwaysOnTop(true);
        // Because the dialog is modal, setVisible(true) in display() blocks the calling thread
        // until the dialog is closed.
        setModal(true);
        setSize(800, 600);
        center();
        // The windowClosing listener above still runs before disposal, so the panel is stopped
        // first.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Each call flips between two sizes: from windowed it fills the usable screen area; from
     * fullscreen it returns to 640x480, centered. The previous windowed size is not remembered.
     */
    private void toggleFullscreen()
    {
        if (!fullscreen)
        {
            // getMaximumWindowBounds leaves out screen areas reserved by the desktop, such as task
            // bars, so the dialog does not cover them.
            setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());

            fullscreen = true;
        }
        else
        {
            setSize(640, 480);
            center();

            fullscreen = false;
        }
    }

    /**
     * Replaces the shown panel. The old panel is stopped, unsubscribed and removed, so its later
     * notifications no longer change the play icon and it no longer occupies CENTER. The argument
     * must not be null, because addNotifierListener is called on it directly.
     */
    public void setVideoPanel(VideoPanelPanasonic panel)
    {
        if (this.panel != null)
        {
            this.panel.stop();
            this.panel.removeNotifierListener(this);

            remove(this.panel);
            this.panel = null;
        }
        this.panel = panel;

        // Subscribing is what makes call() run on each state change of the new panel.
        this.panel.addNotifierListener(this);

        add(this.panel, BorderLayout.CENTER);
    }

    public void display()
    {
        setVisible(true);
        setLocationRelativeTo(MainWindow.get());

        toFront();
    }

    /**
     * Runs when the panel notifies its listeners. Example: PLAYING shows the pause icon, and
     * PAUSED or STOPPED shows the play icon; IDLE matches neither branch, so the icon stays as it
     * was.
     */
    @Override
    public void call()
    {
        VideoPanelPanasonic.VideoPanelState state = panel.getVideoPanelState();

        if (state == VideoPanelPanasonic.VideoPanelState.PLAYING)
        {
            playButton.setIcon(pauseIcon);
        }
        else
        if (
            state == VideoPanelPanasonic.VideoPanelState.PAUSED ||
            state == VideoPanelPanasonic.VideoPanelState.STOPPED
            )
        {
            playButton.setIcon(playIcon);
        }
    }

    /**
     * Passing false hides the seek, frame, record-step and screenshot buttons, leaving only play
     * and fullscreen. Visibility is used rather than enabled state, so FlowLayout closes up the
     * space the hidden buttons used.
     */
    public void enableArchiveButtons(boolean state)
    {
        fastForwardButton.setVisible(state);
        rewindButton.setVisible(state);
        nextFrameButton.setVisible(state);
        prevFrameButton.setVisible(state);
        nextRecordButton.setVisible(state);
        prevRecordButton.setVisible(state);

        setScreenshotFolderButton.setVisible(state);
        makeScreenshotButton.setVisible(state);
    }

    /**
     * Adds an empty panel as a fixed spacer, gapSize wide and 36 high, so 72 gives a 72x36 blank
     * slot. FlowLayout sizes children by their preferred size, so the preferred size is copied
     * from the maximum.
     */
    protected void addHorizontalGap(JPanel panel, int gapSize)
    {
        JPanel gap = new JPanel();
        gap.setLayout(new BoxLayout(gap, BoxLayout.LINE_AXIS));
        gap.setMaximumSize(new Dimension(gapSize, 36));
        gap.setPreferredSize(gap.getMaximumSize());
        panel.add(gap);
    }
}
