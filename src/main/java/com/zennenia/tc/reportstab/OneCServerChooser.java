/*
 * Fixed-size panel with a label and a filterable combo box for picking a server, exposing the
 * choice as an integer id and notifying listeners when the user changes it. updateServerList
 * rebuilds the oneCServers list and the combo items in the same order, so a combo index maps
 * directly to a list entry. It runs at construction and again on every ParamEditDialog change
 * event, and selectedID lets each rebuild restore the previous choice.
 */
package com.zennenia.tc.reportstab;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.provider.OneC8Servers.OneC8ServersProvider;
import com.zennenia.tc.param.ParamEditDialog;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OneCServerChooser extends JPanel implements Notifier {
  JLabel oneCServerListLabel;
  FilterableComboBox oneCServerListComboBox;

  /**
   * One entry of the list behind the combo box; id -1 is the entry added when ONECV77_ENABLED is
   * non-zero.
   */
  class OneCServer {
    int id = -1;
    String Name = Common.getStr("OnecParams.DefaultName");
  }

  ArrayList<OneCServer> oneCServers = new ArrayList<>();
  /**
   * Last id chosen by the user or passed to setServerID; it outlives list rebuilds and is
   * re-applied at the end of updateServerList.
   */
  int selectedID = -1;

  /**
   * True while the combo items are replaced, so the item listener ignores selection events that
   * removeAllItems and addItem may fire.
   */
  boolean disableListeners = false;

  /**
   * обновить список серверов
   */
  public void updateServerList() {
    oneCServers.clear();

    if (Globals.get().getInt("ONECV77_ENABLED") != 0) {
      oneCServers.add(new OneCServer());
      oneCServers.get(oneCServers.size() - 1).id = -1;
      oneCServers.get(oneCServers.size() - 1).Name = Common.getStr("ReportsTab.Destination.oneC77");
    }

    // Servers are added in ascending id order, e.g. ids 3, 1, 2 appear as 1, 2, 3.
    OneC8ServersProvider.getInstance().getAll().stream()
      .sorted(Comparator.comparingInt(e -> e.id))
      .forEachOrdered(e -> {
        oneCServers.add(new OneCServer());
        oneCServers.get(oneCServers.size() - 1).id = e.id;
        oneCServers.get(oneCServers.size() - 1).Name = e.name;
      });

    disableListeners = true;
    oneCServerListComboBox.removeAllItems();
    for (OneCServer s : oneCServers)
      oneCServerListComboBox.addItem(s.Name);
    disableListeners = false;

    setServerID(selectedID);
  }

  public OneCServerChooser() {
    // With a null layout, the children use the absolute bounds set below inside the fixed 250x25
    // size.
    setLayout(null);
    setMinimumSize(new Dimension(250, 25));
    setMaximumSize(new Dimension(250, 25));
    setPreferredSize(new Dimension(250, 25));

    oneCServerListLabel = new JLabel(Common.getStr("ReportsTab.Destination.1CServerListLabel"));
    oneCServerListComboBox = new FilterableComboBox();
    oneCServerListComboBox.setPreferredSize(new Dimension(100, 20));

    add(oneCServerListLabel);
    add(oneCServerListComboBox);
    oneCServerListLabel.setBounds(5, 3, 120, 20);
    oneCServerListComboBox.setBounds(125, 3, 115, 20);

    setAlignmentX(Component.LEFT_ALIGNMENT);

    updateServerList();

    ParamEditDialog.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        updateServerList();
      }
    });

    oneCServerListComboBox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent ie) {
        // Index checks drop events with no selection (index -1) and any index past the backing
        // list.
        if (oneCServerListComboBox.getSelectedIndex() > -1 &&
            oneCServerListComboBox.getSelectedIndex() < oneCServers.size() &&
            !disableListeners) {
          selectedID = getServerID();
          notifyNotifierListeners();
        }
      }
    });
  }

  /**
   * Получить выбранный сервер
   * @return - идентификатор сервера выбранного в списке
   */
  public int getServerID() {
    if (oneCServerListComboBox.getSelectedIndex() > -1 &&
        oneCServerListComboBox.getSelectedIndex() < oneCServers.size())
      return oneCServers.get(oneCServerListComboBox.getSelectedIndex()).id;
    // -2 means nothing is selected; it differs from -1, which is a real entry id.
    return -2;
  }

  /**
   * Установить сервер из списка
   * @param serverID - идентификатор сервера, который необходимо выбрать
   */
  public void setServerID(int serverID) {
    int i = 0;
    // Selects the first entry with a matching id; if none matches, the combo keeps its current
    // selection while selectedID still takes the new value.
    for (OneCServer s : oneCServers) {
      if (s.id == serverID) {
        oneCServerListComboBox.setSelectedIndex(i);
        break;
      }
      i++;
    }

    selectedID = serverID;
  }

  /**
   * Пуст ли список серверов
   * @return - true сервера в списке отсуствуют
   */
  public boolean isEmpty() {
    return oneCServers.size() == 0;
  }
}
