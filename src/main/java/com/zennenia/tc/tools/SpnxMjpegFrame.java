/*
 * Shows an MJPEG player in a modal, always-on-top dialog owned by the main window, with a strip of
 * controls along the bottom for fullscreen, snapshot and play/pause, plus archive speed buttons
 * that only the Panasonic Insight model gets. The constructor wraps the player in a panel, builds
 * the controls in initComponents, and registers a window-closing handler and a main-window
 * notifier listener that both stop the player. Callers then call execute with a play mode, which
 * hides or shows the archive-only buttons and opens the dialog. The isPlaying field holds this
 * dialog's view of archive playback, and it drives the play/pause icon.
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

public class SpnxMjpegFrame extends TCDialog {

   /**
    * Picks which controls execute shows: LIVE hides play/pause and the speed buttons, ARCHIVE
    * shows them.
    */
   public enum PlayMode {LIVE, ARCHIVE};

   /**
    * Starts true because the play/pause button is created with the pause icon, which means
    * playback is running.
    */
   private boolean isPlaying = true;
   private JButton fullScrToggleButton;
   private JButton playPauseToggleButton;
   private JButton snapshotButton;
   private JButton decreaseSpeedButton;
   private JButton increaseSpeedButton;

   private MjpegPlayer mjpegPlayer = null;
   private static ImageIcon playIcon = Common.createImageIcon("icon-video-panel-play.gif");
   private static ImageIcon pauseIcon = Common.createImageIcon("icon-video-panel-pause.gif");
   private static ImageIcon fullscreenIcon = Common.createImageIcon("icon-video-fullscreen.gif");
   private static ImageIcon windowedIcon = Common.createImageIcon("icon-video-windowed.gif");
   private static ImageIcon snapshotIcon = Common.createImageIcon("icon-snapshot.gif");
   private static ImageIcon decreaseIcon = Common.createImageIcon("icon-video-panel-rewind.gif");
   private static ImageIcon increaseIcon = Common.createImageIcon("icon-video-panel-fastforward.gif");
   /**
    * Starts false, which matches the 640x480 windowed size that initComponents sets.
    */
   private boolean fullscreen = false;

   public SpnxMjpegFrame(MjpegPlayer mjpegPlayer) {
      super(MainWindow.get(), Common.getStr("CCTVFrameTitle"));

      JPanel xPanel = new JPanel();
      xPanel.setLayout(new BorderLayout());
      // The player sits in CENTER so it fills whatever space is left after initComponents adds the
      // control strip to SOUTH.
      xPanel.add(mjpegPlayer, BorderLayout.CENTER);
      // The field must be set before initComponents, because that method reads mjpegPlayer.model
      // and its button handlers call the field.
      this.mjpegPlayer = mjpegPlayer;
      initComponents(xPanel);

      // Closing from the title bar stops the player; the null check guards the field.
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            if (SpnxMjpegFrame.this.mjpegPlayer != null) {
               SpnxMjpegFrame.this.mjpegPlayer.stop();
            }
         }
      });

      // The main window's notifier also stops the player, so playback ends whichever of the two
      // fires first.
      MainWindow.get().addNotifierListener(() -> {
         if (SpnxMjpegFrame.this.mjpegPlayer != null) {
            SpnxMjpegFrame.this.mjpegPlayer.stop();
         }
      });

   }

   private void initComponents(Container container) {
      setLayout(new BorderLayout());
      add(container, BorderLayout.CENTER);
      // fullScreenToggle returns the dialog to this same 640x480 size when it leaves fullscreen.
      setSize(640, 480);
      setLocationRelativeTo(MainWindow.get());

      JPanel xPanel = new JPanel();
      xPanel.setPreferredSize(new Dimension(50, 39));
      xPanel.setBackground(Color.LIGHT_GRAY);
      container.add(xPanel, BorderLayout.SOUTH);
      // With a null layout the buttons keep fixed pixel bounds. The strip is 39 pixels high, so
      // buttons at y=2 with height 35 leave 2 pixels below.
      xPanel.setLayout(null);

      fullScrToggleButton = new JButton(fullscreenIcon);
      // The small buttons sit at x 10, 60 and 110, which is 40 pixels wide plus a 10-pixel gap
      // each. The speed buttons at 160 and 260 are 90 wide so they can hold their speed text.
      fullScrToggleButton.setBounds(10, 2, 40, 35);
      xPanel.add(fullScrToggleButton);
      fullScrToggleButton.addActionListener(e -> fullScreenToggle());
      fullScrToggleButton.setFocusPainted(false);

      snapshotButton = new JButton(snapshotIcon);
      snapshotButton.setBounds(60, 2, 40, 35);
      xPanel.add(snapshotButton);
      snapshotButton.addActionListener(e -> {
         mjpegPlayer.takeSnapshot();
      });
      snapshotButton.setFocusPainted(false);

      playPauseToggleButton = new JButton(pauseIcon);
      playPauseToggleButton.setBounds(110, 2, 40, 35);
      xPanel.add(playPauseToggleButton);
      playPauseToggleButton.addActionListener(e -> playPauseToggle());
      playPauseToggleButton.setFocusPainted(false);

      decreaseSpeedButton = new JButton(decreaseIcon);
      decreaseSpeedButton.setBounds(160, 2, 90, 35);
      // Scales the label font by 1.4 for the speed text; for example a 12-point font becomes 16.8
      // points.
      decreaseSpeedButton.setFont(decreaseSpeedButton.getFont().deriveFont((float) (decreaseSpeedButton.getFont().getSize() * 1.4)));
      decreaseSpeedButton.setFocusPainted(false);

      increaseSpeedButton = new JButton(increaseIcon);
      increaseSpeedButton.setBounds(260, 2, 90, 35);
      increaseSpeedButton.setFont(increaseSpeedButton.getFont().deriveFont((float) (increaseSpeedButton.getFont().getSize() * 1.4)));
      increaseSpeedButton.setFocusPainted(false);

      // The speed buttons are created for every model, but only the Panasonic Insight model adds
      // them to the strip and attaches handlers.
      if (mjpegPlayer.model == MjpegPlayer.Model.PANASONIC_INSIGHT) {
         xPanel.add(decreaseSpeedButton);
         decreaseSpeedButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               mjpegPlayer.decreaseSpeed();
               // Only the last-pressed speed button shows the current speed followed by "x"; the
               // other button is cleared.
               decreaseSpeedButton.setText(mjpegPlayer.getSpeed() + "x");
               increaseSpeedButton.setText("");
               // Changing speed while paused also resumes archive playback and keeps isPlaying and
               // the icon in step.
               if (mjpegPlayer.isPaused) {
                  isPlaying = true;
                  mjpegPlayer.playArchive();
                  playPauseToggleButton.setIcon(pauseIcon);
               }
            }
         });

         xPanel.add(increaseSpeedButton);
         increaseSpeedButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               mjpegPlayer.increaseSpeed();
               increaseSpeedButton.setText(mjpegPlayer.getSpeed() + "x");
               decreaseSpeedButton.setText("");
               if (mjpegPlayer.isPaused) {
                  isPlaying = true;
                  mjpegPlayer.playArchive();
                  playPauseToggleButton.setIcon(pauseIcon);
               }
            }
         });
      }

      setAlwaysOnTop(true);
      // Because the dialog is modal, the setVisible call in execute blocks until the dialog
      // closes.
      setModal(true);
      center();
   }

   public void execute(PlayMode ePlayMode) {
      // Play/pause applies only to archive playback, so LIVE mode hides it.
      playPauseToggleButton.setVisible(ePlayMode == PlayMode.ARCHIVE);

      // This is guarded by the same model check as in initComponents, because only that model has
      // the speed buttons in the strip.
      if (mjpegPlayer.model == MjpegPlayer.Model.PANASONIC_INSIGHT) {
         decreaseSpeedButton.setVisible(ePlayMode == PlayMode.ARCHIVE);
         increaseSpeedButton.setVisible(ePlayMode == PlayMode.ARCHIVE);
      }

      setVisible(true);
   }

   private void playPauseToggle() {
      // For the Insight model, each play/pause press resets the player's speed and clears both
      // speed labels before toggling.
      if (mjpegPlayer.model == MjpegPlayer.Model.PANASONIC_INSIGHT) {
         decreaseSpeedButton.setText("");
         increaseSpeedButton.setText("");
         mjpegPlayer.resetSpeed();
      }

      // A running player is paused and shows the play icon; a paused one resumes with playArchive
      // and shows the pause icon. The icon always shows what the next press will do.
      if (isPlaying) {
         isPlaying = false;
         playPauseToggleButton.setIcon(playIcon);
         mjpegPlayer.pause();
      }
      else {
         isPlaying = true;
         playPauseToggleButton.setIcon(pauseIcon);
         mjpegPlayer.playArchive();
      }
   }

   /**
    * This sets only the flag and does not change the button icon, so the icon updates on the next
    * toggle.
    */
   public void setIsPlaying(boolean isPlaying) {
      this.isPlaying = isPlaying;
   }

   /**
    * The argument is not read; each call flips the current mode through fullScreenToggle.
    */
   public void setIsFullscreen(boolean isFullscreen) {
      fullScreenToggle();
   }

   private void fullScreenToggle() {
      // Leaving fullscreen removes window decoration and restores a centred 640x480 window.
      // Entering it adds frame decoration and takes the screen's maximum window bounds, which
      // exclude taskbar areas.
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
