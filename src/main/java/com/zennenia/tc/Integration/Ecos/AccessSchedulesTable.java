/*
 * Shows access schedules as a single-selection table with a row-number column and a name column,
 * and tells its SelectionNotifier listeners which schedule the selected row holds. The model keeps
 * the schedules in a list; numbers come from the row index, and names are edited in place through
 * a length-limited field when the user has the edit flag. A right-click popup offers Edit, which
 * opens the name cell of the row the popup selected.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.tools.editor.SelectionNotifier;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Component;
import java.awt.Point;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class AccessSchedulesTable extends JTable implements SelectionNotifier<AccessSchedule> {

    /**
     * Row chosen by the popup listener, which the Edit item opens for editing. It stays -1 until
     * the popup selects a row and is not updated by ordinary selection.
     */
    private int selectedRowIdx = -1;

    @Override
    public AccessSchedulesTableModel getModel() {
        return (AccessSchedulesTableModel) super.getModel();
    }

    /**
     * Stops rather than cancels, so the typed name reaches setValueAt before callers read the
     * data.
     */
    public void stopEditing() {
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
    }

    public AccessSchedulesTable() {

        // Passing a column model makes JTable stop creating columns from the model, so the
        // fireTableStructureChanged calls in the model keep these columns.
        super(new AccessSchedulesTableModel(), new AccessSchedulesColumnModel());

        final JTableHeader tableHeader = getTableHeader();

        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        setFillsViewportHeight(true);

        tableHeader.setReorderingAllowed(false);

        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getSelectionModel().addListSelectionListener(this::onSelectionChanged);

        JPopupMenu popupMenu = new JPopupMenu();

        JMenuItem editItem = new JMenuItem(Common.getStr("Common.Edit"));
        editItem.setEnabled(ActiveUser.getFlag("USER_T_ECOS_EDIT_ELEMENT"));
        editItem.addActionListener(e -> {
            // editCellAt returns false when the cell is not editable, for example without the edit
            // flag, and then no editor gets focus.
            if (editCellAt(selectedRowIdx, 1)) {
                Component editor = getEditorComponent();
                if (editor != null) {
                    editor.requestFocusInWindow();
                }
            }
        });
        popupMenu.add(editItem);

        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Deferred so the popup has been positioned. Its top-left corner, converted into
                // table coordinates, stands for the click point. Only a click on the name column
                // selects the row under it.
                SwingUtilities.invokeLater(() -> {
                    final Point clickPoint = SwingUtilities.convertPoint(popupMenu, new Point(0, 0), AccessSchedulesTable.this);
                    final int columnAtPoint = columnAtPoint(clickPoint);
                    final int rowAtPoint = rowAtPoint(clickPoint);
                    if (columnAtPoint != 1) {
                        return;
                    }
                    if (rowAtPoint > -1) {
                        setRowSelectionInterval(rowAtPoint, rowAtPoint);
                        selectedRowIdx = rowAtPoint;
                    }
                });
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // no implementation
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // no implementation
            }
        });

        setComponentPopupMenu(popupMenu);
    }

    private void onSelectionChanged(final ListSelectionEvent e) {

        if (e.getValueIsAdjusting()) {
            return;
        }

        // The local variable hides the field, so ordinary selection changes do not update the row
        // the popup Edit item uses.
        final int selectedRowIdx = getSelectedRow();

        // Skips -1 (cleared selection) and indexes past the end, so listeners are never notified
        // with null from here.
        if (selectedRowIdx < getModel().getRowCount() && selectedRowIdx >= 0) {
            final AccessSchedule selectedItem = getModel().getData().get(selectedRowIdx);
            notifySelectionListeners(selectedItem);
        }
    }

    public static class AccessSchedulesColumnModel extends DefaultTableColumnModel {

        /**
         * Must match the two columns added below and getColumnCount.
         */
        public static final int COLUMN_COUNT = 2;

        public AccessSchedulesColumnModel() {
            super();

            final TableColumn numberColumn = new TableColumn(0, 30);
            numberColumn.setHeaderValue(Common.getStr("Common.Number"));
            addColumn(numberColumn);

            // The name editor limits input to AccessSchedule.NAME_MAX_LENGTH characters.
            final TableColumn nameColumn = new TableColumn(1, 200, new DefaultTableCellRenderer(), new DefaultCellEditor(new RestrictedField(AccessSchedule.NAME_MAX_LENGTH)));
            nameColumn.setHeaderValue(Common.getStr("AccessSchedule.ColumnModel.AccessScheduleName"));
            addColumn(nameColumn);
        }
    }

    public static class AccessSchedulesTableModel extends AbstractTableModel {
        private final List<AccessSchedule> data = new LinkedList<>();

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return AccessSchedulesColumnModel.COLUMN_COUNT;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                // Shown numbers are 1-based: row 0 shows 1.
                return rowIndex + 1;
            } else if (columnIndex == 1) {
                return data.get(rowIndex).getName();
            } else {
                throw new IllegalArgumentException();
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 1 && ActiveUser.getFlag("USER_T_ECOS_EDIT_ELEMENT");
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                throw new IllegalArgumentException("Cannot edit number column");
            } else if (columnIndex == 1) {
                // Empty, blank or non-String values are ignored and leave the old name. An
                // accepted name is stored untrimmed, directly on the schedule object in the list.
                if (aValue instanceof String name && !name.trim().isEmpty()) {
                    final AccessSchedule accessSchedule = data.get(rowIndex);
                    accessSchedule.setName(name);
                    fireTableCellUpdated(rowIndex, columnIndex);
                }
            }
        }

        public List<AccessSchedule> getData() {
            // Returns the backing list itself, so callers read and change the rows the table
            // shows.
            return data;
        }

        public void addRow(AccessSchedule row) {
            data.add(row);
            // Each add signals a structure change. The fixed column model keeps the columns while
            // the rows are redrawn.
            fireTableStructureChanged();
        }

        public void clear() {
            data.clear();
            fireTableStructureChanged();
        }
    }
}
