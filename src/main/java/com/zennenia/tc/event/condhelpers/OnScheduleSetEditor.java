package com.zennenia.tc.event.condhelpers;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.entities.Scheduler;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.text.MaskFormatter;

public class OnScheduleSetEditor extends SwingPanelDataEditor<Scheduler> {
    /**
     * Label of start time
     */
    JLabel startLabel = new JLabel(Common.getStr("OnScheduleSetEditor.StartDate"));

    /**
     * Start time editor
     */
    private SpnxDatePicker startDate = new SpnxDatePicker(true, false);

    /**
     * Add day to schedule button
     */
    private JButton addDayButton;

    /**
     * Remove day from schedule button
     */
    private JButton removeDayButton;

    /**
     * Add start- time to schedule button
     */
    private JButton addTimeButton;

    /**
     * Remove start- time from schedule button
     */
    private JButton removeTimeButton;

    /**
     * All schedule days
     */
    private Vector<Integer> days = new Vector<>();

    /**
     * Table of schedule days
     */
    private JTable daysTable;

    /**
     * Data model for schedule days
     */
    private DaysDataModel daysDataModel;

    /**
     * All start- time
     */
    private Vector<Integer> times = new Vector<>();

    /**
     * Table of start- time
     */
    private JTable timesTable;

    /**
     * Data model for start- time
     */
    private TimesDataModel timesDataModel;

    /**
     * Check by first day or not
     */
    private JCheckBox byFirstDayCheck;

    /**
     * Map between days and times of schedule
     */
    private HashMap<Integer, Vector<java.lang.Integer>> dayToTimes = new HashMap<>();

    /**
     * Temp map between days and times for switch mode
     */
    private HashMap<Integer, Vector<java.lang.Integer>> dayToTimesTemp = new HashMap<>();

    /**
     * Sets data to schedule
     *
     * @param data schedule
     */
    protected void setDataImplementation(Scheduler data) {
        // Set date
        startDate.setSelectedDate(data.startDate);
        // The editor works directly on the Scheduler's own map rather than a copy, so edits are
        // visible through data.schedule.
        dayToTimes = data.schedule;
        // The keys are sorted so that days lists them in day order. days itself only holds 1-based
        // positions, and getValueAt shows row + 1.
        Object[] xDaysIndex = dayToTimes.keySet().toArray();
        Arrays.sort(xDaysIndex);
        for (Object xDayindex : xDaysIndex) {
            days.add((int) xDayindex);
        }
        daysDataModel.fireTableDataChanged();
        // This reads the mode from this.data, not from the data parameter. The two are expected to
        // hold the same object.
        byFirstDayCheck.setSelected(this.data.byFirstDay);
        // This must run after dayToTimes is set, because with by-first-day mode it trims the map
        // down to day 1.
        updateControlsByMode();
    }

    /**
     * Get data from editor
     *
     * @return Schedule data
     * @throws IncompleteEntityException Incomplete data
     */
    public Scheduler getData() throws IncompleteEntityException {
        // A time still being edited in the table is committed first, so it is included in the
        // returned schedule.
        stopEditing();
        // Return schedule
        return new Scheduler(startDate.getSelectedDate(), byFirstDayCheck.isSelected(), dayToTimes);
    }

    /**
     * Data model for schedule days
     */
    protected class DaysDataModel extends AbstractTableModel {

        // These methods always need to be implemented.
        public int getRowCount() {
            // A null guard for calls made before the table is filled.
            if (days == null)
                return 0;
            return days.size();
        }

        public int getColumnCount() {
            return 1;
        }

        public Object getValueAt(int row, int column) {
            // The day number is derived from the row position, so it stays correct after
            // renumbering.
            return row + 1;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        // Does nothing
        public void setValueAt(Object aValue, int row, int column) {
        }
    }

    /**
     * Column model of schedule days
     */
    protected class DaysColumnModel extends DefaultTableColumnModel {
        // Define columns
        public DaysColumnModel() {
            // Define string column
            TableColumn xColumn = new TableColumn(0, 30);
            xColumn.setHeaderValue(Common.getStr("OnScheduleSetEditor.DaysTableTitle"));
            addColumn(xColumn);
        }
    }

    /**
     * Data model for times of events in schedule
     */
    protected class TimesDataModel extends AbstractTableModel {

        // These methods always need to be implemented.
        public int getRowCount() {
            if (times == null)
                return 0;
            return times.size();
        }

        public int getColumnCount() {
            return 1;
        }

