/*
 * Table with one row per WeekDay constant and two columns, day name and interval text, that
 * notifies SelectionNotifier listeners with the DayTimeIntervals of the single selected row. Its
 * model owns one WeekTimeIntervals instance and copies intervals into it day by day, never
 * replacing the object. An isDataSet flag switches the row count between zero and the number of
 * week days: setData turns it on and hide turns it off.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.SelectionNotifier;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class WeekTimeIntervalsTable extends JTable implements SelectionNotifier<DayTimeIntervals> {
  public WeekTimeIntervalsTable() {
    // The constructor installs its own model type, which the getModel cast relies on.
    super(new WeekTimeIntervalsTable.WeekTimeIntervalsTableModel(), new WeekTimeIntervalsTable.WeekTimeIntervalsColumnModel());
    setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    setFillsViewportHeight(true);
    getTableHeader().setReorderingAllowed(false);
    getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // invokeLater runs the handler after the current event finishes, so getSelectedRow reads the
    // settled selection.
    getSelectionModel().addListSelectionListener(e -> SwingUtilities.invokeLater(() -> {
      if (e.getValueIsAdjusting()) return;
      int selectedRowIdx = getSelectedRow();
      // Rejects -1, which getSelectedRow returns when nothing is selected (for example after
      // clearSelection), and any row past the last WeekDay, so only a real day is notified.
      if (!(selectedRowIdx < WeekTimeIntervals.WeekDay.values().length && selectedRowIdx >= 0)) return;
      var selectedDay = WeekTimeIntervals.WeekDay.values()[selectedRowIdx];
      // The outer class may read the nested model's private data field; the row index maps to
      // WeekDay by ordinal, so row 0 is the first constant.
      var selectedIntervals = getModel().data.getIntervalsByWeekDay(selectedDay);
      // WARNING! (dangerous) selectedIntervals not cloned
      notifySelectionListeners(selectedIntervals);
    }));
  }

  @Override
  public WeekTimeIntervalsTableModel getModel() {
    // The cast holds as long as setModel is never called with a different model type.
    return (WeekTimeIntervalsTableModel) super.getModel();
  }

  public static class WeekTimeIntervalsColumnModel extends DefaultTableColumnModel {
    /**
     * Must match the two columns added in the constructor below, since getColumnCount returns this
     * value.
     */
    public static final int COLUMN_COUNT = 2;

    public WeekTimeIntervalsColumnModel() {
      TableCellRenderer renderer;

      DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
      centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
      renderer = centerRenderer;

      // Column 0 is 100 wide, uses a centered renderer and has no cell editor; column 1 below uses
      // the table defaults.
      TableColumn weekDayColumn = new TableColumn(0, 100, renderer, null);
      weekDayColumn.setHeaderValue(Common.getStr("WeekTimeIntervals.ColumnModel.WeekDay"));
      addColumn(weekDayColumn);

      TableColumn timeIntervalsColumn = new TableColumn(1, 200);
      timeIntervalsColumn.setHeaderValue(Common.getStr("WeekTimeIntervals.ColumnModel.TimeIntervals"));
      addColumn(timeIntervalsColumn);
    }
  }

  public static class WeekTimeIntervalsTableModel extends AbstractTableModel {
    /**
     * Final and filled in place, so getData hands out the live object that the table displays.
     */
    private final WeekTimeIntervals data = new WeekTimeIntervals();
    private boolean isDataSet = false;

    @Override
    public int getRowCount() {
      // While no data has been set, or after hide, the table shows zero rows.
      return isDataSet ? WeekTimeIntervals.WeekDay.values().length : 0;
    }

    @Override
    public int getColumnCount() {
      return WeekTimeIntervalsColumnModel.COLUMN_COUNT;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      var weekDay = WeekTimeIntervals.WeekDay.values()[rowIndex];
      if (columnIndex == 0) { // Week Day
        return weekDay.toString();
      } else if (columnIndex == 1) { // Time Intervals
        // Column 1 shows the day's DayTimeIntervals toString() text; any column other than 0 or 1
        // throws.
        return data.getIntervalsByWeekDay(weekDay).toString();
      } else {
        throw new IllegalArgumentException();
      }
    }

    public WeekTimeIntervals getData() {
      return data;
    }

    public void clear() {
      // Empties each day's list in place and leaves isDataSet unchanged, so the rows stay visible
      // but blank.
      for (var weekDay : WeekTimeIntervals.WeekDay.values()) {
        data.getIntervalsByWeekDay(weekDay).clear();
      }
      fireTableRowsUpdated(0, getRowCount());
    }

    public void hide() {
      isDataSet = false;
      // A structure change makes the JTable ask for the row count again, which is now zero.
      fireTableStructureChanged();
    }

    public void setData(WeekTimeIntervals weekTimeIntervals) {
      for (var weekDay : WeekTimeIntervals.WeekDay.values()) {
        setData(weekDay, weekTimeIntervals.getIntervalsByWeekDay(weekDay));
      }
      // The flag is set only after every day is copied; WeekTimeIntervalsEditor calls updateUI
      // afterwards so the new rows appear.
      isDataSet = true;
    }

    public void setData(WeekTimeIntervals.WeekDay weekDay, DayTimeIntervals dayTimeIntervals) {
      // Passing the model's own day object would empty the source by the clear() below before
      // addAll could copy it, so that case throws instead.
      if (data.getIntervalsByWeekDay(weekDay) == dayTimeIntervals) throw new IllegalStateException();
      data.getIntervalsByWeekDay(weekDay).clear();
      data.getIntervalsByWeekDay(weekDay).addAll(dayTimeIntervals.getIntervals());
      fireTableCellUpdated(0, getRowCount());
    }
  }
}
