/*
 * A Swing panel for editing a list of DayTimeRange rows, with "+" and "-" buttons above a
 * scrolling RangesTable. Button state is recomputed from the row count, the table selection and
 * the editable flag, plus whether a row is selected in the WeekTimeIntervalsTable when one is
 * given. Add and delete change the list returned by the table's RangesTableModel. Both first stop
 * any cell edit so a typed value is committed before the list changes. Any model event, add or
 * delete calls notifyNotifierListeners.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.Integration.Ecos.WeekTimeIntervalsTable;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.MaskFormatter;

public abstract class AbstractRangesSetEditor extends JPanel implements Notifier {
  /**
   * Row cap: once the table holds 256 rows the add button is disabled.
   */
  public static final int MAX_INTERVALS = 256;

  protected final JButton addButton;
  protected final JButton delButton;
  protected final RangesTable table;
  protected final WeekTimeIntervalsTable weekTable;

  /**
   * Starts false, but the constructor ends with setEditable(true), so a new panel is editable.
   */
  protected boolean isEditable = false;

  public AbstractRangesSetEditor(final String title, final RangesTable table,
      WeekTimeIntervalsTable weekTable) {
    if (title != null && !title.isEmpty()) {
      setBorder(new TitledBorder(title));
    }
    this.table = table;
    this.weekTable = weekTable;

    setLayout(new BorderLayout());

    final JPanel toolbuttonsPanel = new JPanel();
    toolbuttonsPanel.setPreferredSize(new Dimension(130, 20));
    toolbuttonsPanel.setLayout(null);
    toolbuttonsPanel.setOpaque(false);
    add(toolbuttonsPanel, BorderLayout.NORTH);

    addButton = new JButton("+");
    addButton.setBounds(5, 2, 50, 13);
    addButton.setFocusPainted(false);
    addButton.addActionListener(e -> onAddClick());
    toolbuttonsPanel.add(addButton);

    delButton = new JButton("-");
    delButton.setBounds(60, 2, 50, 13);
    delButton.setFocusPainted(false);
    delButton.addActionListener(e -> onDelClick());
    toolbuttonsPanel.add(delButton);

    // Deferred with invokeLater so button state is read after the selection settles; events that
    // are still adjusting are skipped.
    table.getSelectionModel().addListSelectionListener(e -> SwingUtilities.invokeLater(() -> {
      if (e.getValueIsAdjusting()) {
        return;
      }
      updateControlsState();
    }));

    // Every model event, including those from setData, reaches the notifier listeners.
    table.getModel().addTableModelListener(e -> notifyNotifierListeners());

    add(new JScrollPane(table), BorderLayout.CENTER);

    // Must run last, because updateControlsState uses the buttons and the table built above.
    setEditable(true);
  }

  public void setEditable(boolean isEditable) {
    this.isEditable = isEditable;
    table.setEditable(isEditable);
    updateControlsState();
  }

  protected void updateControlsState() {
    addButton.setEnabled(isAddButtonEnabled());
    delButton.setEnabled(isDeleteButtonEnabled());
    table.updateUI();
  }

  /**
   * With a week table, adding needs a selected week row, fewer than 256 rows and edit mode.
   * Without one, only the row cap applies and isEditable is ignored.
   */
  protected boolean isAddButtonEnabled() {
    if (weekTable != null) {
      return weekTable.getSelectedRow() >= 0 && table.getRowCount() < MAX_INTERVALS && isEditable;
    } else {
      return table.getRowCount() < MAX_INTERVALS;
    }
  }

  /**
   * Same split as adding: with a week table it also needs a selected week row and edit mode;
   * without one, any selected row is enough.
   */
  protected boolean isDeleteButtonEnabled() {
    if (weekTable != null) {
      return weekTable.getSelectedRow() >= 0 && table.getSelectedRowCount() > 0 && isEditable;
    } else {
      return table.getSelectedRowCount() > 0;
    }
  }

  public void setData(final List<DayTimeRange> data) {
    table.editCellAt(-1, -1);
    ((RangesTableModel) table.getModel()).setData(data);
    updateControlsState();
  }

  public List<DayTimeRange> getData() {
    return ((RangesTableModel) table.getModel()).getData();
  }

  protected void onAddClick() {
    stopEditing();
    // A new row covers the whole day and is appended, then selected as the last row: with 3 rows,
    // index 3 becomes selected.
    final DayTimeRange dayTimeRange = new DayTimeRange("00:00", "23:59");
    ((RangesTableModel) table.getModel()).getData().add(dayTimeRange);
    notifyNotifierListeners();
    updateControlsState();
    table.getSelectionModel().setSelectionInterval(
        ((RangesTableModel) table.getModel()).getData().size() - 1,
        ((RangesTableModel) table.getModel()).getData().size() - 1);
  }

  protected void onDelClick() {
    stopEditing();

    final ListSelectionModel selectionModel = table.getSelectionModel();

    // The loop runs downward, so this ends as the lowest deleted index minus one. Deleting rows 2
    // and 4 selects row 1; deleting row 0 leaves -1, and then nothing is selected.
    int selectAfterDelIndex = -1;
    // Walk backwards so removals don't shift indices still to be checked
    for (int i = ((RangesTableModel) table.getModel()).getData().size() - 1; i >= 0; i--) {
      if (selectionModel.isSelectedIndex(i)) {
        ((RangesTableModel) table.getModel()).getData().remove(i);
        selectAfterDelIndex = i - 1;
      }
    }
    ((RangesTableModel) table.getModel()).fireTableDataChanged();
    notifyNotifierListeners();
    updateControlsState();

    if (selectAfterDelIndex >= 0) {
      table.getSelectionModel().setSelectionInterval(selectAfterDelIndex, selectAfterDelIndex);
    }
  }

  /**
   * Commits the active cell editor's value; it does nothing when no cell is being edited.
   */
  public void stopEditing() {
    if (table != null) {
      final TableCellEditor tableCellEditor = table.getCellEditor();
      if (tableCellEditor != null) {
        tableCellEditor.stopCellEditing();
      }
    }
  }

  protected static TableColumnModel createColumnModel() {
    final DefaultTableColumnModel columnModel = new DefaultTableColumnModel();

    MaskFormatter timeFormatter1;
    MaskFormatter timeFormatter2;
    try {
      // Each field gets its own formatter; the mask takes four digits around a colon, and unfilled
      // digits show as '0'.
      timeFormatter1 = new MaskFormatter("##:##");
      timeFormatter2 = new MaskFormatter("##:##");
      timeFormatter1.setPlaceholderCharacter('0');
      timeFormatter2.setPlaceholderCharacter('0');
    } catch (Exception e) {
      // If the formatter cannot be built, the error is reported and an empty column model is
      // returned.
      Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + e);
      return columnModel;
    }

    final FlexibleTextField cellField1 = new FlexibleTextField(timeFormatter1);
    final FlexibleTextField cellField2 = new FlexibleTextField(timeFormatter2);
    cellField1.setCycleSelectionMode(true);
    cellField1.setGainedFocusSelectionMode(true);
    cellField2.setCycleSelectionMode(true);
    cellField2.setGainedFocusSelectionMode(true);

    final DayTimeFieldValidator validator1 = new DayTimeFieldValidator();
    validator1.bindTo(cellField1);
    final DayTimeFieldValidator validator2 = new DayTimeFieldValidator();
    validator2.bindTo(cellField2);

    // Model column 0 holds the start time and column 1 the end time; the null renderer leaves
    // rendering to the table's default.
    TableColumn startTimeColumn =
        new TableColumn(0, 50, null, new DefaultCellEditor(cellField1));
    startTimeColumn.setHeaderValue(Common.getStr("rules.time1"));
    columnModel.addColumn(startTimeColumn);
    TableColumn endTimeColumn =
        new TableColumn(1, 50, null, new DefaultCellEditor(cellField2));
    endTimeColumn.setHeaderValue(Common.getStr("rules.time2"));
    columnModel.addColumn(endTimeColumn);
    return columnModel;
  }

  /**
   * Sets the buttons directly, without the rules in updateControlsState, so a later selection
   * change can enable them again.
   */
  @Override
  public void setEnabled(final boolean isEnabled) {
    super.setEnabled(isEnabled);
    addButton.setEnabled(isEnabled);
    delButton.setEnabled(isEnabled);
    table.setEnabled(isEnabled);
  }
}
