/*
 * Popup menu with two items that call selectAll or deselectAll on the given MonitoringApPanel,
 * both routed through one shared listener.
 */
package com.zennenia.tc.monitoring.view;

import com.zennenia.tc.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class MonitoringApPanelSelPopupMenu extends JPopupMenu {

  private MonitoringApPanel apPanel;
  private JMenuItem allMenuItem;
  private JMenuItem noneMenuItem;

  public MonitoringApPanelSelPopupMenu(MonitoringApPanel apPanel) {
    this.apPanel = apPanel;

    // A single listener serves both items, and onItemClicked tells them apart by the event source.
    ActionListener modeItemActionListener = new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        onItemClicked(e.getSource());
      }
    };

    allMenuItem = new JMenuItem(Common.getStr("MonitoringApPanelSelPopupMenu.all"));
    add(allMenuItem);
    allMenuItem.addActionListener(modeItemActionListener);

    noneMenuItem = new JMenuItem(Common.getStr("MonitoringApPanelSelPopupMenu.none"));
    add(noneMenuItem);
    noneMenuItem.addActionListener(modeItemActionListener);

  }

  /**
   * Matches the source by reference against the two stored items, so any other source does
   * nothing.
   */
  private void onItemClicked(Object item) {
    if (item == allMenuItem)
      apPanel.selectAll();
    else if (item == noneMenuItem)
      apPanel.deselectAll();
  }

}
