/*
 * Table of the single keys (TYPE KG_KEY) of one key rack, backed by a list that the model reads
 * directly. updateDataFromDB reloads that list from KR_KEYS for the id given by krIdSupplier,
 * fires a data change and then selects the previously selected key again by id. updateData fills
 * the same list from a caller's data without touching the database.
 */
package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.KeyRacksTab.KeysTableModel;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class KeysTablePanel extends TablePanel {
  private ArrayList<KeyOverviewData> keysOverviewList;
  private KeysTableModel keysTableModel;

  public KeysTablePanel(Supplier<Integer> krIdSupplier) {
    super(krIdSupplier);
    keysOverviewList = new ArrayList<>();
    keysTableModel = new KeysTableModel(keysOverviewList);
    table.setModel(keysTableModel);
  }


  public KeyOverviewData getSelectedKey() {
    int selectedRow = table.getSelectedRow();
    // -1 from the table means no selection and gives null; getSelectedKeyId turns that into -1.
    return selectedRow > -1 ?
        keysOverviewList.get(selectedRow) : null;
  }

  public List<KeyOverviewData> getSelectedKeys() {
    List<KeyOverviewData> result = new ArrayList<>();
    for (int row : table.getSelectedRows()) {
      result.add(keysOverviewList.get(row));
    }
    return result;
  }

  public int getSelectedKeyId() {
    KeyOverviewData kod = getSelectedKey();
    return kod == null ? -1 : kod.getId();
  }

  public void selectWithId(int id) {
    int i = 0;
    for (KeyOverviewData kod : keysOverviewList) {
      // The first key with this id becomes the single selection; an unknown id leaves the
      // selection as it was.
      if (kod.getId() == id) {
        table.changeSelection(i, 0, false, false);
        break;
      }
      i++;
    }
  }

  public List<KeyOverviewData> getKeys() {
    // Live read-only view: it follows later reloads and updateData calls.
    return Collections.unmodifiableList(keysOverviewList);
  }

  public void updateData(List<KeyOverviewData> data) {
    // Replaces the whole content with the caller's list; unlike a database reload, the previous
    // selection is not restored.
    keysOverviewList.clear();
    keysOverviewList.addAll(data);
    keysTableModel.fireTableDataChanged();
  }

  @Override
  public void updateDataFromDB() {
    int krId = krIdSupplier.get();

    // no key rack selected or not connected: show an empty table
    if (krId < 1 || !Server.get().isConnected()) {
      // For example, an id of 0 from the supplier empties the table without any query.
      keysOverviewList.clear();
      keysTableModel.fireTableDataChanged();
      return;
    }

    int selectedId = getSelectedKeyId();

    keysOverviewList.clear();

    SqlConnection connection = SqlPool.alloc();
    try {
      // %d formats the int id, so the id becomes part of the SQL text.
      String query = String.format("SELECT ID, NAME, KG_ROOM_NUMBER FROM KR_KEYS WHERE KEYRACK_ID=%d AND TYPE='KG_KEY' ORDER BY ID ASC", krId);
      ResultSet resultSet = connection.query(query);
      while (resultSet.next()) {
        KeyOverviewData kod = new KeyOverviewData(resultSet);
        keysOverviewList.add(kod);
      }
    } catch (SQLException e) {
      Common.logException(e);
      e.printStackTrace();
    } finally {
      SqlPool.release(connection);
      connection = null;
    }

    keysTableModel.fireTableDataChanged();

    // A positive previous id is searched for in the new rows; if it is gone, the table is left
    // with no row selected.
    if (selectedId > 0) {
      for (int i = 0; i < keysOverviewList.size(); i++) {
        KeyOverviewData kod = keysOverviewList.get(i);
        if (kod.getId() == selectedId) {
          table.changeSelection(i, 0, false, false);
          return;
        }
      }
    }
  }

}
