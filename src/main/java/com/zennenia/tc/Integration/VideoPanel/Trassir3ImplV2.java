/*
 * Plays Trassir live video through a TrassirPlayer in the centre of a BorderLayout panel. Archive
 * requests return without effect, and getButtons offers no controls. Each live play stops and
 * removes the previous player before adding a new one.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Integration.Dssl.TrassirPlayer;
import com.zennenia.tc.Integration.VideoChannel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Calendar;

public class Trassir3ImplV2 extends VideoPanelImpl
{
  private static final double m_dAr = 4./3;
  private TrassirPlayer m_xTrassirPlayer = null;

  public Trassir3ImplV2() {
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
    if (m_xTrassirPlayer != null) {
      // The player is only stopped, not removed, and the reference is kept so the next play can
      // stop and remove it.
      m_xTrassirPlayer.stop();
    }
  }

  @Override
  public void play(boolean isLive, VideoChannel channel, Calendar time) throws VideoPanelException {

    // Support live view only for Trassir
    if (!isLive) {
      return;
    }

    if (m_xTrassirPlayer != null) {
      m_xTrassirPlayer.stop();
      remove(m_xTrassirPlayer);
    }

    m_xTrassirPlayer = new TrassirPlayer();
    add(m_xTrassirPlayer, BorderLayout.CENTER);

    // The channel is assigned to the new player before playLive is called on it.
    m_xTrassirPlayer.setTrassirChannel(channel);
    m_xTrassirPlayer.playLive();
  }

  public void playTemp() {}
}
