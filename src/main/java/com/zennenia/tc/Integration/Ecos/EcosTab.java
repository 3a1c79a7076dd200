/*
 * Main-window tab that hosts the Ecos sub-tabs in a tabbed pane below a refresh button and a
 * connection-state label. Leaving a sub-tab offers to save its unsaved edits, and then the newly
 * selected sub-tab reloads from the database. Gaining focus reloads the active sub-tab, and losing
 * focus discards its edits. The label starts offline and follows an asynchronous server message,
 * and refresh reloads the shared data caches before the active sub-tab redraws.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;

public class EcosTab extends MainWindowTab implements ServerConnectionStateListener
{
  public static final String ICON_NAME = "logo-ecos.png";
  public static final String ICON_TEXT = Common.getStr("Ecos.Tab.Title");
  public static final String TOOLTIP_TEXT = Common.getStr("Ecos.Tab.Title");

  private enum ConnectionState
  {
    /**
     * Each state carries the label's text color: the theme font color when online and the error
     * color when offline.
     */
    ONLINE(ColorHandler.ForegroundColor.THEME_FONT.getColor()),
    OFFLINE(ColorHandler.ForegroundColor.ERROR.getColor());

    private final Color color;

    ConnectionState( Color color )
    {
      this.color = color;
    }

    public String toLocalizedString()
    {
      // The text key is built from the constant name, for example "Ecos.Connection.State.OFFLINE".
      return Common.getStr("Ecos.Connection.State." + name());
    }
  }

  private final JLabel connectionStateLabel;
  private final JTabbedPane tabbedPane;

  /**
   * Set only by the change listener; adding the first sub-tab selects it and fires that listener,
   * so this is set before the constructor ends and the focus methods can use it.
   */
  private EcosPaneTab activeTab;

  public EcosTab()
  {
    setLayout(new BorderLayout());

    JPanel topPanel = new JPanel(new GridBagLayout());
    add(topPanel, BorderLayout.NORTH);

    // Refresh
    JPanel refreshPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    ToolButton refreshButton = new ToolButton("refresh");
    refreshButton.setPreferredSize(new Dimension(20, 20));
    refreshButton.setToolTipText(Common.getStr("Ecos.Tab.Refresh"));
    refreshButton.addActionListener(( e ) -> onRefreshClicked());
    refreshPanel.add(refreshButton);

    // Connection state
    JPanel connectionStatePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JLabel connectionStateTitleLabel = new JLabel(Common.getStr("Ecos.Connection.State"));
    connectionStatePanel.add(connectionStateTitleLabel);
    connectionStateLabel = new JLabel();
    Border outer = BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor(), 1);
    Border inner = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    connectionStateLabel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
    connectionStatePanel.add(connectionStateLabel);

    // Top panel layout
    topPanel.add(refreshPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 15, 0, 0), 0, 0));
    topPanel.add(connectionStatePanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 15, 0, 0), 0, 0));

    // Tab Panel

    tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    tabbedPane.addChangeListener(( e ) -> {
      // Each page must be an EcosPaneTab, or this cast throws ClassCastException.
      EcosPaneTab selectedTab = (EcosPaneTab) tabbedPane.getSelectedComponent();
      // The identity check skips change events that leave the same sub-tab selected; the save
      // prompt must run before activeTab changes because it acts on the tab being left.
      if (activeTab != selectedTab)
      {
        askToSaveActiveTab();
        activeTab = selectedTab;
        activeTab.dbToPanel();
      }
    });
    tabbedPane.add(Common.getStr("Ecos.StorageSystemsTab.Name"), new StorageSystemsTab());
    tabbedPane.add(Common.getStr("Ecos.AccessScheduleTab.Name"), new AccessSchedulesTab());
    tabbedPane.setSelectedIndex(0);

    add(tabbedPane, BorderLayout.CENTER);

    Server.get().addConnectionStateListener(this);

    // The label shows offline until a server message reports otherwise.
    onEcosConnectionStateUpdate(ConnectionState.OFFLINE);

    Server.get().addAsyncListener(436, this::onEcosConnectionStateAsync);
  }

  @Override
  public JPanel getTabPanel()
  {
    return this;
  }

  @Override
  public void onFocusGet()
  {
    activeTab.dbToPanel();
  }

  @Override
  public void onFocusLost()
  {
    // Edits are discarded without asking when the tab loses focus.
    activeTab.onDiscardButtonClicked();
  }

  @Override
  public boolean isTabDataModified()
  {
    // Only the active sub-tab is asked, because a sub-tab that was left has already gone through
    // askToSaveActiveTab.
    return activeTab.isModified();
  }

  @Override
  public void discardChanges()
  {
    activeTab.onDiscardButtonClicked();
  }

  @Override
  public void onConnectionStateChanged()
  {}

  private void onEcosConnectionStateAsync( Message message )
  {
    try
    {
      // A status of 0 means online and any other value means offline; a message that cannot be
      // read is logged and also shown as offline.
      int connectionStatus = message.extractInt();
      onEcosConnectionStateUpdate(connectionStatus == 0 ? ConnectionState.ONLINE : ConnectionState.OFFLINE);
    }
    catch (Exception e)
    {
      Common.logException(e);
      onEcosConnectionStateUpdate(ConnectionState.OFFLINE);
    }
  }

  private void onEcosConnectionStateUpdate( ConnectionState connectionState )
  {
    connectionStateLabel.setText(connectionState.toLocalizedString());
    connectionStateLabel.setForeground(connectionState.color);
  }

  private void onRefreshClicked()
  {
    // The caches are reloaded first so that dbToPanel reads fresh data.
    updateCache();

    activeTab.dbToPanel();
  }

  private void updateCache()
  {
    Database.getEcosStorageDeviceDataHolder().updateFromDb();
    Database.getEcosEquipmentDataHolder().updateFromDb();
    Database.getEcosEquipmentListDataHolder().updateFromDb();
    Database.getEcosEquipmentListBindingDataHolder().updateFromDb();
    Database.getEcosAccessScheduleDataHolder().updateFromDb();
  }

  private void askToSaveActiveTab()
  {
    // No prompt appears when there is no active tab yet or when it holds no edits; otherwise the
    // user's answer applies or discards them.
    if (activeTab == null)
      return;
    if (!activeTab.isModified())
      return;
    if (Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text")))
      activeTab.onApplyButtonClicked();
    else
      activeTab.onDiscardButtonClicked();
  }
}
