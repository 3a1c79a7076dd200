/*
 * Supplies the read-only person search table. Each search reloads all available PERSONAL rows,
 * turns employees into items with department names resolved, and refills the shared data vector.
 * It then calls fireGlobalUpdate so the view rereads the rows. searchFor keeps names that contain
 * the query, and searchForDoubles keeps names that repeat.
 */
package com.zennenia.tc.misc.personalsearchtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class SearchResultTableDataModel extends AbstractTableModel {
    /**
     * Rows shown in the table, cleared and refilled by each search; a table row number is an index
     * into this vector.
     */
    public Vector<SearchResultItem> data = new Vector<SearchResultItem>();

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return 108;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (row >=0 && row < data.size()) {
            SearchResultItem item = data.get(row);
            // Column numbers follow the model indices 1 to 3 set in the column model; any other
            // column yields a placeholder.
            if (column == 1) return item.name;
            if (column == 2) return item.depName;
            if (column == 3) return item.pos;
            return "???";
        } else
            return null;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
    }

    public void fireGlobalUpdate() {
        fireTableDataChanged();
    }

    public Vector<SearchResultItem> loadAllItems() {
        SqlConnection xSqlConnection = null;

        Vector<SearchResultItem> allItems = new Vector<SearchResultItem>();
        HashMap<Integer, String> depIdToName = new HashMap<Integer, String>();

        try {
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection
                    .query("SELECT ID,PARENT_ID,TYPE,NAME,POS FROM PERSONAL WHERE STATUS='AVAILABLE'");
            // A department row may come after the employees that point to it, so department names
            // are only collected here and attached after the whole result has been read.
            while (xSqlRes.next()) {
                if ("EMP".equals(xSqlRes.getString("TYPE"))) {
                    SearchResultItem x = new SearchResultItem();
                    x.id = xSqlRes.getInt("ID");
                    x.parentId = xSqlRes.getInt("PARENT_ID");
                    x.name = Common.bytesToStr(xSqlRes.getBytes("NAME"));
                    x.pos = Common.bytesToStr(xSqlRes.getBytes("POS"));
                    x.depName = null;
                    allItems.add(x);
                } else {
                    // Any TYPE other than EMP, including null, is stored as a department
                    // id-to-name entry.
                    depIdToName.put(xSqlRes.getInt("ID"), Common.bytesToStr(xSqlRes.getBytes("NAME")));
                }
            }
        } catch (Exception xE) {
            // On failure, the items read before the error are still returned, and the connection
            // is released in finally.
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        for (SearchResultItem x: allItems) {
            // A parent id of 0 means no department; that case, or an id with no matching
            // department, ends as an empty string rather than null.
            if (x.parentId != 0)
                x.depName = depIdToName.get(x.parentId);
            if (x.depName == null)
                x.depName = "";
        }

        return allItems;
    }

    public void searchFor(String name) {
        name = name.trim().toLowerCase();

        Vector<SearchResultItem> allItems = loadAllItems();

        data.clear();
        for (SearchResultItem x: allItems) {
            // Because the query is trimmed and lowercased, an empty query matches every name.
            if (x.name.toLowerCase().contains(name)) {
                data.add(x);
            }
        }
        Collections.sort(data);

        fireGlobalUpdate();
    }

    public void searchForDoubles() {
        Vector<SearchResultItem> allItems = loadAllItems();

        // Sorting puts equal names next to each other, so one pass over neighbours finds the
        // repeats.
        Collections.sort(allItems);

        data.clear();
        SearchResultItem prev = null;
        boolean prevAdded = false;
        for (SearchResultItem x: allItems) {
            if (prev == null) {
                prev = x;
                prevAdded = false;
            } else {
                // prev stays on the first item of a run: for Ann, Ann, Ann, Bob, the first Ann is
                // added once, then each later Ann, and Bob starts a new run.
                if (prev.name.trim().toLowerCase().equals(x.name.trim().toLowerCase())) {
                    if (!prevAdded) {
                        data.add(prev);
                        prevAdded = true;
                    }
                    data.add(x);
                } else {
                    prev = x;
                    prevAdded = false;
                }
            }
        }

        fireGlobalUpdate();
    }
}
