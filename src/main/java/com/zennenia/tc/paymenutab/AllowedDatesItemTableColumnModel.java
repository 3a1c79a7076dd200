package com.zennenia.tc.paymenutab;

import com.zennenia.tc.Common;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * The single date column of the allowed dates table (model column 0).
 */
class AllowedDatesItemTableColumnModel extends DefaultTableColumnModel
{
	public AllowedDatesItemTableColumnModel()
	{
		// Model index 0, width 150. The null renderer and editor leave the table's defaults in use
		// for this column.
		TableColumn xColumn = new TableColumn(0, 150, null, null);
		xColumn.setPreferredWidth(150);
		xColumn.setHeaderValue(Common.getStr("AllowedDatesItemTableColumnModel.col.0"));
		addColumn(xColumn);
	}
}