        public Object getValueAt(int row, int column) {
            if (times == null)
                return "";
            else {
                int x = times.get(row);
                if (x < 0) {
                    return "";
                }
                // Times are stored as minutes since midnight, so 605 is shown as "10:05". A
                // negative value is shown as an empty cell.
                return String.format("%02d:%02d", times.get(row) / 60, times.get(row) % 60);
            }
        }

        // We can change time cells
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        // so we need real set values
        public void setValueAt(Object aValue, int row, int column) {
            if (times == null) {
                return;
            }
            if (times.get(row) == null) {
                return;
            }
            // The value comes from the "##:##" mask editor, so the hours are always chars 0-1 and
            // the minutes chars 3-4. Any other string shape would throw here.
            int iHours = Integer.valueOf(((String) aValue).substring(0, 2));
            int iMinutes = Integer.valueOf(((String) aValue).substring(3, 5));
            // Clamps to the last minute of the day, so "25:30" (1530 minutes) is stored as 1439
            // (23:59). Minutes are not clamped on their own: "10:75" gives 675, which is 11:15.
            int newTime = iHours * 60 + iMinutes < 1440 ? iHours * 60 + iMinutes : 1439;
            // Leaving early when nothing changed avoids a needless repaint and a false change
            // notification.
            if (times.get(row).equals(newTime)) {
                return;
            }
            times.set(row, newTime);
            // Update table
            fireTableDataChanged();
            // Notify update
            notifyNotifierListeners();
        }
    }

    /**
     * Column model of start times
     */
    protected class TimesColumnModel extends DefaultTableColumnModel {
        // Define columns
        public TimesColumnModel() {
            // Formatter for time in cell
            MaskFormatter xTimeFormatter = null;
            try {
                xTimeFormatter = new MaskFormatter("##:##");
                // '0' as the placeholder fills partly typed input to a full "##:##", so setValueAt
                // can rely on the fixed positions.
                xTimeFormatter.setPlaceholderCharacter('0');
            } catch (Exception xE) {
                // The mask is a constant, so creating the formatter is not expected to fail here.
                Common.fatalError(MainWindow.get(), "During MaskFormatter creation: " + xE);
            }
            // For using formatter
            JFormattedTextField xCellField = new JFormattedTextField(xTimeFormatter);
            // For cell editing
            DefaultCellEditor xCellEditor = new DefaultCellEditor(xCellField);

            // Define string column
            TableColumn xColumn = new TableColumn(0, 30, null, xCellEditor);
            xColumn.setHeaderValue(Common.getStr("OnScheduleSetEditor.TimesTableTitle"));
            addColumn(xColumn);
        }
    }

