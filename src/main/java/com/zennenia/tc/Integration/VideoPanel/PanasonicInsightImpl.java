/*
 * Plays Panasonic Insight live video through a PanasonicInsightPlayer in the centre of a
 * BorderLayout panel. Archive requests are accepted but ignored, and each live play stops the
 * previous player and replaces it.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.PanasonicInsight.PanasonicInsightPlayer;
import com.zennenia.tc.Integration.VideoChannel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class PanasonicInsightImpl extends VideoPanelImpl
{
  private static final double m_dAr = 4./3;
  private PanasonicInsightPlayer m_xPiPlayer = null;

  public PanasonicInsightImpl() {
    setLayout(new BorderLayout());
  }

  public double getVideoAr() {
    return m_dAr;
  }

  public void playLive(VideoChannel channel) throws VideoPanelException {
    play(true, channel, null);
  }

  public void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException {
    play(false, channel, time);
  }

  public Component[] getButtons() {
    return null;
  }

  /**
   * Stop the current player
   */
  public void release() throws VideoPanelException {
    if (m_xPiPlayer != null) {
      // Only stops playback: the player stays added and referenced, so the next live play stops it
      // again before removing it.
      m_xPiPlayer.stop();
    }
  }

  @Override
  public void play(boolean isLive, VideoChannel channel, Calendar time) throws VideoPanelException {
    // Support live view only for Panasonic Insight
    if (!isLive) {
      return;
    }
  
    if (m_xPiPlayer != null) {
      m_xPiPlayer.stop();
      remove(m_xPiPlayer);
    }

    // A new player is built for every live request rather than reusing the stopped one.
    m_xPiPlayer = new PanasonicInsightPlayer();
    add(m_xPiPlayer, BorderLayout.CENTER);

    m_xPiPlayer.setPanasonicInsightChannel(channel);
    m_xPiPlayer.playLive();
  }
}
