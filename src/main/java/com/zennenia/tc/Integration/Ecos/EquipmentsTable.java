/*
 * Shows a two-column table of storage cell numbers and equipment names, where only the name column
 * can be edited, and only after the owner turns editing on through setEditable. A right-click in
 * the name column selects the clicked row and opens a popup. The popup's Edit item starts an
 * editor on the row remembered in selectedRowIdx. The model owns the Equipment list and fires a
 * row event for each change, and the name column uses an editor that trims input and refuses blank
 * names.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;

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

public class EquipmentsTable extends JTable {

    /**
     * Kept as a field so setEditable can enable or disable it together with the model flag.
     */
    private final JMenuItem editMenuItem;

    /**
     * Row the Edit item opens an editor on; -1 until the popup listener records a right-clicked
     * row in the name column.
     */
    private int selectedRowIdx = -1;

    public EquipmentsTable() {
        super(new EquipmentsTableModel(), new EquipmentsTableColumnModel());

        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        getTableHeader().setReorderingAllowed(false);
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // right-click creates a popup menu
        JPopupMenu popupMenu = new JPopupMenu();

        editMenuItem = new JMenuItem(Common.getStr("Common.Edit"));
        // editCellAt returns false when the cell can't be edited, e.g. while the model flag is
        // off, so focus only moves into an editor that actually started.
        editMenuItem.addActionListener(e -> {
            // start editing on selected row
            if (editCellAt(selectedRowIdx, 1)) {
                // request focus
                Component editor = getEditorComponent();
                if (editor != null) {
                    editor.requestFocusInWindow();
                }
            }
        });
        popupMenu.add(editMenuItem);

        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Deferred so the popup has been placed; its top-left corner, converted to table
                // coordinates, is the point where the mouse listener showed it, so it locates the
                // clicked cell.
                SwingUtilities.invokeLater(() -> {
                    Point clickPoint = SwingUtilities.convertPoint(popupMenu, new Point(0, 0), EquipmentsTable.this);
                    int columnAtPoint = columnAtPoint(clickPoint);
                    int rowAtPoint = rowAtPoint(clickPoint);

                    // editable only in name column
                    if (columnAtPoint != 1) return;

                    // rowAtPoint gives -1 below the last row, and then both the selection and
                    // selectedRowIdx keep their old values.
                    if (rowAtPoint > -1) {
                        setRowSelectionInterval(rowAtPoint, rowAtPoint);
                        selectedRowIdx = rowAtPoint;
                    }
                });
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {

                    // The popup is shown only for column 1, the same column the model allows
                    // editing in; focus moves to the table first so an open editor loses it.
                    SwingUtilities.invokeLater(() -> {
                        // move focus to the table so an open cell editor loses it
                        requestFocus();
                        int clickedRow = rowAtPoint(e.getPoint());
                        getSelectionModel().setSelectionInterval(clickedRow, clickedRow);

                        int clickedColumn = columnAtPoint(e.getPoint());
                        int allowedColumn = 1;
                        if (clickedColumn == allowedColumn) {
                            popupMenu.show(e.getComponent(), e.getX(), e.getY());
                        }
                    });
                }
            }
        });
    }

    /**
     * Both switches are needed: the disabled item blocks the popup route, while the model flag
     * makes isCellEditable refuse editing started any other way.
     */
    public void setEditable(boolean isEditable) {
        editMenuItem.setEnabled(isEditable);
        getModel().isEditable = isEditable;
    }

    @Override
    public EquipmentsTableModel getModel() {
        return (EquipmentsTableModel) super.getModel();
    }

    /**
     * Commits an open editor through EquipmentNameCellEditor.stopCellEditing, which cancels
     * instead when the text is blank; does nothing when no cell is being edited.
     */
    public void stopEditing() {
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
    }

    public static class EquipmentsTableModel extends AbstractTableModel {

        private final List<Equipment> data = new LinkedList<>();

        private boolean isEditable = false;


        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return EquipmentsTableColumnModel.COLUMN_COUNT;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return (data.get(rowIndex).getStorageCellNumber());
            }
            if (columnIndex == 1) {
                // The name is shown stripped of leading and trailing whitespace, so stored padding
                // never appears in the cell.
                return (data.get(rowIndex).getName().strip());
            }
            throw new IllegalArgumentException();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // The flag starts false, so nothing is editable until setEditable(true).
            return (columnIndex == 1) && isEditable;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Column indexes above 1 change nothing and fire no event.
            if (columnIndex == 0) {
                throw new IllegalArgumentException("Cannot edit number column");
            } else if (columnIndex == 1) {
                // The cast relies on the editor returning a String, which EquipmentNameCellEditor
                // does; only the changed row is repainted.
                data.get(rowIndex).setName(((String) aValue).strip());
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }

        public void addRow(Equipment row) {
            data.add(row);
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
            // Reports the whole old range as deleted, e.g. 3 rows fire rows 0 to 2.
            fireTableRowsDeleted(0, Math.max(oldDataSize - 1, 0));
        }
    }

    public static class EquipmentsTableColumnModel extends DefaultTableColumnModel {

        public static final int COLUMN_COUNT = 2;

        public EquipmentsTableColumnModel() {
            // storage cell number
            TableColumn storageCellColumn = new TableColumn(0, 100);
            storageCellColumn.setHeaderValue(Common.getStr("Equipment.ColumnModel.Cell"));
            addColumn(storageCellColumn);

            // name
            TableColumn nameColumn = new TableColumn(1, 150, new DefaultTableCellRenderer(), new EquipmentNameCellEditor());
            nameColumn.setHeaderValue(Common.getStr("Common.Name.Stripped"));
            addColumn(nameColumn);
        }

    }

    public static class EquipmentNameCellEditor extends DefaultCellEditor {

        public EquipmentNameCellEditor() {
            // The text field is built with Equipment.NAME_MAX_LENGTH.
            super(new RestrictedField(Equipment.NAME_MAX_LENGTH));
        }

        @Override
        public boolean stopCellEditing() {
            // A blank entry discards the edit so the old name stays, and false tells the caller
            // that no value was committed.
            if (getCellEditorValue().isBlank()) {
                super.cancelCellEditing();
                return false;
            }
            return super.stopCellEditing();
        }

        @Override
        public String getCellEditorValue() {
            // Trimming happens before the blank test in stopCellEditing, and the model strips the
            // value again when storing it.
            return ((String) super.getCellEditorValue()).trim();
        }
    }

}
