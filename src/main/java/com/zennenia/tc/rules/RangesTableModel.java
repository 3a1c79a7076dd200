/*
 * Table model over a List of DayTimeRange, one row per range, showing the start time in column 0
 * and the end time in column 1. Cell writes go to the RangeValueSetter together with the column
 * number; when rangeFix is set, range.fix() runs after each write, then the row is redrawn.
 * Editing is off until isEditable is set, as RangesTable.setEditable does, and with null data the
 * model has zero rows.
 */
package com.zennenia.tc.rules;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class RangesTableModel extends AbstractTableModel {
    private final RangeValueSetter valueSetter;
    private final boolean rangeFix;
    protected List<DayTimeRange> data;
    protected boolean isEditable = false;

    public RangesTableModel(RangeValueSetter valueSetter, boolean rangeFix) {
        this.valueSetter = valueSetter;
        this.rangeFix = rangeFix;
    }

    @Override
    public int getRowCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // One flag governs every cell.
        return isEditable;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (data == null) {
            return;
        }
        DayTimeRange range = data.get(rowIndex);
        valueSetter.setValue(range, aValue, columnIndex);

        if (rangeFix) {
            range.fix();
        }

        // Only the changed row is redrawn, after any fix has run.
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (data == null)
            return "";
        return column == 0 ? data.get(row).get1().getStr()
                : data.get(row).get2().getStr();
    }

    public List<DayTimeRange> getData() {
        return data;
    }

    /**
     * Fires no table event; a table using this model learns of the new list only from a later
     * model event.
     */
    public void setData(List<DayTimeRange> data) {
        this.data = data;
    }
}
