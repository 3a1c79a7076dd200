/*
 * Sets up a Swing column model of six columns, each showing the model column with the same index
 * and headed by text fetched for that index.
 */
package com.zennenia.tc.od;

import com.zennenia.tc.Common;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class ODItemTableColumnModel extends DefaultTableColumnModel {
    
  public static final int COLUMN_EMP_ID = 0;
  public static final int COLUMN_BEGIN_DATE = 1;
  public static final int COLUMN_END_DATE = 2;
  public static final int COLUMN_NUMBER = 3;
  public static final int COLUMN_TYPE = 4;
  public static final int COLUMN_CODE = 5;

  public ODItemTableColumnModel() {
    // Loops up to COLUMN_CODE, so a new column must become the highest constant.
    for (int i = 0; i <= COLUMN_CODE; i++) {
      TableColumn xColumn = new TableColumn(i);
      xColumn.setHeaderValue(Common.getStr("ODItemTableColumnModel.col." + i));
      addColumn(xColumn);
    }
  }
  
}
