package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

/**
 * Passes table over the panel's live list: start time, plate, state, time of the state, pass id.
 */
@SuppressWarnings("serial")
public class MiscAlgontPassesTableModel extends AbstractTableModel {
    /**
     * Key order must match the cases in getValueAt; each key is passed through Common.getStr for
     * the header text.
     */
    private static final String[] COLUMNS = {
        "MiscAlgontPasses.PassesTable.Column.StartTime",
        "MiscAlgontPasses.PassesTable.Column.Lpr",
        "MiscAlgontPasses.PassesTable.Column.State",
        "MiscAlgontPasses.PassesTable.Column.StateTime",
        "MiscAlgontPasses.PassesTable.Column.Id"
    };

    /**
     * The list is held, not copied, so rows read straight from the panel's list, and the panel
     * must fire table events after changing it.
     */
    private final ArrayList<MiscAlgontPassOverviewData> data;

    public MiscAlgontPassesTableModel(ArrayList<MiscAlgontPassOverviewData> data) {
        this.data = data;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return Common.getStr(COLUMNS[column]);
    }

    @Override
    public Object getValueAt(int row, int column) {
        MiscAlgontPassOverviewData d = data.get(row);
        switch (column) {
            case 0: return formatTime(d.getStartTime());
            case 1: return d.getLpr();
            case 2: return d.getState();
            case 3: return formatTime(d.getStateTime());
            case 4: return d.getPassID();
            default: return null;
        }
    }

    public int getRowCheckpointId(int row) {
        return data.get(row).getCheckpointID();
    }

    /**
     * A missing time shows as an empty cell rather than null.
     */
    private static String formatTime(Date d) {
        return d == null ? "" : Common.formatDatetime(d);
    }
}
