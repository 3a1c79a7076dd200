/*
 * Shows an MjpegPlayerV2 in a modal, always-on-top dialog owned by the main window, with
 * fullscreen, snapshot and play/pause buttons in a bottom strip and a blank 15-pixel panel on the
 * east side. Unlike the speed-capable frame, there are no speed buttons, and pausing calls the
 * player's stop, so resuming restarts it with playArchive. Closing the window or a main-window
 * notifier event stops the player. Callers choose LIVE or ARCHIVE through execute, which then
 * opens the dialog and blocks because it is modal.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;

public class SpnxMjpegFrameV2 extends TCDialog {

   public enum PlayMode {LIVE, ARCHIVE};

   /**
    * Starts true because the play/pause button is created with the pause icon.
    */
   private boolean isPlaying = true;
   private JButton fullScrToggleButton;
   private JButton playPauseToggleButton;
   private JButton snapshotButton;

   private MjpegPlayerV2 mjpegPlayer = null;
   private static ImageIcon playIcon = Common.createImageIcon("icon-video-panel-play.gif");
   private static ImageIcon pauseIcon = Common.createImageIcon("icon-video-panel-pause.gif");
   private static ImageIcon fullscreenIcon = Common.createImageIcon("icon-video-fullscreen.gif");
   private static ImageIcon windowedIcon = Common.createImageIcon("icon-video-windowed.gif");
   private static ImageIcon snapshotIcon = Common.createImageIcon("icon-snapshot.gif");
   private boolean fullscreen = false;

   public SpnxMjpegFrameV2(MjpegPlayerV2 mjpegPlayer) {
      super(MainWindow.get(), Common.getStr("CCTVFrameTitle"));

      JPanel xPanel = new JPanel();
      xPanel.setLayout(new BorderLayout());
      xPanel.add(mjpegPlayer, BorderLayout.CENTER);
      initComponents(xPanel);
      // The field is assigned after initComponents. This works because the controls built there
      // read mjpegPlayer only inside their handlers, which run after construction.
      this.mjpegPlayer = mjpegPlayer;

      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            if (SpnxMjpegFrameV2.this.mjpegPlayer != null) {
               SpnxMjpegFrameV2.this.mjpegPlayer.stop();
            }
         }
      });

      MainWindow.get().addNotifierListener(() -> {
         if (SpnxMjpegFrameV2.this.mjpegPlayer != null) {
            SpnxMjpegFrameV2.this.mjpegPlayer.stop();
         }
      });

   }

   private void initComponents(Container container) {
      setLayout(new BorderLayout());
      add(container, BorderLayout.CENTER);
      setSize(640, 480);
      setLocationRelativeTo(MainWindow.get());

      JPanel xPanel = new JPanel();
      xPanel.setPreferredSize(new Dimension(50, 39));
      xPanel.setBackground(Color.LIGHT_GRAY);
      container.add(xPanel, BorderLayout.SOUTH);
      xPanel.setLayout(null);

      fullScrToggleButton = new JButton(fullscreenIcon);
      // These fixed bounds in a null-layout strip 39 pixels high place 40-wide buttons at x 10, 60
      // and 110, with 2 pixels of margin above and below.
      fullScrToggleButton.setBounds(10, 2, 40, 35);
      xPanel.add(fullScrToggleButton);
      fullScrToggleButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            fullScreenToggle();
         }
      });
      fullScrToggleButton.setFocusPainted(false);

      snapshotButton = new JButton(snapshotIcon);
      snapshotButton.setBounds(60, 2, 40, 35);
      xPanel.add(snapshotButton);
       snapshotButton.addActionListener(e -> mjpegPlayer.takeSnapshot());
      snapshotButton.setFocusPainted(false);

      playPauseToggleButton = new JButton(pauseIcon);
      playPauseToggleButton.setBounds(110, 2, 40, 35);
      xPanel.add(playPauseToggleButton);
      playPauseToggleButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            playPauseToggle();
         }
      });
      playPauseToggleButton.setFocusPainted(false);

      // An empty panel on the EAST side keeps a 15-pixel gap between the player and the right edge
      // of the dialog.
      JPanel xPanel1 = new JPanel();
      xPanel1.setPreferredSize(new Dimension(15, 30));
      container.add(xPanel1, BorderLayout.EAST);

      setAlwaysOnTop(true);
      setModal(true);
      center();
   }

   public void execute(PlayMode ePlayMode) {
      // Play/pause is shown only in ARCHIVE mode; setVisible blocks until the modal dialog closes.
      playPauseToggleButton.setVisible(ePlayMode == PlayMode.ARCHIVE);
      setVisible(true);
   }

   private void playPauseToggle() {
      // The flag and icon flip first, then the new state picks the call: playArchive when now
      // playing, stop when now paused.
      if (isPlaying) {
         isPlaying = false;
         playPauseToggleButton.setIcon(playIcon);
      }
      else {
         isPlaying = true;
         playPauseToggleButton.setIcon(pauseIcon);
      }

      if (isPlaying) {
          mjpegPlayer.playArchive();
      }
      else {
         mjpegPlayer.stop();
      }
   }

   public void setIsPlaying(boolean isPlaying) {
      // This sets only the flag; the icon is not updated until the next toggle.
      this.isPlaying = isPlaying;
   }

   public void setIsFullscreen(boolean isFullscreen) {
      // The argument is not read; each call flips the current fullscreen mode.
      fullScreenToggle();
   }

   private void fullScreenToggle() {
      // Leaving fullscreen restores a centred, undecorated 640x480 window. Entering it uses frame
      // decoration and the maximum window bounds of the local screen.
      if (fullscreen) {
         fullScrToggleButton.setIcon(windowedIcon);
         getRootPane().setWindowDecorationStyle(JRootPane.NONE);
         setSize(640, 480);
         center();
         fullscreen = false;
      }
      else {
         fullScrToggleButton.setIcon(fullscreenIcon);
         getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
         setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
         fullscreen = true;
      }
   }
}
