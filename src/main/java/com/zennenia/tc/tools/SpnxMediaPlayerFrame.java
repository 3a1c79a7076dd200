/*
 * Hosts the media player in its own top-level window, with a strip of two buttons below it and a
 * narrow black margin on the right. The constructor builds the window, lays out the buttons and
 * arranges for release() when the window closes or the application exits. Callers may set
 * preferences with setIsPlaying and setIsFullscreen and then call execute() to show the window.
 * Fullscreen state is read from the frame's extended state, while pause state is kept in
 * m_IsPlaying.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * Wrapper for VLC media player used in external window
 */
public class SpnxMediaPlayerFrame extends SpnxMediaPlayer {

	private JFrame m_xOwnerVlcFrame = null;
	private JButton m_xFullScrToggleButton;
	private JButton m_xPlayPauseToggleButton;

	/**
	 * Read by playPauseToggle to decide whether the next click pauses or plays. It starts true,
	 * matching the pause icon the button is created with.
	 */
	private boolean m_IsPlaying = true;

	private static ImageIcon m_xPlayIcon = Common.createImageIcon("icon-video-panel-play.gif");
	private static ImageIcon m_xPauseIcon = Common.createImageIcon("icon-video-panel-pause.gif");
	private static ImageIcon m_xFullscreenIcon = Common.createImageIcon("icon-video-fullscreen.gif");
	private static ImageIcon m_xWindowedIcon = Common.createImageIcon("icon-video-windowed.gif");

	/**
	 * Constructor
	 */
	public SpnxMediaPlayerFrame() {
		super();

		m_xOwnerVlcFrame = new JFrame(Common.getStr("CCTVFrameTitle"));
		// The player panel itself becomes the window's content, so the panels added below end up
		// inside this window.
		m_xOwnerVlcFrame.setContentPane(this);

		m_xOwnerVlcFrame.setSize(640, 480);
		m_xOwnerVlcFrame.setLocationRelativeTo(MainWindow.get());

		m_xOwnerVlcFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Releases the player when the user closes the window.
				release();
			}
		});

		// Also releases the player on application exit, which covers the case where this window is
		// still open at that point.
		MainWindow.get().addOnExitListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				release();
			}
		});

		JPanel xPanel = new JPanel();
		xPanel.setPreferredSize(new Dimension(50, 39));
		xPanel.setBackground(Color.LIGHT_GRAY);
		add(xPanel, BorderLayout.SOUTH);
		// With no layout manager, the buttons keep their absolute bounds: fullscreen at x 10 and
		// play/pause at x 60, each 40 by 35 inside the 39-pixel-high strip.
		xPanel.setLayout(null);

		m_xFullScrToggleButton = new JButton(m_xFullscreenIcon);
		m_xFullScrToggleButton.setBounds(10, 2, 40, 35);
		xPanel.add(m_xFullScrToggleButton);
		m_xFullScrToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				fullScreenToggle();
			}
		});
		m_xFullScrToggleButton.setFocusPainted(false);

		m_xPlayPauseToggleButton = new JButton(m_xPauseIcon);
		m_xPlayPauseToggleButton.setBounds(60, 2, 40, 35);
		xPanel.add(m_xPlayPauseToggleButton);
		m_xPlayPauseToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// If the media is not playable, the click is ignored and neither the icon nor
				// m_IsPlaying changes.
				if (getMediaPlayer().isPlayable()) {
					playPauseToggle();
				}
			}
		});
		m_xPlayPauseToggleButton.setFocusPainted(false);

		JPanel xPanel1 = new JPanel();
		xPanel1.setPreferredSize(new Dimension(15, 30));
		xPanel1.setBackground(Color.BLACK);
		add(xPanel1, BorderLayout.EAST);
	}

	/**
	 * Executes player window
	 */
	public void execute() {
		// The play/pause button is visible only in the ARCHIVE and FROM_FILE play modes and is
		// hidden in every other mode.
		m_xPlayPauseToggleButton.setVisible(m_ePlayMode == PlayMode.ARCHIVE || m_ePlayMode == PlayMode.FROM_FILE);
		m_xOwnerVlcFrame.setVisible(true);
	}

	/**
	 * Play/Pause toggle switch
	 */
	private void playPauseToggle() {

		if (m_IsPlaying) {
			getMediaPlayer().pause();
			m_IsPlaying = false;
			m_xPlayPauseToggleButton.setIcon(m_xPlayIcon);
		}
		else {
			getMediaPlayer().play();
			m_IsPlaying = true;
			m_xPlayPauseToggleButton.setIcon(m_xPauseIcon);
		}
	}

	/**
	 * Sets user preference for player
	 *
	 * Used to determine whether to run player automatically
	 * @param isPlaying	If set to true, it will play video automatically
	 */
	public void setIsPlaying(boolean isPlaying) {
		m_IsPlaying = isPlaying;
	}

	/**
	 * Sets user preference for player
	 *
	 * @param isFullscreen		If set to true, player will run in fullscreen
	 */
	public void setIsFullscreen(boolean isFullscreen) {
		// Toggles only when the current state differs from the one requested; any other extended
		// state, such as iconified, is left as it is.
		if (isFullscreen) {			
			if (m_xOwnerVlcFrame != null && m_xOwnerVlcFrame.getExtendedState() == JFrame.NORMAL) {
				fullScreenToggle();
			}
		} else {
			if (m_xOwnerVlcFrame != null && m_xOwnerVlcFrame.getExtendedState() == JFrame.MAXIMIZED_BOTH) {
				fullScreenToggle();
			}
		}		
	}

	/**
	 * Fullscreen toggle switch
	 */
	private void fullScreenToggle() {
		// Fullscreen here means the window is maximized and its root-pane decoration removed;
		// restoring puts the FRAME decoration back. Any other extended state does nothing.
		if (m_xOwnerVlcFrame != null && m_xOwnerVlcFrame.getExtendedState() == JFrame.NORMAL) {
			m_xOwnerVlcFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			m_xFullScrToggleButton.setIcon(m_xWindowedIcon);
			m_xOwnerVlcFrame.getRootPane().setWindowDecorationStyle(JRootPane.NONE);

		} else if (m_xOwnerVlcFrame != null && m_xOwnerVlcFrame.getExtendedState() == JFrame.MAXIMIZED_BOTH) {
			m_xOwnerVlcFrame.setExtendedState(JFrame.NORMAL);
			m_xFullScrToggleButton.setIcon(m_xFullscreenIcon);
			m_xOwnerVlcFrame.getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
		}
	}

}
