package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The common time zones (KR_KG_TZ rows of TYPE 'TIMEZONE' with KEYRACK_ID 0), in ID order.
 */
public class TimeZonesTablePanel extends TablePanel {
  private final ArrayList<TzOverviewData> tzOverviewList;
  private final NamedOverviewTableModel<TzOverviewData> tzTableModel;

  public TimeZonesTablePanel() {
    // The supplier always yields 0, so only the common time zones with KEYRACK_ID 0 are loaded.
    super(() -> 0);
    tzOverviewList = new ArrayList<>();
    tzTableModel = new NamedOverviewTableModel<>(tzOverviewList, "TimeZones", 1) { };
    table.setModel(tzTableModel);
  }

  public TzOverviewData getSelectedTimeZone() {
    int selectedRow = table.getSelectedRow();
    return selectedRow > -1 ? tzOverviewList.get(selectedRow) : null;
  }

  public int getSelectedTimeZoneId() {
    TzOverviewData tod = getSelectedTimeZone();
    return tod == null ? -1 : tod.getId();
  }

  public void selectWithId(int id) {
    for (int i = 0; i < tzOverviewList.size(); i++) {
      if (tzOverviewList.get(i).getId() == id) {
        table.changeSelection(i, 0, false, false);
        break;
      }
    }
  }

  public boolean isEmptyTzData() {
    return tzOverviewList.isEmpty();
  }

  @Override
  public int getItemsCount() {
    return tzOverviewList.size();
  }

  @Override
  public void clearData() {
    tzOverviewList.clear();
    tzTableModel.fireTableDataChanged();
  }

  @Override
  public void updateDataFromDB() {
    int krId = krIdSupplier.get();
    // Without a server connection the table is emptied rather than left showing old rows.
    if (!Server.get().isConnected()) {
      clearData();
      return;
    }

    // The selection is read before the list is cleared so it can be restored after the reload; an
    // ID of 0 or less is not restored.
    int selectedId = getSelectedTimeZoneId();
    tzOverviewList.clear();

    SqlConnection connection = SqlPool.alloc();
    try {
      ResultSet resultSet = connection.query("SELECT ID, NAME FROM KR_KG_TZ WHERE TYPE='TIMEZONE' AND KEYRACK_ID=? ORDER BY ID ASC", krId);
      while (resultSet.next()) {
        tzOverviewList.add(new TzOverviewData(resultSet));
      }
    } catch (SQLException e) {
      Common.logException(e);
    } finally {
      SqlPool.release(connection);
    }
    // Listeners are told about the change even after an SQL failure, so any rows loaded before the
    // error are shown.
    tzTableModel.fireTableDataChanged();

    if (selectedId > 0) {
      selectWithId(selectedId);
    }
  }
}
