/*
 * Shows the holidays of one key rack in a table whose model reads holidaysOverviewList directly.
 * updateDataFromDB asks krIdSupplier for the rack id, refills that shared list from KR_KG_HOLIDAYS
 * in ascending id order, tells the model the data changed, and then selects the previously
 * selected holiday again by id. Table row indices serve directly as list indices, so every change
 * to the list must be followed by a fire call on the model.
 */
package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.KeyGuard.HolidaysTab.HolidaysTableModel;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Supplier;

public class HolidaysTablePanel extends TablePanel {
  private ArrayList<HolidayOverviewData> holidaysOverviewList;
  private HolidaysTableModel holidaysTableModel;

  public HolidaysTablePanel() {
    // The supplier always yields 0, so a refresh loads only rows whose KEYRACK_ID is 0.
    this(() -> 0);
  }

  public HolidaysTablePanel(Supplier<Integer> krIdSupplier) {
    super(krIdSupplier);
    holidaysOverviewList = new ArrayList<>();
    // The model holds this same list instance, which is why clearData and updateDataFromDB mutate
    // the list and then fire a change instead of handing the model new data.
    holidaysTableModel = new HolidaysTableModel(holidaysOverviewList);
    table.setModel(holidaysTableModel);
  }

  public HolidayOverviewData getSelectedHoliday() {
    int selectedRow = table.getSelectedRow();
    // getSelectedRow gives -1 when nothing is selected, which maps to null here and to -1 in
    // getSelectedHolidayId.
    return selectedRow > -1 ? holidaysOverviewList.get(selectedRow) : null;
  }

  public int getSelectedHolidayId() {
    HolidayOverviewData hod = getSelectedHoliday();
    return hod == null ? -1 : hod.getId();
  }

  public void selectWithId(int id) {
    int i = 0;
    // Linear scan: the first holiday with a matching id becomes the single selection, and an id
    // that is not present leaves the selection as it was.
    for (HolidayOverviewData hod : holidaysOverviewList) {
      if (hod.getId() == id) {
        table.changeSelection(i, 0, false, false);
        break;
      }
      i++;
    }
  }

  @Override
  public int getItemsCount() {
    return holidaysOverviewList.size();
  }

  @Override
  public void clearData() {
    holidaysOverviewList.clear();
    holidaysTableModel.fireTableDataChanged();
  }

  @Override
  public void updateDataFromDB() {
    int krId = krIdSupplier.get();

    // When disconnected, the table is emptied rather than left showing stale rows.
    if (!Server.get().isConnected()) {
      clearData();
      return;
    }
    
    // The id must be read before the list is cleared, because afterwards the selected row no
    // longer maps to a holiday. For example, if id 7 sits at row 2 and after the reload it sits at
    // row 0, row 0 is selected.
    int selectedId = getSelectedHolidayId();

    holidaysOverviewList.clear();

    SqlConnection connection = SqlPool.alloc();
    try {
      ResultSet resultSet = connection.query("SELECT ID, NAME FROM KR_KG_HOLIDAYS WHERE KEYRACK_ID=" + krId + " ORDER BY ID ASC");
      while(resultSet.next()) {
        HolidayOverviewData hod = new HolidayOverviewData(resultSet);
        holidaysOverviewList.add(hod);
      }
    } catch (SQLException e) {
      // Rows read before an SQL failure stay in the list and are still shown after the fire below.
      Common.logException(e);
      e.printStackTrace();
    } finally {
      SqlPool.release(connection);
      connection = null;
    }
    holidaysTableModel.fireTableDataChanged();

    // Only positive ids are restored, so the -1 that means "no selection" skips the search.
    if (selectedId > 0) {
      for (int i = 0; i < holidaysOverviewList.size(); i++) {
        HolidayOverviewData hod = holidaysOverviewList.get(i);
        if (hod.getId() == selectedId) {
          table.changeSelection(i, 0, false, false);
          return;
        }
      }
    }
  }

}
