/*
 * Main window tab that wraps one KeyGuardTabPanel. The constructor registers that panel for the
 * notify event, connection state changes and entity changes, and focus changes load and save the
 * panel's session. The tab never reports modified data, so discarding has nothing to undo.
 */
package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import javax.swing.JPanel;

/**
 * KeyGuard TabPanel
 */
public class KeyGuardTab extends MainWindowTab {
  public static final String ICON_NAME = "icon-neutral.png";
  /**
   * The title and the tooltip come from the same string key and are read once, when the class is
   * initialized.
   */
  public static final String ICON_TEXT = Common.getStr("KeyGuard.Tab.Title");
  public static final String TOOLTIP_TEXT = Common.getStr("KeyGuard.Tab.Title");
  private KeyGuardTabPanel tabPanel;

  public KeyGuardTab() {
    tabPanel = new KeyGuardTabPanel();
    // The panel listens for the key guard async event, and also follows connection state and
    // entity changes.
    Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_KEYGUARD_NOTIFY, tabPanel);
    Server.get().addConnectionStateListener(tabPanel);
    Globals.get().addEntityListener(tabPanel);
  }

  @Override
  public JPanel getTabPanel() {
    return tabPanel;
  }

  @Override
  public void discardChanges() {}

  @Override
  public boolean isTabDataModified() {
    return false;
  }

  @Override
  public void onFocusGet() {
    // The session is restored each time the tab gains focus and saved when it loses focus, so each
    // load is paired with a later save.
    tabPanel.loadSession();
  }

  @Override
  public void onFocusLost() {
    tabPanel.saveSession();
  }

}
