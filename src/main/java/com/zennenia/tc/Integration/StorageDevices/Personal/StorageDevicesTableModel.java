/*
 * Shows a list of storage devices as a three-column table of icon, name and vendor label; cells
 * are not editable, since AbstractTableModel's default is kept. The list is held by reference and
 * the model fires no events itself, so code that changes the list must notify the table.
 */
package com.zennenia.tc.Integration.StorageDevices.Personal;

import com.zennenia.tc.Common;

import java.util.List;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class StorageDevicesTableModel extends AbstractTableModel {

    private final List<StorageDeviceOverviewData> list;

    public StorageDevicesTableModel(List<StorageDeviceOverviewData> list) {
        this.list = list;
    }

    @Override
    public int getRowCount() {
        return list.size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        StorageDeviceOverviewData sdod = list.get(rowIndex);

        Object value;
        switch (columnIndex) {
            case 0:
                value = sdod.getToolIcon();
                break;
            case 1:
                value = sdod.getName();
                break;
            case 2:
                // The vendor appears as its localized label.
                value = sdod.getVendor().toString();
                break;
            default:
                // Out-of-range columns give null instead of failing.
                value = null;
        }
        return value;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        Class<?> columnClass;
        switch (columnIndex) {
            case 0:
                // Declaring Icon lets JTable's default renderer draw the image rather than its
                // text.
                columnClass = Icon.class;
                break;
            case 1:
            case 2:
                columnClass = String.class;
                break;
            default:
                columnClass = Object.class;
        }
        return columnClass;
    }

    @Override
    public String getColumnName(int column) {
        // Header keys end in the column index, 0 to 2.
        return Common.getStr("StorageDevices.TableModelColumn." + column);
    }
}
