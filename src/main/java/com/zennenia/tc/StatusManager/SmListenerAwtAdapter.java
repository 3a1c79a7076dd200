/*
 * Wraps another listener so that each callback is queued to run later on the AWT event dispatch
 * thread instead of the caller's thread.
 */
package com.zennenia.tc.StatusManager;

import javax.swing.SwingUtilities;

public class SmListenerAwtAdapter implements SmListener {
  private SmListener listener;

  public SmListenerAwtAdapter(SmListener listener) {
    this.listener = listener;
  }

  public void onEntityFullUpdate() {
    SwingUtilities.invokeLater(() -> listener.onEntityFullUpdate());
  }

  public void onEntityChanged(SmEntity e) {
    // The entity reference is captured and handed to the wrapped listener only when the queued
    // task runs.
    SwingUtilities.invokeLater(() -> listener.onEntityChanged(e));
  }

  public void onEntityDeleted(SmEntity e) {
    SwingUtilities.invokeLater(() -> listener.onEntityDeleted(e));
  }
}
