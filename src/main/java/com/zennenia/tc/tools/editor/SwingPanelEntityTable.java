/*
 * Table editor over a list of entities: currentData backs the rows, cells are read through
 * tableModelCellData, and the visible columns come from columnModel. Only Zone gets real columns
 * and cell values here; for any other class the cell lambda returns null and no column model is
 * built. Selection is single-row, tracked in currentSelection and reported to selectionListener
 * with the old and new entity unless a silent selection is in progress.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZoneType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class SwingPanelEntityTable<T> extends SwingPanelDataEditor<List<T>> {

    Class<?> tClass;
    List<T> currentData = new ArrayList<>();
    T currentSelection = null;
    JScrollPane tablePane;
    JTable table;
    DefaultTableColumnModel columnModel;
    /**
     * Set only during setCurrentSelectionSilent, so the selection event still updates
     * currentSelection but does not call selectionListener.
     */
    boolean silentSelection = false;

    AbstractTableModel tableModel = new AbstractTableModel() {

        @Override
        public int getRowCount() {
            return currentData.size();
        }

        @Override
        public int getColumnCount() {
            // A fixed upper bound on model columns; which columns actually show is decided by the
            // explicit column model, for example model indices 1 to 3 for Zone.
            return 100;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return tableModelCellData.getValueAt(rowIndex, columnIndex);
        }
    };
    /**
     * Default cell source that returns null; for Zone it is replaced in updateTableModelCellData.
     */
    TableModelCellData tableModelCellData = (rowIndex, columnIndex) -> null;
    SelectionListener<T> selectionListener = (oldSelection, newSelection) -> {};

    public void setSelectionListener(SelectionListener<T> selectionListener) {
        this.selectionListener = selectionListener;
    }

    public SwingPanelEntityTable(Class<?> tClass) {
        setLayout(new GridBagLayout());
        this.tClass = tClass;
        // Both models must exist before the JTable is built, because it receives tableModel and
        // columnModel directly.
        updateColumnModel();
        updateTableModelCellData();
        table = new JTable(tableModel, columnModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> {
            // Acts only on the final event of a selection change. The view row indexes currentData
            // directly, and having no selected row gives a null selection.
            if (!e.getValueIsAdjusting()) {
                T newSelection = table.getSelectedRow() >= 0 ? currentData.get(table.getSelectedRow()) : null;
                if (!silentSelection) {
                    selectionListener.onSelectionChanged(currentSelection, newSelection);
                }
                currentSelection = newSelection;
            }
        });
        tablePane = new JScrollPane(table);
        add(tablePane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Appends at the end and fires an insert for that single index; with 3 rows, the new entity
     * becomes row 3.
     */
    public void addEntity(T entity) {
        currentData.add(entity);
        int idx = currentData.size() - 1;
        tableModel.fireTableRowsInserted(idx, idx);
    }

    public void removeEntity(T entity) {
        // Looks the entity up by equals: an entity that is not in the list is ignored, and only
        // the first equal entry is removed.
        int idx = currentData.indexOf(entity);
        if (idx < 0) return;
        currentData.remove(idx);
        tableModel.fireTableRowsDeleted(idx, idx);
    }

    public T getCurrentSelection() {
        return currentSelection;
    }

    /**
     * Replaces the selected row in place and sets currentSelection directly without calling
     * selectionListener; does nothing when no row is selected.
     */
    public void updateSelectedEntity(T newEntity) {
        int idx = table.getSelectedRow();
        if (idx < 0) return;
        currentData.remove(idx);
        currentData.add(idx, newEntity);
        tableModel.fireTableRowsUpdated(idx, idx);
        currentSelection = newEntity;

    }

    public void setCurrentSelection(T newSelection) {
        // Selecting a listed entity lets the selection listener update currentSelection and
        // notify; an unlisted entity leaves the selection unchanged. Null clears the table
        // selection and resets currentSelection explicitly.
        if (newSelection != null) {
            int idx = currentData.indexOf(newSelection);
            if (idx < 0) return;
            table.setRowSelectionInterval(idx, idx);
        } else {
            table.clearSelection();
            currentSelection = null;
        }
    }

    public void setCurrentSelectionSilent(T newSelection) {
        // The flag is reset afterwards, so only the selection events raised inside this call are
        // silent.
        silentSelection = true;
        setCurrentSelection(newSelection);
        silentSelection = false;
    }

    @Override
    protected void setDataImplementation(List<T> data) {
        // Copies the incoming list, so later changes to the caller's list do not reach the table.
        currentData = new ArrayList<>(data);
        tableModel.fireTableDataChanged();
    }

    @Override
    public List<T> getData() {
        return currentData;
    }

    private void updateColumnModel() {
        if (tClass == Zone.class) {
            columnModel = new DefaultTableColumnModel() {
                {
                    // Model indices come from ZonesTableModelColumns; the name column starts with
                    // width 2000, twice the 1000 of the other two.
                    TableColumn column = new TableColumn(ZonesTableModelColumns.NAME, 2000, new DefaultTableCellRenderer(), new DefaultCellEditor(new TextFieldWithContextMenu()));
                    column.setHeaderValue(Common.getStr("ZonesParamTab.Zone"));
                    addColumn(column);
                    column = new TableColumn(ZonesTableModelColumns.CAPACITY, 1000, new DefaultTableCellRenderer(), new DefaultCellEditor(new TextFieldWithContextMenu()));
                    column.setHeaderValue(Common.getStr("ZonesParamTab.CapacityHeader"));
                    addColumn(column);
                    column = new TableColumn(ZonesTableModelColumns.ZONE_TYPE, 1000, new DefaultTableCellRenderer(), new DefaultCellEditor(new TextFieldWithContextMenu()));
                    column.setHeaderValue(Common.getStr("ZonesParamTab.ZoneTypeHeader"));
                    addColumn(column);
                }
            };
        }
    }

    private void updateTableModelCellData() {
        if (tClass == Zone.class) {
            tableModelCellData = (rowIndex, columnIndex) -> {
                if (columnIndex == ZonesTableModelColumns.NAME) {
                    return ((Zone) currentData.get(rowIndex)).name;
                }
                if (columnIndex == ZonesTableModelColumns.CAPACITY) {
                    // A positive capacityLimit shows as a number; zero or less shows the localized
                    // no-limit text.
                    return ((Zone) currentData.get(rowIndex)).capacityLimit > 0 ? Integer.valueOf(((Zone) currentData.get(rowIndex)).capacityLimit) : Common.getStr("ZonesParamTab.CapacityNoLimit");
                }
                if (columnIndex == ZonesTableModelColumns.ZONE_TYPE) {
                    Zone zone = (Zone) currentData.get(rowIndex);
                    ZoneType zoneType;
                    // Evacuation wins when both flags are set; when neither is set, the type is
                    // NOT_SELECTED.
                    if (zone.evacRepEvac) {
                        zoneType = ZoneType.EVACUATION;
                    } else if (zone.evacRepWrk) {
                        zoneType = ZoneType.WORK;
                    } else {
                        zoneType = ZoneType.NOT_SELECTED;
                    }
                    return zoneType.toString();
                }
                return null;
            };
        }
    }

    /**
     * Sorts the rows from startRow (inclusive) to endRow (exclusive) by natural ordering, so the
     * entities must be Comparable. After the full data refresh, the previously selected entity is
     * found again by equals and reselected non-silently, so selectionListener is notified.
     */
    public void sort(int startRow, int endRow) {
        int selectedRow = table.getSelectedRow();
        T lastSelection = null;
        if (selectedRow >= 0) {
            int modelRow = table.convertRowIndexToModel(selectedRow);
            lastSelection = currentData.get(modelRow);
        }
        currentData.subList(startRow, endRow).sort(null);
        tableModel.fireTableDataChanged();
        setCurrentSelection(lastSelection);
    }

    interface TableModelCellData {

        Object getValueAt(int rowIndex, int columnIndex);
    }

    public interface SelectionListener<T> {

        void onSelectionChanged(T oldSelection, T newSelection);
    }

    /**
     * Indices start at 1, so model column 0 never carries data.
     */
    private static class ZonesTableModelColumns {

        public static final int NAME = 1;
        public static final int CAPACITY = 2;
        public static final int ZONE_TYPE = 3;
    }

}
