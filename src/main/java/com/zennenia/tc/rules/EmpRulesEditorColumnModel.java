/*
 * Builds five columns for model indexes 1 to 5, each with a fixed preferred width, the shared cell
 * renderer and a localized header; model index 0 gets no column.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class EmpRulesEditorColumnModel extends DefaultTableColumnModel {

    /**
     * These constants match the model indexes given to the columns below.
     */
    public static final int COLUMN_TYPE = 1;
    public static final int COLUMN_DIR = 2;
    public static final int COLUMN_NAME = 3;
    public static final int COLUMN_BEGINDATE = 4;
    public static final int COLUMN_ENDDATE = 5;

    public EmpRulesEditorColumnModel() {
        super();
        // Width for model index i is colWidth[i-1], so index 1 gets 120 and indexes 2 to 5 get
        // 160.
        int []colWidth = {120, 160, 160, 160, 160};
        for (int i = 1; i <= 5; i++) {
            TableColumn xColumn = new TableColumn(i, colWidth[i-1], new EmpRulesEditorCellRenderer(), null);
            xColumn.setPreferredWidth(colWidth[i-1]);
            xColumn.setHeaderValue(
                    Common.getStr("EmpRulesEditorColumnModel.col." + i));
            addColumn(xColumn);
        }
    }
}
