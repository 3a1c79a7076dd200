/*
 * Shows a list of DayRule entries in a read-only JTable, with "+" and "-" buttons and an optional
 * standard-week checkbox, and lets the list be edited in place. DataModel builds every cell's text
 * from the shared days vector on each request, while ColumnModel picks which columns are shown
 * from showDate and showWrk and installs renderers that bold the row for today. Add, delete and
 * checkbox actions change days directly, refresh the table and then notify change listeners; table
 * selection is forwarded to selection listeners as one row index or -1. The constructor must
 * assign the flags before building the two models, because ColumnModel reads them while it is
 * built.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class DayListEditor extends JPanel
{
    /**
     * Null until setData(…, mode) or setAbsenceMode runs; FLOATING.equals(null) is false, so until
     * then the break column uses the fixed-range format.
     */
    protected AccessRule.AbsenceMode absenceMode;
    /**
     * The live list behind the table, shared with callers unless setData copies it; it may be
     * null, in which case the table has no rows and add and delete do nothing.
     */
    protected Vector<DayRule> days;
    protected JButton addButton;
    protected JButton delButton;
    protected JCheckBox stdWeekBox;
    protected DataModel dataModel;
    protected ColumnModel columnModel;
    protected JTable table;
    protected boolean allowStdWeekMode;
    protected boolean showWrk;
    protected boolean showDate;
    /**
     * Start of the period; the non-date renderer counts days from it to find today's row, and
     * standard-week labels are derived from it.
     */
    protected Date firstDay;
    protected Date lastDay;

    /**
     * Only changes the row labels when allowStdWeekMode is set and the list size is a non-zero
     * multiple of 7.
     */
    protected boolean stdWeekMode = false;
    protected boolean readOnly = false;

    public boolean isStdWeek()
    {
        return stdWeekMode;
    }

    /**
     * Keeps the flag and the checkbox in step; the table is refreshed only when the size allows
     * standard-week labels, since otherwise the labels cannot change.
     */
    public void setStdWeek(boolean stdWeek) {
        stdWeekMode = stdWeek;
        stdWeekBox.setSelected(stdWeek);
        if (days != null && !days.isEmpty() && days.size() % 7 == 0)
            dataModel.fireTableDataChanged();
    }

    /**
     * Appends a new DayRule, up to a cap of 32 entries, selects it and notifies change listeners.
     */
    protected void onAddClick()
    {
        if (days == null)
            return;

        if (days.size() < 32)
        {
            DayRule xDay = new DayRule();
            days.add(xDay);

            // With dates shown, the new rule gets the current time and the list is re-sorted by
            // DayRule's natural order, so its row must be searched for afterwards.
            if (showDate)
            {
                xDay.setDate(new Date());
                // The vector is sorted through an array copy and then refilled in sorted order, so
                // it keeps its identity for anyone holding it.
                DayRule[] xDayRuleArr = new DayRule[days.size()];
                xDayRuleArr = days.toArray(xDayRuleArr);
                Arrays.sort(xDayRuleArr);
                days.clear();
                days.addAll(Arrays.asList(xDayRuleArr));
                dataModel.fireTableDataChanged();

                for (int i = 0; i < days.size(); i++)
                {
                    // Identity, not equals, is used so the new rule is found even if another entry
                    // sorts equal to it.
                    if (xDay == days.get(i))
                    {
                        table.setRowSelectionInterval(i, i);
                        break;
                    }
                }

                fireChanged();
            }
            else
            {
                dataModel.fireTableDataChanged();
                // The size changed, so the checkbox's enabled state and stdWeekMode are
                // re-evaluated before the new last row is selected.
                updateControls();
                table.setRowSelectionInterval(days.size() - 1, days.size() - 1);
                fireChanged();
            }
        }
    }

    /**
     * Removes every selected row, then reselects a row near the old position so keyboard work can
     * continue.
     */
    protected void onDelClick()
    {
        if (days == null)
            return;

        ListSelectionModel xSelection = table.getSelectionModel();
        // Captured before removal; afterwards it is clamped to the new last row, e.g. with 5 rows
        // and rows 3–4 selected, 3 becomes 2 once 3 rows remain.
        int selection = xSelection.getMinSelectionIndex();
        // Walking from the end means each removal only shifts rows that have already been checked.
        for (int i = days.size() - 1; i >= 0; i--)
        {
            if (xSelection.isSelectedIndex(i))
                days.removeElementAt(i);
        }

        updateControls();
        dataModel.fireTableDataChanged();
        fireChanged();
        if (selection >= 0 && days.size() > 0) {
            selection = (selection < days.size() ? selection : days.size() - 1);
            table.setRowSelectionInterval(selection, selection);
        }
    }

    /**
     * Reads days on every call rather than caching, so any change to the vector shows after a
     * fire…Changed call.
     */
    protected class DataModel extends AbstractTableModel
    {

        @Override
        public int getRowCount()
        {
            if (days == null)
                return 0;
            else
                return days.size();
        }

        @Override
        public int getColumnCount()
        {
            // The model always exposes all four columns; ColumnModel decides which of them are
            // visible by model index.
            return 4;
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            if (days == null)
                return "";

            DayRule x = days.get(row);
            if (x == null)
                return "";

            if (column == COLUMN_NUM)
            {
                // In standard-week mode the label comes from Common.findDow for the row relative
                // to firstDay; otherwise it is the 1-based position, e.g. row 0 shows "1".
                if (allowStdWeekMode && stdWeekMode && !days.isEmpty() && days.size() % 7 == 0) {
                    return Common.findDow(firstDay, row);
                }
                else {
                    return Integer.toString(row + 1);
                }
            }
            else if (column == COLUMN_DATE)
            {
                Date xDate = x.getDate();
                if (xDate == null)
                    return "";
                else
                    return Common.formatDate(xDate);
            }
            else if (column == COLUMN_WRK)
            {
                // A rule with no working time is labelled with the holiday text instead of an
                // empty cell.
                if (!DayRule.isDayRuleContainsWorkingTime(x))
                    return Common.getStr("rules.holiday");

                StringBuilder xWorkTimes = new StringBuilder();
                for (DayTimeRange xDTR : x.getWorkArray())
                {
                    if (!xWorkTimes.toString().isEmpty())
                        xWorkTimes.append(", ");
                    // Each range is written as start-end, using getStr for the start and
                    // getStrRight for the end, joined by ", ".
                    xWorkTimes.append(xDTR.get1().getStr()).append("-").append(xDTR.get2().getStrRight());
                }
                return xWorkTimes.toString();
            }
            else if (column == COLUMN_BREAK)
            {
                // Floating mode shows count; maximum; total. A duration divisible by 60 is shown
                // divided by 60 with the ".h" text, e.g. 120 gives "2"; otherwise the raw value
                // gets the ".m" text, e.g. 90 gives "90".
                if (AccessRule.AbsenceMode.FLOATING.equals(absenceMode))
                {
                    String sMax  = x.getBreakDayTimeFloating().getDurationMax() % 60 == 0 ? x.getBreakDayTimeFloating().getDurationMax() / 60 + Common.getStr("Common.time.preferred.h") :
                            x.getBreakDayTimeFloating().getDurationMax() + Common.getStr("Common.time.preferred.m");
                    String sTotal= x.getBreakDayTimeFloating().getDurationsTotal() % 60 == 0 ? x.getBreakDayTimeFloating().getDurationsTotal() / 60 + Common.getStr("Common.time.preferred.h") :
                            x.getBreakDayTimeFloating().getDurationsTotal() + Common.getStr("Common.time.preferred.m");

                    StringBuilder xSB = new StringBuilder();
                    xSB.append(x.getBreakDayTimeFloating().getNumber()).append("; ").append(sMax).append("; ").append(sTotal);
                    return xSB.toString();
                }
                else
                {
                    if (!DayRule.isDayRuleContainsBreakTime(x))
                        return Common.getStr("rules.nobreak");

                    StringBuilder xBreakTimes = new StringBuilder();
                    for (DayTimeRange xDTR : x.getBreakArray())
                    {
                        if (!xBreakTimes.toString().isEmpty())
                            xBreakTimes.append(", ");
                        xBreakTimes.append(xDTR.get1().getStr()).append("-").append(xDTR.get2().getStrRight());
                    }
                    return xBreakTimes.toString();
                }
            }

            // Reached only for a column index outside the four constants.
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Cells are never edited in the table, so setValueAt is never needed and does nothing.
            return false;
        }

        @Override
        public void setValueAt(Object aValue, int row, int column)
        {
        }
    }

    /**
     * Model indices shared by DataModel.getValueAt and the TableColumn objects built in
     * ColumnModel.
     */
    protected static final int COLUMN_NUM = 0;
    protected static final int COLUMN_DATE = 1;
    protected static final int COLUMN_WRK = 2;
    protected static final int COLUMN_BREAK = 3;

    /**
     * Holds all four TableColumns at all times and adds only the subset allowed by showDate and
     * showWrk.
     */
    protected class ColumnModel extends DefaultTableColumnModel
    {
        TableColumn xColumnNum;
        TableColumn xColumnDate;
        TableColumn xColumnWrk;
        TableColumn xColumnBreak;

        public ColumnModel()
        {
            xColumnNum = new TableColumn(COLUMN_NUM, 30);
            xColumnNum.setHeaderValue(Common.getStr("rules.daytab.num"));

            xColumnDate = new TableColumn(COLUMN_DATE, 90);
            xColumnDate.setHeaderValue(Common.getStr("rules.daytab.date"));

            xColumnWrk = new TableColumn(COLUMN_WRK, 116);
            xColumnWrk.setHeaderValue(Common.getStr("rules.daytab.wrk"));

            xColumnBreak = new TableColumn(COLUMN_BREAK, 94);
            xColumnBreak.setHeaderValue(Common.getStr("rules.daytab.break"));
            TableCellRenderer xTableCellRenderer;
            // Without dates, rows are positions in a repeating cycle that starts at firstDay, so
            // today's row is worked out from the day distance to firstDay.
            if (!showDate) {
                xTableCellRenderer = new TableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        boolean isCellForCurrentDay = false;
                        Date xCurrentDate = Common.truncDate(new Date());
                        // Only when today lies in the inclusive range firstDay..lastDay is a row
                        // highlighted; firstDay and lastDay must be set before rows render, since
                        // after and before are called on them.
                        if (xCurrentDate.equals(firstDay) || xCurrentDate.equals(lastDay) || (xCurrentDate.after(firstDay) && xCurrentDate.before(lastDay))) {
                            TimeZone xTZ = TimeZone.getDefault();
                            int iOffset = xTZ.getOffset(firstDay.getTime());
                            int iFirstDayAbsolute;
                            int iCurrentDayAbsolute;
                            // Day numbers are whole days since the epoch from millisecond
                            // division; for a firstDay before the epoch with a non-zero zone
                            // offset, today's count is raised by one.
                            if (firstDay.getTime() < 0 && iOffset != 0) {
                                iFirstDayAbsolute = (int)(firstDay.getTime() / 1000 / 60 / 60 / 24);
                                iCurrentDayAbsolute = (int)(xCurrentDate.getTime() / 1000 / 60 / 60 / 24 + 1);
                            }
                            else {
                                iFirstDayAbsolute = (int)(firstDay.getTime() / 1000 / 60 / 60 / 24);
                                iCurrentDayAbsolute = (int)(xCurrentDate.getTime() / 1000 / 60 / 60 / 24);
                            }

                            int iDiffByDays = iCurrentDayAbsolute - iFirstDayAbsolute;
                            // The distance modulo the list size gives the cycle position, e.g.
                            // firstDay 10 days back and 7 rows gives 10 % 7 = 3, so row 3 is bold;
                            // with days null, -1 matches no row.
                            int iCurrentDayNumber = days != null ? iDiffByDays % days.size() : -1;
                            if (iCurrentDayNumber == row) {
                                isCellForCurrentDay = true;
                            }
                        }

                        // A new text field is built for every cell paint; the cast relies on
                        // getValueAt returning strings.
                        JTextField xTextField = new TextFieldWithContextMenu((String)value);
                        xTextField.setBorder(null);
                        // Only the focused cell gets the active selection colours; other selected
                        // cells get the inactive ones.
                        if (hasFocus) {
                            xTextField.setBackground(UIManager.getLookAndFeelDefaults().getColor("List.selectionBackground"));
                            xTextField.setForeground(UIManager.getLookAndFeelDefaults().getColor("List.selectionForeground"));
                        }
                        else if (isSelected) {
                            xTextField.setBackground(UIManager.getLookAndFeelDefaults().getColor("List.selectionInactiveBackground"));
                            xTextField.setForeground(UIManager.getLookAndFeelDefaults().getColor("List.selectionInactiveForeground"));
                        }

                        // isBlockBold lets callers turn off the today highlight for this renderer
                        // only.
                        if (isCellForCurrentDay && !isBlockBold) {
                            xTextField.setFont(xTextField.getFont().deriveFont(Font.BOLD));
                            xTextField.setToolTipText(Common.getStr("rules.daytab.currentDay"));
                        }

                        return xTextField;
                    }
                };

                xColumnNum.setCellRenderer(xTableCellRenderer);
                xColumnWrk.setCellRenderer(xTableCellRenderer);
                xColumnBreak.setCellRenderer(xTableCellRenderer);
            }
            else {
                // With dates shown, the whole lead row counts as focused while the table has
                // focus, and the bold row is the one whose date equals today's truncated date.
                xTableCellRenderer = new TableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        JTextField xTextField = new TextFieldWithContextMenu((String)value);
                        xTextField.setBorder(null);
                        boolean rowHasFocus = table.getSelectionModel().getLeadSelectionIndex() == row && table.hasFocus();
                        if (rowHasFocus) {
                            xTextField.setBackground(UIManager.getLookAndFeelDefaults().getColor("List.selectionBackground"));
                            xTextField.setForeground(UIManager.getLookAndFeelDefaults().getColor("List.selectionForeground"));
                        }
                        else if (isSelected) {
                            xTextField.setBackground(UIManager.getLookAndFeelDefaults().getColor("List.selectionInactiveBackground"));
                            xTextField.setForeground(UIManager.getLookAndFeelDefaults().getColor("List.selectionInactiveForeground"));
                        }

                        // Every DayRule must have a non-null date here, since equals is called on
                        // it.
                        if (days != null && days.get(row).getDate().equals(Common.truncDate(new Date()))) {
                            xTextField.setFont(xTextField.getFont().deriveFont(Font.BOLD));
                            xTextField.setToolTipText(Common.getStr("rules.daytab.currentDay"));
                        }

                        return xTextField;
                    }
                };

                xColumnNum.setCellRenderer(xTableCellRenderer);
                xColumnDate.setCellRenderer(xTableCellRenderer);
                xColumnWrk.setCellRenderer(xTableCellRenderer);
                xColumnBreak.setCellRenderer(xTableCellRenderer);
            }

            // Adds the chosen columns once the renderers are in place.
            rebuildColumnModel();
        }

        /**
         * Removes all four columns first so repeated calls never duplicate them;
         * DefaultTableColumnModel ignores removing a column that isn't present.
         */
        protected void rebuildColumnModel()
        {
            removeColumn(xColumnNum);
            removeColumn(xColumnDate);
            removeColumn(xColumnWrk);
            removeColumn(xColumnBreak);

            addColumn(xColumnNum);
            if (showDate)
                addColumn(xColumnDate);
            // The break column is shown only together with the working-time column.
            if (showWrk)
            {
                addColumn(xColumnWrk);
                addColumn(xColumnBreak);
            }
        }
    }

    // Listeners

    protected Vector<DaySelectionListener> selectionListeners = new Vector<>();
    protected Vector<DayListChangeListener> changeListeners = new Vector<>();

    public void addSelectionListener(DaySelectionListener xListener)
    {
        selectionListeners.add(xListener);
    }

    /**
     * -1 tells listeners that no single row is selected.
     */
    protected void fireSelectionChanged(int iSelection)
    {
        for (int i=0; i<selectionListeners.size(); i++)
            selectionListeners.get(i).selectionChanged(iSelection);
    }

    public void addChangeListener(DayListChangeListener xListener)
    {
        changeListeners.add(xListener);
    }

    protected void fireChanged()
    {
        for (int i=0; i<changeListeners.size(); i++)
            changeListeners.get(i).onChanged();
    }

    /**
     * A single selected row is reported by index; several rows give -1, and an empty selection
     * also gives -1 because both ends are -1 then.
     */
    protected void onSelectionChange(ListSelectionModel xSelection)
    {
        int minIndex = xSelection.getMinSelectionIndex();
        int maxIndex = xSelection.getMaxSelectionIndex();

        if (minIndex == maxIndex)
            fireSelectionChanged(minIndex);
        else
            fireSelectionChanged(-1);

        // In read-only mode the delete button stays disabled whatever the selection.
        if (!readOnly)
            delButton.setEnabled(!xSelection.isSelectionEmpty());
    }

    /**
     * The flags are assigned first because DataModel and ColumnModel read them; lastDay is not set
     * here and needs setLastDay.
     */
    public DayListEditor(Vector<DayRule> xData, boolean bAllowStdWeekMode, boolean bShowWrk, boolean bShowDate, Date xFirstDay)
    {
        days = xData;
        firstDay = xFirstDay;
        allowStdWeekMode = bAllowStdWeekMode;
        showWrk = bShowWrk;
        showDate = bShowDate;

        setLayout(new BorderLayout());
        setOpaque(false);

        JPanel xTopPanel = new JPanel();
        xTopPanel.setPreferredSize(new Dimension(500, 20));
        // Null layouts mean the buttons and checkbox are placed by the absolute bounds given
        // below.
        xTopPanel.setLayout(null);
        xTopPanel.setOpaque(false);
        add(xTopPanel, BorderLayout.NORTH);

        // Buttons: add, delete --

        addButton = new JButton("+");
        addButton.setBounds(5, 2, 50, 14);
        xTopPanel.add(addButton);
        addButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                onAddClick();
            }
        });

        delButton = new JButton("-");
        delButton.setBounds(60, 2, 50, 14);
        xTopPanel.add(delButton);
        delButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent xEvent)
            {
                onDelClick();
            }
        });
        // Enabled later by onSelectionChange once a row is selected.
        delButton.setEnabled(false);

        // Days table --

        table = new JTable(dataModel = new DataModel(), columnModel = new ColumnModel());
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Ignoring adjusting events means listeners hear once per finished selection
                // gesture.
                if (e.getValueIsAdjusting())
                    return;
                onSelectionChange((ListSelectionModel) e.getSource());
            }
        });

        JScrollPane xTableScroll = new JScrollPane(table);
        add(xTableScroll, BorderLayout.CENTER);

        JPanel xBottomPanel = new JPanel();
        // The bottom strip only needs room when the checkbox is visible.
        xBottomPanel.setPreferredSize(new Dimension(500, allowStdWeekMode ? 30 : 10));
        xBottomPanel.setLayout(null);
        xBottomPanel.setOpaque(false);
        add(xBottomPanel, BorderLayout.SOUTH);

        stdWeekBox = new JCheckBox(Common.getStr("rules.stdWeek"));
        stdWeekBox.setBounds(5, 5, 200, 20);
        stdWeekBox.setOpaque(false);

        stdWeekBox.setVisible(allowStdWeekMode);
        stdWeekBox.setEnabled(this.days != null && !this.days.isEmpty() && this.days.size() % 7 == 0);
        stdWeekBox.setSelected(isStdWeek());
        // fireTableDataChanged clears the selection, so selected rows are saved first and those
        // still inside the table are selected again afterwards.
        stdWeekBox.addActionListener(e -> {
            stdWeekMode = stdWeekBox.isSelected();
            if (this.days != null && !this.days.isEmpty() && this.days.size() % 7 == 0)
            {
                int[] rows = table.getSelectedRows();
                dataModel.fireTableDataChanged();
                fireChanged();
                if (rows == null)
                    return;

                for (int row:rows)
                    if (row<table.getRowCount()) {
                        table.addRowSelectionInterval(row, row);
                    }
            }
        });
        xBottomPanel.add(stdWeekBox);
    }

    /**
     * Uses FIXED, so breaks are shown as time ranges.
     */
    public void setData(Vector<DayRule> xData, boolean isClone)
    {
        setData(xData, isClone, AccessRule.AbsenceMode.FIXED);
    }

    /**
     * With isClone each rule is copied through makeCopy so edits do not touch the caller's list,
     * and xData must then be non-null; otherwise the caller's vector is used and changed directly.
     */
    public void setData(Vector<DayRule> xData, boolean isClone, AccessRule.AbsenceMode eAbsenceMode)
    {
        if (isClone)
        {
            days = new Vector<>();

            for (int i = 0; i < xData.size(); i++)
                days.add(xData.get(i).makeCopy());
        }
        else
            days = xData;

        // Dates are kept in natural sort order, the same as after onAddClick.
        if (showDate && days != null)
        {
            DayRule[] xDayRuleArr = new DayRule[days.size()];
            xDayRuleArr = days.toArray(xDayRuleArr);
            Arrays.sort(xDayRuleArr);
            days.clear();
            for (DayRule dr : xDayRuleArr)
                days.add(dr);
        }

        absenceMode = eAbsenceMode;
        dataModel.fireTableDataChanged();
        // Only the checkbox's enabled state is refreshed; its tick and stdWeekMode are left as
        // they were.
        stdWeekBox.setEnabled(days != null && !days.isEmpty() && days.size() % 7 == 0);
    }

    public JTable getDaysTable()
    {
        return table;
    }

    /**
     * The table is refreshed only when standard-week labels, the part of the model that reads
     * firstDay, can be active.
     */
    public void setFirstDay(Date xFirstDay) {
        firstDay = xFirstDay;
        if (days != null && !days.isEmpty() && days.size() % 7 == 0 && allowStdWeekMode)
            dataModel.fireTableDataChanged();
    }

    /**
     * Inclusive day count: a difference of 6 × Common.DAY gives 6 + 1 = 7; returns 0 if either end
     * is unset.
     */
    protected int getDateRangeLength() {
        if (firstDay == null || lastDay == null)
            return 0;

        long t1 = firstDay.getTime();
        long t2 = lastDay.getTime();
        long tl = (t2 - t1) / Common.DAY;
        return (int)(tl + 1);
    }

    public void setLastDay(Date xLastDay) {
        lastDay = xLastDay;
    }

    /**
     * Swaps in an empty listener vector while the selection is cleared, so the resulting selection
     * event reaches no selection listeners; onSelectionChange still updates the delete button.
     */
    public void clearSelectionQuietly()
    {
        Vector<DaySelectionListener> xTmp = selectionListeners;
        selectionListeners = new Vector<>();
        table.getSelectionModel().clearSelection();
        selectionListeners = xTmp;
    }

    /**
     * Repaints one row after the caller has changed that DayRule in place.
     */
    public void fireItemChanged(int index)
    {
        dataModel.fireTableRowsUpdated(index, index);
    }

    public void updateEditor()
    {
        dataModel.fireTableDataChanged();
    }

    /**
     * The column set depends on showWrk, so columns are rebuilt before the data refresh.
     */
    public void setShowWork(boolean showWT)
    {
        showWrk = showWT;
        columnModel.rebuildColumnModel();
        dataModel.fireTableDataChanged();
    }

    public void setAbsenceMode(AccessRule.AbsenceMode eAbsenceMode)
    {
        absenceMode = eAbsenceMode;
        dataModel.fireTableDataChanged();
    }

    /**
     * Disables the checkbox when the size is not a non-zero multiple of 7, unticks it in that case
     * and then copies its state into stdWeekMode.
     */
    public void updateControls()
    {
        stdWeekBox.setEnabled(days != null && !days.isEmpty() && days.size() % 7 == 0);
        if (stdWeekBox.isSelected() && !stdWeekBox.isEnabled())
            stdWeekBox.setSelected(false);
        stdWeekMode = stdWeekBox.isSelected();
    }

    /**
     * Returns the live vector, not a copy, so changes by the caller show after a table refresh.
     */
    public Vector<DayRule> getDays()
    {
        return days;
    }

    /**
     * The table stays enabled so rows can still be selected and selection listeners still hear
     * about it, while every editing control is disabled.
     */
    public void makeReadOnly()
    {
        readOnly = true;
        table.setEnabled(true);
        addButton.setEnabled(false);
        delButton.setEnabled(false);
        stdWeekBox.setEnabled(false);
    }

    /**
     * Read only by the renderer used when dates are hidden; the date renderer always bolds today's
     * row.
     */
    public boolean isBlockBold = false;

}
