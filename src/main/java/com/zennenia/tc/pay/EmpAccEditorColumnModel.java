package com.zennenia.tc.pay;

import com.zennenia.tc.Common;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Columns of the employee accounts editor: account type (model column 1) and value (column 2),
 * both drawn by EmpAccEditorCellRenderer.
 */
class EmpAccEditorColumnModel extends DefaultTableColumnModel
{
  public static final int COLUMN_ACCTYPE = 1;
  public static final int COLUMN_VALUE = 2;

  public EmpAccEditorColumnModel()
  {
    int[] colWidth = new int[] {300, 100};

    // Model indices start at 1 to match COLUMN_ACCTYPE and COLUMN_VALUE, so widths are read at i -
    // 1: column 1 gets 300 and column 2 gets 100.
    for(int i = 1; i <= 2; i++)
    {
      TableColumn xColumn = new TableColumn(i, colWidth[i - 1], new EmpAccEditorCellRenderer(), null);
      xColumn.setPreferredWidth(colWidth[i - 1]);
      xColumn.setHeaderValue(Common.getStr("EmpAccEditorColumnModel.col." + i));
      addColumn(xColumn);
    }
  }
}
