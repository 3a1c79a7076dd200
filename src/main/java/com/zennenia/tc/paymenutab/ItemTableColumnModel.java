package com.zennenia.tc.paymenutab;

import com.zennenia.tc.Common;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Columns of the menu item table; model indexes run 1 to 3 to match the column constants.
 */
class ItemTableColumnModel extends DefaultTableColumnModel
{
	public static final int COLUMN_NUMBER = 1;
	public static final int COLUMN_NAME = 2;
	public static final int COLUMN_COST = 3;

	public ItemTableColumnModel()
	{
		int[] colWidth = new int[] {60, 250, 80};

		for (int i = 1; i <= 3; i++)
		{
			TableColumn xColumn = new TableColumn(i, colWidth[i - 1], null, null);
			xColumn.setPreferredWidth(colWidth[i - 1]);
			xColumn.setHeaderValue(Common.getStr("ItemTableColumnModel.col." + i));
			addColumn(xColumn);
		}
	}
}
