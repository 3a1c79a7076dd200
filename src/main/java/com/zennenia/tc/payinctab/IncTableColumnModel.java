/*
 * Defines the three visible columns of the account top-up table, with their widths and header
 * texts.
 */
package com.zennenia.tc.payinctab;

import com.zennenia.tc.Common;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Модель колонок таблицы пополнения счетов.
 */
class IncTableColumnModel extends DefaultTableColumnModel {
	public static final int COLUMN_TYPE             =  1;
	public static final int COLUMN_VALUE            =  2;
	public static final int COLUMN_INC              =  3;

	public IncTableColumnModel() {
		int[] colWidth = new int[] { 400, 100, 100, };

		for (int i = 1; i <= 3; i++) {
			int width = colWidth[i-1];

			// Model index i ties each column to the data model's COLUMN_* constants 1 to 3; for
			// example, column 1 gets width 400 from colWidth[0].
			TableColumn xColumn = new TableColumn( i, colWidth[i-1], null, null);
			xColumn.setPreferredWidth(colWidth[i-1]);
			xColumn.setHeaderValue(Common.getStr("IncTableColumnModel.col."+i));

			addColumn(xColumn);
		}
	}
}
