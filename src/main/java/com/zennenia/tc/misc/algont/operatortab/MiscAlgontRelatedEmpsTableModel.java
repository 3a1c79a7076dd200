package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/** Related persons table over the panel's live list: name, type, id. */
@SuppressWarnings("serial")
public class MiscAlgontRelatedEmpsTableModel extends AbstractTableModel {
    /**
     * Key order must match the cases in getValueAt.
     */
    private static final String[] COLUMNS = {
        "MiscAlgontPasses.RelatedEmpsTable.Column.Name",
        "MiscAlgontPasses.RelatedEmpsTable.Column.Type",
        "MiscAlgontPasses.RelatedEmpsTable.Column.Id"
    };

    /**
     * The list is held, not copied, so whoever changes it must fire the table events.
     */
    private final ArrayList<MiscAlgontRelatedEmpsTableModelItem> data;

    public MiscAlgontRelatedEmpsTableModel(ArrayList<MiscAlgontRelatedEmpsTableModelItem> data) {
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
        MiscAlgontRelatedEmpsTableModelItem item = data.get(row);
        switch (column) {
            case 0: return item.getName();
            case 1: return item.getEmpType();
            case 2: return item.getId();
            default: return null;
        }
    }
}
