/*
 * Table model with three columns over a list of key elements and a parallel list of combo boxes,
 * one combo per row. The columns are the element name, a localized label telling a key list from a
 * single key, and the name of the item currently chosen in that row's combo box. Both lists are
 * indexed by the same row number, so tods needs at least as many entries as list.
 */
package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.FilterableComboBox;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class KeyAuthElementsTableModel extends AbstractTableModel {

    private ArrayList<KeyElementOverviewData> list;
    private ArrayList<FilterableComboBox> tods;

    public KeyAuthElementsTableModel(ArrayList<KeyElementOverviewData> list,
                                        ArrayList<FilterableComboBox> tods) {
        this.list = list;
        this.tods = tods;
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
        if (columnIndex == 0) {
            return list.get(rowIndex).getName();
        }
        if (columnIndex == 1) {
           return list.get(rowIndex).isKeyList() ?
                   Common.getStr("KeyGuard.KeyList.Name") : Common.getStr("KeyGuard.Key.Name");
        }
        if (columnIndex == 2) {
            Object tod = tods.get(rowIndex).getSelectedItem();
            // The chosen item is cast to TzOverviewData, so each combo must hold only such items;
            // a combo with no choice gives an empty cell.
            return tod == null ? null : ((TzOverviewData)tod).getName();
        }

        return null;
    }

    @Override
    public String getColumnName(int column) {
        // Header text comes from resource keys that end in the column index, 0 to 2.
        return Common.getStr("KeyGuard.KeyAuthElements.TableModelColumn." + column);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the third column can be edited, which lets the table edit the per-row combo choice.
        return columnIndex == 2;
    }

}
