/*
 * Shows Panasonic video by placing a new PanasonicVideoPanel in the centre of this BorderLayout
 * panel on each play request. playLive and playArchive both route through play, and release or the
 * next play stops and removes the previous panel, so videoPanel holds at most one.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.Panasonic.PanasonicVideoPanel;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class PanasonicImpl extends VideoPanelImpl
{
  /**
   * Null until the first accepted play, and null again after release.
   */
  PanasonicVideoPanel videoPanel;

  protected PanasonicImpl() {
    setLayout(new BorderLayout());
  }

  /**
   * Proportion between width and height of video (4/3, 16/9)
   */
  public double getVideoAr()
  {
    // Fixed ratio of about 1.333 for every channel.
    return 4./3;
  }

  /**
   * Show window
   */
  public void play(boolean live, final VideoChannel channel, Calendar time)
    throws VideoPanelException
  {
    // Play only while the monitoring tab is selected
    if (!(MainWindow.get().getSelectedTab() instanceof MonitoringTabV3)) {
      // Returning here leaves any panel that is already playing untouched.
      return;
    }
    if (videoPanel != null) {
      videoPanel.stop();
      remove(videoPanel);
      videoPanel = null;
    }
    videoPanel = new PanasonicVideoPanel();
    add(videoPanel, "Center");

    videoPanel.play(live, channel, time);
  }

  public void playLive(VideoChannel channel) throws VideoPanelException
  {
    play(true, channel, null);
  }

  public void playArchive(VideoChannel channel, Calendar time)
    throws VideoPanelException
  {
    play(false, channel, time);
  }

  public Component[] getButtons()
  {
    // This source offers no extra control buttons.
    return null;
  }

  public void release() throws VideoPanelException
  {
    if (videoPanel != null) {
      videoPanel.stop();
      remove(videoPanel);
      videoPanel = null;
    }
  }

  @Override
  public boolean needToBeStoppedWhenLeavingTab()
  {
    return true;
  }
}
