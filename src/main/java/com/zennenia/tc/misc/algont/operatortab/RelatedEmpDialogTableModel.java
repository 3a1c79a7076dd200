package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/** Search results of the add-related-person dialog: name, type, department or document. */
@SuppressWarnings("serial")
public class RelatedEmpDialogTableModel extends AbstractTableModel {
    /**
     * Keys into the string table, resolved on every getColumnName call; their order fixes the
     * column indexes that getValueAt switches on.
     */
    private static final String[] COLUMNS = {
        "MiscAlgontPasses.RelatedEmpDialogTable.Column.Name",
        "MiscAlgontPasses.RelatedEmpDialogTable.Column.Type",
        "MiscAlgontPasses.RelatedEmpDialogTable.Column.Info"
    };

    private ArrayList<RelatedEmpDialogTableModelItem> data = new ArrayList<>();

    /** Replaces the rows; called from the search thread, so reads share the lock. */
    public void setData(ArrayList<RelatedEmpDialogTableModelItem> data) {
        synchronized (this) {
            this.data = data;
        }
    }

    /**
     * An index outside the current list gives null, so a row that disappeared after setData shows
     * empty cells instead of throwing.
     */
    public RelatedEmpDialogTableModelItem getItemAt(int row) {
        synchronized (this) {
            return row >= 0 && row < data.size() ? data.get(row) : null;
        }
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
        RelatedEmpDialogTableModelItem item = getItemAt(row);
        if (item == null) {
            return null;
        }
        switch (column) {
            case 0: return item.getName();
            case 1: return item.getEmpType();
            // The third column shows additionalInfo1 for employees and additionalInfo2 for every
            // other type, which is the department or the document data respectively.
            case 2: return item.getEmpType() == MiscAlgontPassesTabPanel.EMP_TYPE.EMPLOYEE
                    ? item.getAdditionalInfo1() : item.getAdditionalInfo2();
            default: return null;
        }
    }
}
