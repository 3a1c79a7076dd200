/*
 * Builds three 200-pixel result columns, each with a header text looked up by a key ending in its
 * number, and places them at model indices 1 to 3 to match the data model's getValueAt.
 */
package com.zennenia.tc.misc.personalsearchtab;

import com.zennenia.tc.Common;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

class SearchResultTableColumnModel extends DefaultTableColumnModel {
    public static final int COLUMN_NAME = 1; // name
    public static final int COLUMN_DEP = 2; // department name
    public static final int COLUMN_POS = 3; // position name

    public SearchResultTableColumnModel() {
        int[] colWidth = { 200, 200, 200 };
        int width;
        for (int i = 1; i <= 3; i++) {
            width = colWidth[i-1];
            // The model index is i rather than i-1, so column 0 of the data model is never shown.
            TableColumn xColumn = new TableColumn(i, colWidth[i-1], null, null);
            xColumn.setPreferredWidth(colWidth[i-1]);
            xColumn.setHeaderValue(Common.getStr("misc.PersonalSearchTab.TableColumn."+i));
            addColumn(xColumn);
        }
    }
}
