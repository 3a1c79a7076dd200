/*
 * Shows equipment as a three-column table with a running number, a storage cell number and a name.
 * The model does not override isCellEditable, and AbstractTableModel's default returns false, so
 * every cell is read-only. The header of the name column follows the equipment type passed to
 * setEquipmentType and starts as the header for keys. The model keeps rows in memory and tells the
 * table about each append, delete or clear.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class EquipmentsInListTable extends JTable {

    public EquipmentsInListTable() {
        super(new EquipmentsInListTableModel(), new EquipmentsInListColumnModel());
        setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        getTableHeader().setReorderingAllowed(false);
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public void setEquipmentType(EquipmentType equipmentType) {
        // Goes through the covariant getColumnModel so the typed column model can swap the header.
        getColumnModel().setNameColumnHeaderByEquipmentType(equipmentType);
    }

    @Override
    public EquipmentsInListTableModel getModel() {
        return (EquipmentsInListTableModel) super.getModel();
    }

    @Override
    public EquipmentsInListColumnModel getColumnModel() {
        // The cast holds because the constructor installs this column model type.
        return (EquipmentsInListColumnModel) super.getColumnModel();
    }

    public static class EquipmentsInListColumnModel extends DefaultTableColumnModel {
        /**
         * Read by the table model's getColumnCount, so it must match the three columns added
         * below.
         */
        public static final int COLUMN_COUNT = 3;
        private final TableColumn nameColumn;

        public EquipmentsInListColumnModel() {
            TableColumn numberColumn = new TableColumn(0, 30);
            numberColumn.setHeaderValue(Common.getStr("Common.Number"));
            addColumn(numberColumn);

            TableColumn storageCellColumn = new TableColumn(1, 100);
            storageCellColumn.setHeaderValue(Common.getStr("Equipment.ColumnModel.Cell"));
            addColumn(storageCellColumn);

            nameColumn = new TableColumn(2, 150);
            // Default header until setEquipmentType is called.
            setNameColumnHeaderByEquipmentType(EquipmentType.KEY);
            addColumn(nameColumn);
        }

        private void setNameColumnHeaderByEquipmentType(EquipmentType equipmentType) {
            // The resource key is built from the enum name in lower case, run through
            // Common.capitalize, between "Equipment.ColumnModel." and "Name"; KEY starts from
            // "key".
            nameColumn.setHeaderValue(Common.getStr("Equipment.ColumnModel." + Common.capitalize(equipmentType.name().toLowerCase()) + "Name"));
        }
    }

    public static class EquipmentsInListTableModel extends AbstractTableModel {
        private final List<Equipment> data = new LinkedList<>();

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return EquipmentsInListColumnModel.COLUMN_COUNT;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Numbers are computed from the position: row 0 shows 1.
            if (columnIndex == 0) return rowIndex + 1;
            if (columnIndex == 1) return data.get(rowIndex).getStorageCellNumber();
            if (columnIndex == 2) return data.get(rowIndex).getName();
            return new IllegalArgumentException();
        }

        public void addRow(Equipment row) {
            data.add(row);
            // After an append the new row is the last one: with two rows before, it is index 2.
            int rowIdx = data.size() - 1;
            fireTableRowsInserted(rowIdx, rowIdx);
        }

        public void deleteRow(int rowIdx) {
            data.remove(rowIdx);
            fireTableRowsDeleted(rowIdx, rowIdx);
        }

        public Equipment getRow(int rowIdx) {
            return data.get(rowIdx);
        }

        public void clear() {
            int oldDataSize = data.size();
            data.clear();
            // Math.max keeps the range non-negative when the list was already empty.
            fireTableRowsDeleted(0, Math.max(oldDataSize - 1, 0));
        }
    }
}
