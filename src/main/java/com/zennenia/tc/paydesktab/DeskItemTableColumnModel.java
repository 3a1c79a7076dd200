/*
 * Builds three fixed-width columns bound to model indices 1 to 3, matching the COLUMN_ constants,
 * each headed by text looked up by key.
 */
package com.zennenia.tc.paydesktab;

import com.zennenia.tc.Common;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

class DeskItemTableColumnModel 
	extends DefaultTableColumnModel 
{
	public static final int COLUMN_NUMBER = 1;
	public static final int COLUMN_NAME = 2;
	public static final int COLUMN_COST = 3;
	
	public DeskItemTableColumnModel() {
		super();
		
		int [] colWidth = new int[] {100, 500, 100};
		
		for (int i=1; i<=3; ++i)
		{
			int width = colWidth[i-1];
			// Null renderer and editor make the table fall back to its defaults.
			TableColumn xColumn = new TableColumn(i, colWidth[i-1], null, null);
			xColumn.setPreferredWidth(colWidth[i-1]);
			xColumn.setHeaderValue(Common.getStr("DeskItemTableColumnModel.col." + i));
			addColumn(xColumn);
		}
		
	}
}