    /**
     * Creates and fills primary panel
     */
    public OnScheduleSetEditor() {
        // Call parent constructor
        super();

        // Set layout
        setLayout(new GridBagLayout());

        // start time
        JPanel startTimePanel = new JPanel(new GridBagLayout());
        startTimePanel.add(startLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        startTimePanel.add(startDate, new GridBagConstraints(1, 0, 1, 1, 0.7, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        startDate.addPropertyChangeListener("value", evt -> notifyNotifierListeners());
        add(startTimePanel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Schedule days
        JPanel daysPanel = new JPanel(new GridBagLayout());
        // Button to add new days
        addDayButton = new JButton("+");
        addDayButton.setFocusPainted(false);
        addDayButton.addActionListener(e -> addDay());
        daysPanel.add(addDayButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Button to remove days
        removeDayButton = new JButton("-");
        removeDayButton.setFocusPainted(false);
        removeDayButton.addActionListener(e -> removeDay());
        daysPanel.add(removeDayButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Days table, indexes of days schedule
        daysTable = new JTable(daysDataModel = new DaysDataModel(), new DaysColumnModel());
        // Add table to scroll panel
        JScrollPane daysTableScroll = new JScrollPane(daysTable);
        daysTableScroll.setPreferredSize(new Dimension(200, 150));
        daysPanel.add(daysTableScroll, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // When value of current selection in days table is changed
        ListSelectionModel rowDaysSM = daysTable.getSelectionModel();
        rowDaysSM.addListSelectionListener(e -> {
            // Intermediate events during a drag are ignored, so times switches only once the
            // selection settles.
            if (e.getValueIsAdjusting())
                return;
            // On selection in days table
            onDaySelectionChange((ListSelectionModel) e.getSource());
        });
        // Fire data changed
        daysDataModel.fireTableDataChanged();
        add(daysPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Schedule times
        JPanel timesPanel = new JPanel(new GridBagLayout());
        // Button to add new times
        addTimeButton = new JButton("+");
        // Times can only be added once a single day is selected.
        addTimeButton.setEnabled(false);
        addTimeButton.setFocusPainted(false);
        addTimeButton.addActionListener(e -> addTime());
        timesPanel.add(addTimeButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Button to remove times
        removeTimeButton = new JButton("-");
        removeTimeButton.setFocusPainted(false);
        removeTimeButton.addActionListener(e -> removeTime());
        timesPanel.add(removeTimeButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Times table, start time of events in schedule days
        timesTable = new JTable(timesDataModel = new TimesDataModel(), new TimesColumnModel());
        // Add table to scroll panel
        JScrollPane timesTableScroll = new JScrollPane(timesTable);
        timesTableScroll.setPreferredSize(new Dimension(200, 150));
        timesPanel.add(timesTableScroll, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // When value of current selection in times table is changed
        ListSelectionModel rowTimesSM = timesTable.getSelectionModel();
        rowTimesSM.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting())
                return;
            // On selection in times table
            onTimeSelectionChange((ListSelectionModel) e.getSource());
        });
        // Fire data changed
        timesDataModel.fireTableDataChanged();
        add(timesPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Notify listener on update
        ActionListener xActionListener = xEvent -> notifyNotifierListeners();

        // Check box to set byFirstDay
        byFirstDayCheck = new JCheckBox(Common.getStr("OnScheduleSetEditor.ByFirstDay"));
        add(byFirstDayCheck, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        byFirstDayCheck.addActionListener(xActionListener);
        // The notifier listener is registered first, so it runs before the days are rebuilt for
        // the new mode.
        byFirstDayCheck.addActionListener(e -> updateControlsByMode());

        // Notify update
        notifyNotifierListeners();
    }

    /**
     * Add day to days schedule
     */
    void addDay() {
        // Days are numbered 1..n, so a new day takes key n + 1. This assumes the existing keys are
        // already contiguous.
        days.add(days.size() + 1);
        daysDataModel.fireTableDataChanged();
        dayToTimes.put(days.size(), new Vector<>());
        notifyNotifierListeners();
        // The selection does not change when a row is added, so the remove button is disabled
        // until the next selection event turns it back on.
        removeDayButton.setEnabled(false);
    }

    /**
     * Removes selected days from days schedule
     */
    void removeDay() {

        // Nothing selected
        if (daysTable.getSelectedRow() == -1) {
            return;
        }
        Vector<java.lang.Integer> xSelectedDays = new Vector<>();
        // Remove selected days from map and remember them
        for (int iSelectedDay : daysTable.getSelectedRows()) {
            // Table rows are 0-based and day keys are 1-based, so row r is day r + 1.
            dayToTimes.remove(iSelectedDay + 1);
            xSelectedDays.add(iSelectedDay + 1);
        }
        // Remove chosen days
        days.removeAll(xSelectedDays);
        // Need to update keys in Map
        Object[] xDaysIndex = dayToTimes.keySet().toArray();
        Arrays.sort(xDaysIndex);
        // Days are renumbered in ascending key order. This only works while each target i + 1 is
        // below or equal to the old key it replaces, which holds because the keys are sorted and
        // every day before it has already been moved down. For example, keys {1,3,4} become
        // {1,2,3}.
        for (int i = 0; i < dayToTimes.size(); i++) {
            Vector<java.lang.Integer> dayTemp = new Vector<Integer>();
            for (int time : dayToTimes.get(xDaysIndex[i])) {
                dayTemp.add(time);
            }
            // The old key is removed before the new one is put. When the two keys are equal, this
            // puts the copied times back under the same key.
            dayToTimes.remove(xDaysIndex[i]);
            dayToTimes.put(i + 1, dayTemp);
        }
        // After the removal, days is rebuilt as 1..n so that it matches the renumbered map keys.
        int iDaysCount = days.size();
        days.clear();
        for (int i = 0; i < iDaysCount; i++) {
            this.days.add(i + 1);
        }
        // Update data
        daysDataModel.fireTableDataChanged();
        notifyNotifierListeners();
        // Nothing selected now
        removeDayButton.setEnabled(false);
    }

    /**
     * Add start- time of events to days schedule
     */
    void addTime() {
        if (times == null) {
            times = new Vector<>();
        }
        times.add(0);
        timesDataModel.fireTableDataChanged();
        notifyNotifierListeners();
        removeTimeButton.setEnabled(false);
    }

    /**
     * Removes selected start- time of events from days schedule
     */
    void removeTime() {
        // If selected some events
        if (timesTable.getSelectedRow() != -1) {
            int[] xSelectedRows = timesTable.getSelectedRows();
            // Remove chosen events by index, from the last one so indexes stay valid
            for (int i = xSelectedRows.length - 1; i >= 0; i--) {
                times.remove(xSelectedRows[i]);
            }
        }
        // Update data
        timesDataModel.fireTableDataChanged();
        notifyNotifierListeners();
        // Nothing selected now
        removeTimeButton.setEnabled(false);
    }

    /**
     * When new selection in days table is set so event is fired
     *
     * @param xSelection Model of selection
     */
    protected void onDaySelectionChange(ListSelectionModel xSelection) {
        // A pending time edit is committed while times still points at the previously selected
        // day's Vector. Otherwise it would be written to the newly selected day.
        stopEditing();
        // Enable/disable remove day button
        removeDayButton.setEnabled(!xSelection.isSelectionEmpty() && !byFirstDayCheck.isSelected());
        // Get selection cells
        int i1 = xSelection.getMinSelectionIndex();
        int i2 = xSelection.getMaxSelectionIndex();
        // If single selection
        if (i1 == i2) {
            fireDaySelectionChanged(i1);
        } else {
            // Selection changed more than one
            fireDaySelectionChanged(-1);
        }
    }

    /**
     * Set all times for selected new single day of days table
     *
     * @param i Index of selected day
     */
    protected void fireDaySelectionChanged(int i) {
        if (i == -1) { // Selection changed more than 1 or empty
            // Make schedule controls disabled
            addTimeButton.setEnabled(false);
            removeTimeButton.setEnabled(false);
            // A fresh empty Vector stands in for multi or empty selection, so edits made then do
            // not reach any day in dayToTimes.
            times = new Vector<>();
        } else { // Single selection
            addTimeButton.setEnabled(true);
            removeTimeButton.setEnabled(false);
            // times now points at the same Vector that is stored in dayToTimes, so edits in the
            // times table change the schedule itself. Keys run from 1, so row i is day i + 1.
            times = dayToTimes.get(i + 1);
        }
        timesDataModel.fireTableDataChanged();
    }

    /**
     * When new selection in start time table
     *
     * @param xSelection Model of selection
     */
    protected void onTimeSelectionChange(ListSelectionModel xSelection) {
        // Enable remove button
        if (xSelection.getMinSelectionIndex() != -1) {
            removeTimeButton.setEnabled(true);
        }
    }

    /**
     * Must be called before return of dialog result to stop editing mode in table fields
     */
    public void stopEditing() {
        // Safety stop editing
        if (timesTable.getCellEditor() != null) {
            timesTable.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Update controls for current schedule mode (simple/by first day)
     */
    private void updateControlsByMode() {
        // Update schedule
        if (byFirstDayCheck.isSelected()) {
            // Clear temp storage
            dayToTimesTemp.clear();
            // Every day except day 1 is moved to the temp map so it can be restored when the mode
            // is switched off. If there is no day 1, get(1) is null and the copy below fails.
            if (!dayToTimes.isEmpty()) {
                // Save all days for all day mode
                for (int iDayIndex : dayToTimes.keySet()) {
                    if (iDayIndex == 1) {
                        continue;
                    }
                    Vector<java.lang.Integer> dayTemp = new Vector<>(dayToTimes.get(iDayIndex));
                    // Place all day start times in temp storage
                    dayToTimesTemp.put(iDayIndex, dayTemp);
                }
                // Leave only first day for mode "by first day"
                Vector<java.lang.Integer> xFirstDayTimes = new Vector<>(dayToTimes.get(1));
                dayToTimes.clear();
                dayToTimes.put(1, xFirstDayTimes);
            } else {
                // An empty schedule still gets day 1, so that the single row shown has times to
                // edit.
                dayToTimes.put(1, new Vector<>());
            }
            // Leave only first day in days schedule
            days.clear();
            days.add(1);
        } else {
            // Save temp storage back
            dayToTimes.putAll(dayToTimesTemp);
            dayToTimesTemp.clear();
            days.clear();
            // days mirrors the map size, so the map keys are assumed to be exactly 1..n.
            for (int i = 0; i < dayToTimes.size(); i++) {
                days.add(i + 1);
            }
        }
        // Update tables
        daysDataModel.fireTableDataChanged();
        addDayButton.setEnabled(!byFirstDayCheck.isSelected());
        // The remove button depends on both the mode and the current selection, because this can
        // run without a selection event.
        removeDayButton.setEnabled(!byFirstDayCheck.isSelected() && !daysTable.getSelectionModel().isSelectionEmpty());
    }
}
