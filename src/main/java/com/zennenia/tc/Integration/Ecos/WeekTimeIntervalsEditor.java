/*
 * Swing panel for editing a week of per-day time intervals. A table on the left lists the days,
 * and selecting a row hands that day's intervals to the ranges editor on the right. The ranges
 * editor is built with the table, and each notification from it repaints the table and is
 * forwarded to this panel's own listeners. Data enters the table model through clone() and leaves
 * through clone(), so callers never receive the model's own WeekTimeIntervals object.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Integration.Ecos.tools.editor.EcosRangesSetEditor;
import com.zennenia.tc.tools.editor.SelectionNotifier;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;

import javax.swing.JScrollPane;

public class WeekTimeIntervalsEditor extends SwingPanelDataEditor<WeekTimeIntervals> {
  private final WeekTimeIntervalsTable weekTimeIntervalsTable;
  private final EcosRangesSetEditor rangesSetEditor;
  /**
   * Kept in a field so that enabling and disabling selection pass the very same callback object,
   * because two evaluations of a method reference are not guaranteed to be equal.
   */
  private final SelectionNotifier.Callback<DayTimeIntervals> dayTimeIntervalsCallback = this::onDayTimeIntervalsSelectionUpdate;

  public WeekTimeIntervalsEditor() {
    setLayout(new GridBagLayout());

    weekTimeIntervalsTable = new WeekTimeIntervalsTable();
    rangesSetEditor = new EcosRangesSetEditor("", weekTimeIntervalsTable);
    // Selection is enabled at construction, so clicking a row fills the ranges editor until
    // setWeekTimeIntervalsSelectionEnabled(false) is called.
    setWeekTimeIntervalsSelectionEnabled(true);

    JScrollPane tableScroll = new JScrollPane(weekTimeIntervalsTable);
    tableScroll.setMinimumSize(new Dimension(300, 300));
    // After an edit in the ranges editor, updateUI redraws the table so that the day's interval
    // text shows the change, and then this panel notifies its own listeners.
    rangesSetEditor.addNotifierListener(() -> {
      weekTimeIntervalsTable.updateUI();
      notifyNotifierListeners();
    });
    rangesSetEditor.setMinimumSize(new Dimension(300, 200));

    // Both cells have weight 1 in each direction, so the table and the ranges editor share the
    // extra space equally.
    add(tableScroll, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    add(rangesSetEditor, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
  }

  public void setWeekTimeIntervalsSelectionEnabled(boolean isEnabled) {
    if (isEnabled) weekTimeIntervalsTable.addSelectionListener(dayTimeIntervalsCallback);
    else weekTimeIntervalsTable.removeSelectionListener(dayTimeIntervalsCallback);
  }

  public void stopEditing() {
    rangesSetEditor.stopEditing();
  }

  @Override
  public void setEditable(boolean isEditable) {
    rangesSetEditor.setEditable(isEditable);
  }

  @Override
  protected void setDataImplementation(WeekTimeIntervals data) {
    // Clearing the selection and emptying the ranges editor first keeps the editor from still
    // holding a day's list from the previous data while new data is loaded.
    weekTimeIntervalsTable.clearSelection();
    rangesSetEditor.setData(Collections.emptyList());
    weekTimeIntervalsTable.getModel().setData(data.clone());
    weekTimeIntervalsTable.updateUI();
  }

  @Override
  public WeekTimeIntervals getData() {
    // Returns a clone, not the model's live object, which the model keeps and changes in place.
    return weekTimeIntervalsTable.getModel().getData().clone();
  }

  private void onDayTimeIntervalsSelectionUpdate(DayTimeIntervals selection) {
    // Passes the day's interval list from the table model itself, so edits in the ranges editor
    // change the model directly.
    rangesSetEditor.setData(selection.getIntervals());
  }

  public void hideWeekTimeIntervalsTable() {
    // The model reports zero rows after hide, and the ranges editor is emptied so it no longer
    // shows the intervals of a hidden day.
    weekTimeIntervalsTable.getModel().hide();
    rangesSetEditor.setData(Collections.emptyList());
  }
}
