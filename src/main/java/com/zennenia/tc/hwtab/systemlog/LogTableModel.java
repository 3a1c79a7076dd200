/*
 * Supplies a three-column Swing table view of system log entries: formatted timestamp, a localized
 * message built from the entry's data values, and the localized event type name. It reads a list
 * that it shares with, and does not own.
 */
package com.zennenia.tc.hwtab.systemlog;

import com.zennenia.tc.Common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class LogTableModel extends AbstractTableModel {
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * This is the caller's list, not a copy, so the owner must call fireTableDataChanged after
     * changing it.
     */
    private final ArrayList<SystemLogData> filteredLogs;

    public LogTableModel (ArrayList<SystemLogData> filteredLogs) {
        this.filteredLogs = filteredLogs;
    }

    @Override
    public int getRowCount() {
        return filteredLogs.size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Column 1 uses the type name to choose a format string and fills it with the entry's data
        // strings as arguments. Column 2 looks up the type name alone.
        if (columnIndex == 0)
            return dateFormat.format(filteredLogs.get(rowIndex).dateTime);
        else if (columnIndex == 1)
            return Common.getStr(
                    "SystemLogFormat."
                            + filteredLogs.get(rowIndex).type.name, (Object[]) filteredLogs.get(rowIndex).data);
        else if (columnIndex == 2)
            return Common.getStr("SystemLogType." + filteredLogs.get(rowIndex).type.name);
        else
            return null;
    }
}
