/*
 * Builds the order table's three columns, item, count and cost, bound to model indices 1 to 3 with
 * widths 400, 100 and 100.
 */
package com.zennenia.tc.paydesktab;

import com.zennenia.tc.Common;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

class OrderTableColumnModel extends DefaultTableColumnModel {
	
	public static final int COLUMN_ITEM = 1;
	public static final int COLUMN_COUNT = 2;
	public static final int COLUMN_COST = 3;
	
	public OrderTableColumnModel() {
		super();
		
		int [] colWidth = new int[] {400, 100, 100};
		
		for (int i=1; i<=3; ++i)
		{
			int width = colWidth[i-1];
			TableColumn xColumn = new TableColumn(i, colWidth[i-1], null, null);
			xColumn.setPreferredWidth(colWidth[i-1]);
			// Header keys run OrderTableColumnModel.col.1 to .3, one per column.
			xColumn.setHeaderValue(Common.getStr("OrderTableColumnModel.col." + i));
			addColumn(xColumn);
		}
		
	}
	
}
