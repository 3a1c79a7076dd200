/*
 * Lists ECOS devices in a four-column read-only table: a 1-based row number, a device type icon,
 * the name and the address. Selection is single-row, and each settled selection of an existing row
 * goes to the registered selection listeners as the device object from the model. A renderer for
 * the Icon column recolors the icon for the row that is selected while the table has focus, and
 * shows the localized type name as a tooltip.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.SelectionNotifier;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class StorageSystemsTable extends JTable implements SelectionNotifier<EcosDeviceOverviewData> {

    public StorageSystemsTable() {
        super(new StorageSystemsTableModel(), new StorageSystemsColumnModel());

        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        getTableHeader().setReorderingAllowed(false);
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getSelectionModel().addListSelectionListener(e -> {
            // Skips intermediate events while the selection is still changing, so listeners get
            // only the final row.
            if (e.getValueIsAdjusting()) return;
            int selectedRowIdx = getSelectedRow();
            // getSelectedRow is -1 after clearSelection, which fails this check, so clearing the
            // selection notifies no one.
            if (selectedRowIdx < getModel().data.size() && selectedRowIdx >= 0) {
                EcosDeviceOverviewData selectedItem = getModel().data.get(selectedRowIdx);
                notifySelectionListeners(selectedItem);
            }
        });

        setDefaultRenderer(Icon.class, new DefaultTableCellRenderer() {

            @Override
            public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // Passing an empty string as the value keeps the icon's text out of the label; the
                // renderer reuses one label for all cells, so the else branch clears an icon left
                // there by an earlier cell.
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
                if (value instanceof FlatSVGIcon) {
                    FlatSVGIcon icon = (FlatSVGIcon) value;
                    Common.changeColorOfFlatSVGIconInTable(icon, table.isRowSelected(row) && table.hasFocus());
                    label.setIcon(icon);
                    label.setHorizontalAlignment(CENTER);
                    // row is a view index; with no sorter installed it equals the model index used
                    // to look up the device.
                    label.setToolTipText(Common.getStr("StorageDevices.DeviceType." + getModel().data.get(row).getDeviceType().name()));
                } else {
                    label.setIcon(null);
                }
                return label;
            }
        });

    }

    @Override
    public StorageSystemsTableModel getModel() {
        return (StorageSystemsTableModel) super.getModel();
    }

    public static class StorageSystemsTableModel extends AbstractTableModel {

        private final List<EcosDeviceOverviewData> data = new LinkedList<>();

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return StorageSystemsColumnModel.COLUMN_COUNT;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                // The row number is the index plus one, e.g. the first row shows 1.
                return (rowIndex + 1);
            }
            if (columnIndex == 1) {
                // A new icon is built on each call from the type name, e.g. type KEYRACK gives
                // toolicon-keyrack.svg.
                return Common.createFlatSVGIcon("toolicon-" + data.get(rowIndex).getDeviceType().name().toLowerCase() + ".svg", Common.IconType.NORMAL);
            }
            if (columnIndex == 2) {
                return (data.get(rowIndex).getName());
            }
            if (columnIndex == 3) {
                return (data.get(rowIndex).getDeviceAddress());
            }
            throw new IllegalArgumentException();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return Integer.class;
            }
            if (columnIndex == 1) {
                return Icon.class;
            }
            if (columnIndex == 2) {
                return String.class;
            }
            if (columnIndex == 3) {
                return Integer.class;
            }
            throw new IllegalArgumentException();
        }

        public void addRow(EcosDeviceOverviewData row) {
            data.add(row);
            int rowIdx = data.size() - 1;
            fireTableRowsInserted(rowIdx, rowIdx);
        }

        public EcosDeviceOverviewData getRow(int rowIdx) {
            return data.get(rowIdx);
        }

        public void clear() {
            int oldDataSize = data.size();
            data.clear();
            // Reports the whole old range as deleted, e.g. 3 rows fire rows 0 to 2.
            fireTableRowsDeleted(0, Math.max(oldDataSize - 1, 0));
        }
    }

    public static class StorageSystemsColumnModel extends DefaultTableColumnModel {

        public static final int COLUMN_COUNT = 4;

        /**
         * Widths are preferred widths of 30, 50, 150 and 100; model indexes 0 to 3 follow the
         * order used by getValueAt.
         */
        public StorageSystemsColumnModel() {
            // number
            TableColumn numberColumn = new TableColumn(0, 30);
            numberColumn.setHeaderValue(Common.getStr("Common.Number"));
            addColumn(numberColumn);

            // type icon
            TableColumn typeColumn = new TableColumn(1, 50);
            typeColumn.setHeaderValue(Common.getStr("Common.Type"));
            addColumn(typeColumn);

            // name
            TableColumn nameColumn = new TableColumn(2, 150);
            nameColumn.setHeaderValue(Common.getStr("Common.Name.Stripped"));
            addColumn(nameColumn);

            // address
            TableColumn addressColumn = new TableColumn(3, 100);
            addressColumn.setHeaderValue(Common.getStr("Common.Address"));
            addColumn(addressColumn);
        }

    }

}
