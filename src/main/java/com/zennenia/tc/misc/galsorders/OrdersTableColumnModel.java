/*
 * Sets up a four-column Swing table column model, each column's header text looked up through
 * Common.getStr.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.Common;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class OrdersTableColumnModel extends DefaultTableColumnModel {

    /**
     * Each constant is a column's model index, which also ends its header key.
     */
    public static final int COLUMN_NUMBER     = 0;
    public static final int COLUMN_INV_NUMBER = 1;
    public static final int COLUMN_STATUS     = 2;
    public static final int COLUMN_EMP_ID     = 3;

    public OrdersTableColumnModel(){
      // The bound 4 must match the constants above.
      for(int i = 0; i < 4; ++i){
        final TableColumn xColumn = new TableColumn(i);
        xColumn.setHeaderValue(Common.getStr("Misc_Gals_Orders.OrdersTableColumnModel.col." + i));
        addColumn(xColumn);
      }
    }
}
