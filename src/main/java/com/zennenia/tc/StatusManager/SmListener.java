/*
 * Callbacks reporting a full refresh, one changed entity, or one deleted entity.
 */
package com.zennenia.tc.StatusManager;

public interface SmListener {
  public void onEntityFullUpdate();
  public void onEntityChanged(SmEntity e);
  public void onEntityDeleted(SmEntity e);
}
