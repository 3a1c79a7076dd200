/*
 * Shows equipment lists as a single-selection table with a running number and a name, and tells
 * SelectionNotifier listeners which list the user picked. The nested table model holds the lists
 * in memory and derives each number from the row position, while the column model gives the name
 * column an editor that trims input and refuses blank names. A right-click on the name column
 * selects the row, records it in selectedRowIdx and opens a popup whose Edit item starts editing
 * that cell. setEditable switches the Edit item and the model's editable flag together, so menu
 * and model agree.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.tools.editor.SelectionNotifier;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class EquipmentListsTable extends JTable implements SelectionNotifier<EquipmentList> {
    private final JMenuItem editMenuItem;
    /**
     * Row chosen through the popup and read by the Edit item; while it is -1, editCellAt returns
     * false and Edit does nothing.
     */
    private int selectedRowIdx = -1;

    public EquipmentListsTable() {
        super(new EquipmentListsTableModel(), new EquipmentListsColumnModel());
        setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        setFillsViewportHeight(true);
        getTableHeader().setReorderingAllowed(false);
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getSelectionModel().addListSelectionListener(e -> {
            // Skips intermediate events during a drag or click, so listeners hear about each
            // finished selection once.
            if (e.getValueIsAdjusting()) return;
            int selectedRowIdx = getSelectedRow();
            // getSelectedRow gives -1 when the selection is cleared, for example before a reload,
            // and then no listener is notified.
            if (selectedRowIdx < getModel().data.size() && selectedRowIdx >= 0) {
                EquipmentList selectedItem = getModel().data.get(selectedRowIdx);
                notifySelectionListeners(selectedItem);
            }
        });

        JPopupMenu popupMenu = new JPopupMenu();
        editMenuItem = new JMenuItem(Common.getStr("Common.Edit"));
        editMenuItem.addActionListener(e -> {
            // editCellAt also returns false when the model says the cell is not editable, so a
            // read-only table opens no editor here.
            if (editCellAt(selectedRowIdx, 1)) {
                Component editor = getEditorComponent();
                // Moves focus into the text field so the user can type at once.
                if (editor != null) editor.requestFocusInWindow();
            }
        });
        popupMenu.add(editMenuItem);
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Deferred until the menu is laid out; its top-left corner, converted into table
                // coordinates, stands for the point that was clicked.
                SwingUtilities.invokeLater(() -> {
                    Point clickPoint = SwingUtilities.convertPoint(popupMenu, new Point(0, 0), EquipmentListsTable.this);
                    int columnAtPoint = columnAtPoint(clickPoint);
                    int rowAtPoint = rowAtPoint(clickPoint);
                    // Only the name column takes part in editing.
                    if (columnAtPoint != 1) return;
                    if (rowAtPoint > -1) {
                        setRowSelectionInterval(rowAtPoint, rowAtPoint);
                        selectedRowIdx = rowAtPoint;
                    }
                });
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
            public void popupMenuCanceled(PopupMenuEvent e) {}
        });
        addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    SwingUtilities.invokeLater(() -> {
                        requestFocus();
                        int clickedRow = rowAtPoint(e.getPoint());
                        // Right-click also moves the selection to the clicked row before the popup
                        // is shown.
                        getSelectionModel().setSelectionInterval(clickedRow, clickedRow);
                        int clickedColumn = columnAtPoint(e.getPoint());
                        int allowedColumn = 1;
                        // The popup appears only over the name column, the only one the model lets
                        // edit.
                        if (clickedColumn == allowedColumn) {
                            popupMenu.show(e.getComponent(), e.getX(), e.getY());
                        }
                    });
                }
            }
        });
    }

    /**
     * Keeps the menu item and the model flag in step; the model flag alone decides isCellEditable.
     */
    public void setEditable(boolean isEditable) {
        editMenuItem.setEnabled(isEditable);
        getModel().isEditable = isEditable;
    }

    /**
     * The cast holds because the constructor installs this model type.
     */
    public EquipmentListsTableModel getModel() {
        return (EquipmentListsTableModel) super.getModel();
    }

    /**
     * Commits a pending edit so the typed name reaches the model before data is read.
     */
    public void stopEditing() {
        if (isEditing()) getCellEditor().stopCellEditing();
    }

    /**
     * Edits a list name in a RestrictedField capped at EquipmentList.NAME_MAX_LENGTH characters.
     */
    public static class EquipmentListNameCellEditor extends DefaultCellEditor {
        public EquipmentListNameCellEditor() {
            super(new RestrictedField(EquipmentList.NAME_MAX_LENGTH));
        }

        @Override
        public boolean stopCellEditing() {
            // The value is already trimmed, so input of only spaces counts as blank; editing is
            // cancelled and the old name stays.
            if (getCellEditorValue().isBlank()) {
                super.cancelCellEditing();
                return false;
            }
            return super.stopCellEditing();
        }

        @Override
        public String getCellEditorValue() {
            // Trimming here means both the blank check and the stored name see " Tools " as
            // "Tools".
            return ((String) super.getCellEditorValue()).trim();
        }
    }

    public static class EquipmentListsColumnModel extends DefaultTableColumnModel {
        /**
         * Read by the table model's getColumnCount, so it must match the number of columns added
         * below.
         */
        public static final int COLUMN_COUNT = 2;

        public EquipmentListsColumnModel() {
            TableColumn numberColumn = new TableColumn(0, 30);
            numberColumn.setHeaderValue(Common.getStr("Common.Number"));
            addColumn(numberColumn);

            // Model index 1 is the only column given an editor; column 0 has none.
            TableColumn nameColumn = new TableColumn(1, 200, new DefaultTableCellRenderer(), new EquipmentListNameCellEditor());
            nameColumn.setHeaderValue(Common.getStr("Equipment.ColumnModel.ListName"));
            addColumn(nameColumn);
        }
    }

    public static class EquipmentListsTableModel extends AbstractTableModel {
        private final List<EquipmentList> data = new LinkedList<>();
        /**
         * Starts false, so the name column stays read-only until setEditable(true).
         */
        private boolean isEditable = false;

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return EquipmentListsColumnModel.COLUMN_COUNT;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Numbers are computed, not stored: row 0 shows 1, and rows renumber after a delete.
            if (columnIndex == 0) return rowIndex + 1;
            if (columnIndex == 1) return data.get(rowIndex).getName();
            throw new IllegalArgumentException();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 1 && isEditable;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                throw new IllegalArgumentException("Cannot edit number column");
            } else if (columnIndex == 1) {
                // Writes the trimmed name straight into the EquipmentList object held in the list,
                // then tells the table to repaint that row.
                data.get(rowIndex).setName((String) aValue);
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }

        public void addRow(EquipmentList row) {
            data.add(row);
            // After an append the new row is the last one: with three rows before, it is index 3.
            int rowIdx = data.size() - 1;
            fireTableRowsInserted(rowIdx, rowIdx);
        }

        public void deleteRow(int rowIdx) {
            data.remove(rowIdx);
            fireTableRowsDeleted(rowIdx, rowIdx);
        }

        public EquipmentList getRow(int rowIdx) {
            return data.get(rowIdx);
        }

        public void clear() {
            int oldDataSize = data.size();
            data.clear();
            // Math.max keeps the range non-negative when the list was already empty: an old size
            // of 0 reports rows 0 to 0.
            fireTableRowsDeleted(0, Math.max(oldDataSize - 1, 0));
        }
    }
}
