package com.zennenia.tc.hwtab.confedit.portmap;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over a list of PortMapEntry rows: the logic line, the access point (shown 1..4,
 * stored 0..3) and the target port with its inversion. setData keeps the caller's list.
 */
public class PortMapTableDataModel extends AbstractTableModel {

    /**
     * Starts empty so that the table can query row counts before setData is called.
     */
    private ArrayList<PortMapEntry> data = new ArrayList<>();

    public void setData(ArrayList<PortMapEntry> data) {
        this.data = data;
        fireTableDataChanged();
    }

    public ArrayList<PortMapEntry> getData() {
        return data;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        // Assumes COLUMN_PORT is the highest column index. A column added after it would not be
        // shown.
        return PortMapTableColumnModel.COLUMN_PORT + 1;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (row >= data.size()) return null;
        PortMapEntry entry = data.get(row);
        return switch (column) {
            case PortMapTableColumnModel.COLUMN_LINE -> entry.getSourceLine();
            case PortMapTableColumnModel.COLUMN_AP -> entry.getSourceAp() + 1;
            case PortMapTableColumnModel.COLUMN_PORT -> entry.getTargetPort();
            // Any other column shows the 1-based row number.
            default -> row + 1;
        };
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        // A null value is ignored, so clearing an editor leaves the entry unchanged.
        if (row >= data.size() || aValue == null) return;
        PortMapEntry entry = data.get(row);
        switch (column) {
            case PortMapTableColumnModel.COLUMN_LINE -> entry.setSourceLine((LogicLine) aValue);
            // Shown 3 is stored as 2.
            case PortMapTableColumnModel.COLUMN_AP -> entry.setSourceAp((Integer) aValue - 1);
            case PortMapTableColumnModel.COLUMN_PORT -> entry.setTargetPort((Port) aValue);
            default -> { }
        }
        fireTableRowsUpdated(row, row);
    }

    public void addNew() {
        data.add(new PortMapEntry());
        // The new row is always appended, so its index is the last one.
        fireTableRowsInserted(data.size() - 1, data.size() - 1);
    }

    public void delRow(int row) {
        data.remove(row);
        fireTableRowsDeleted(row, row);
    }
}
