/*
 * Table of the top-level key lists of one key rack, backed by a list that the model reads
 * directly. updateDataFromDB queries KR_KEYS for key-list rows of the rack given by krIdSupplier,
 * leaves out any id registered with addIdsToSkip, resolves each kept list's name through its own
 * text lookup, fires a data change and then reselects the previous list by id. The skip set
 * persists across refreshes until clearIdsToSkip is called, so callers that exclude ids for one
 * view must clear them afterwards.
 */
package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.KeyListsTab.KeyListsTableModel;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class KeyListsTablePanel extends TablePanel {

  private ArrayList<KeyListOverviewData> keyListsOverviewList;
  private KeyListsTableModel keyListsTableModel;
  /**
   * Ids left out on every refresh until cleared; changes take effect only at the next
   * updateDataFromDB.
   */
  private Set<Integer> idsToSkip;

  public KeyListsTablePanel(Supplier<Integer> krIdSupplier) {
    super(krIdSupplier);
    keyListsOverviewList = new ArrayList<>();
    keyListsTableModel = new KeyListsTableModel(keyListsOverviewList);
    idsToSkip = new HashSet<>();
    table.setModel(keyListsTableModel);
  }

  public List<KeyListOverviewData> getKeyLists() {
    // Read-only view of the live list, so it reflects later reloads rather than a snapshot.
    return Collections.unmodifiableList(keyListsOverviewList);
  }

  public KeyListOverviewData getSelectedKeyList() {
    int selectedRow = table.getSelectedRow();
    return selectedRow > -1 ? keyListsOverviewList.get(selectedRow) : null;
  }

  public List<KeyListOverviewData> getSelectedKeyLists() {
    List<KeyListOverviewData> result = new ArrayList<>();
    // JTable returns the selected rows in ascending order, and each row index is used directly as
    // a list index.
    for (int row : table.getSelectedRows()) {
      result.add(keyListsOverviewList.get(row));
    }
    return result;
  }

  public int getSelectedKeyListId() {
    KeyListOverviewData klod = getSelectedKeyList();
    return klod == null ? -1 : klod.getId();
  }

  public void selectWithId(int id) {
    int i = 0;
    for (KeyListOverviewData klod : keyListsOverviewList) {
      if (klod.getId() == id) {
        table.changeSelection(i, 0, false, false);
        break;
      }
      i++;
    }
  }

  public void addIdsToSkip(int... ids) {
    // The set ignores duplicates, so adding an id twice has no extra effect.
    for (int s : ids) {
      idsToSkip.add(s);
    }
  }

  public void clearIdsToSkip() {
    idsToSkip.clear();
  }

  @Override
  public void clearData() {
    keyListsOverviewList.clear();
    keyListsTableModel.fireTableDataChanged();
  }

  @Override
  public void updateDataFromDB() {

    if (!Server.get().isConnected()) {
      clearData();
      return;
    }

    // Captured before clearing, since the row index cannot be mapped back to an id once the list
    // is emptied.
    int selectedId = getSelectedKeyListId();

    keyListsOverviewList.clear();
    int krId = krIdSupplier.get();
    SqlConnection connection = SqlPool.alloc();
    try {
      // Rows with KG_EXTENSION_PARENT_ID NULL or 0 count as top-level; lists that have a parent
      // are never shown here.
      ResultSet resultSet = connection.query("SELECT ID, KG_KEYLIST_TEXT_INDEX, NAME FROM KR_KEYS WHERE TYPE='KG_KEY_LIST' AND (KG_EXTENSION_PARENT_ID IS NULL OR KG_EXTENSION_PARENT_ID=0) AND KEYRACK_ID=" + krId + " ORDER BY ID ASC");
      while (resultSet.next()) {
        KeyListOverviewData klod = new KeyListOverviewData(resultSet);
        // Skipped lists are filtered before the name lookup, so they cost no extra query.
        if (!idsToSkip.contains(klod.getId())) {
          // Each kept list runs its own KR_KG_TEXTS query on a separately allocated pooled
          // connection while this result set is still open.
          klod.loadNameFromDb();
          keyListsOverviewList.add(klod);
        }
      }
    } catch (SQLException e) {
      Common.logException(e);
      e.printStackTrace();
    } finally {
      SqlPool.release(connection);
      connection = null;
    }
    keyListsTableModel.fireTableDataChanged();

    // The previous selection is restored only when it was a positive id that is still present
    // after the skip filter.
    if (selectedId > 0) {
      for (int i = 0; i < keyListsOverviewList.size(); i++) {
        KeyListOverviewData klod = keyListsOverviewList.get(i);
        if (klod.getId() == selectedId) {
          table.changeSelection(i, 0, false, false);
          return;
        }
      }
    }
  }
}
