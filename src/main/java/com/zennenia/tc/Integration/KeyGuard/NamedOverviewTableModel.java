package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table over a shared list of named rows: column 0 is the name, further columns come
 * from subclasses. Headers are the strings "KeyGuard.&lt;prefix&gt;.TableModelColumn.&lt;n&gt;".
 */
public abstract class NamedOverviewTableModel<T extends NamedOverviewData> extends AbstractTableModel {

    /**
     * The list is not copied. Callers edit this same list and fire the change events themselves.
     */
    protected final List<T> list;
    private final String prefix;
    private final int columns;

    protected NamedOverviewTableModel(List<T> list, String prefix, int columns) {
        this.list = list;
        this.prefix = prefix;
        // columns counts the name column too, so a model with one extra value passes 2.
        this.columns = columns;
    }

    @Override
    public int getRowCount() {
        return list.size();
    }

    @Override
    public int getColumnCount() {
        return columns;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        T row = list.get(rowIndex);
        return columnIndex == 0 ? row.getName() : getOtherValue(row, columnIndex);
    }

    /**
     * Called for column indexes 1 to columns - 1. The default leaves those cells empty.
     */
    protected Object getOtherValue(T row, int columnIndex) {
        return null;
    }

    @Override
    public String getColumnName(int column) {
        // Numbering starts at 0 for the name column. For example, the room column of
        // KeysTableModel reads "KeyGuard.Keys.TableModelColumn.1".
        return Common.getStr("KeyGuard." + prefix + ".TableModelColumn." + column);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
