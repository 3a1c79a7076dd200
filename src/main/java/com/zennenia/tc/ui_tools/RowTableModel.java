package com.zennenia.tc.ui_tools;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over a list of row objects with fixed column names; a subclass tells the value of
 * each cell (see RowTableModelBuilder). Cells are editable only when the model is set editable.
 */
public abstract class RowTableModel<T> extends AbstractTableModel {
    private final List<String> columnNames;
    private final List<T> rows = new ArrayList<>();
    private boolean modelEditable = true;

    protected RowTableModel(List<String> columnNames) {
        // A snapshot, so later changes to the caller's list are not seen, and a null name throws
        // at construction.
        this.columnNames = List.copyOf(columnNames);
    }

    public T getRow(int rowIndex) {
        return rows.get(rowIndex);
    }

    public void addRow(T row) {
        rows.add(row);
        // The new row is always last, so its index is the old size.
        int index = rows.size() - 1;
        fireTableRowsInserted(index, index);
    }

    /**
     * Removes the rows from start to end, both included.
     */
    public void removeRowRange(int start, int end) {
        // Bad bounds throw from subList before any event fires, leaving the rows unchanged.
        rows.subList(start, end + 1).clear();
        fireTableRowsDeleted(start, end);
    }

    public void setModelEditable(boolean modelEditable) {
        this.modelEditable = modelEditable;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Same answer for every cell. The model starts editable.
        return modelEditable;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }
}
