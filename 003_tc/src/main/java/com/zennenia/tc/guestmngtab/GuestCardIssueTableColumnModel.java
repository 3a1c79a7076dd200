package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Model indices run 1 to 4, so width for column i is colWidth[i-1]; date-finish gets 60.
 */
class GuestCardIssueTableColumnModel extends DefaultTableColumnModel {
	public static final int COLUMN_NAME      = 1;
	public static final int COLUMN_BIRTHDATE = 2;
	public static final int COLUMN_DOCUMENT  = 3;
	public static final int COLUMN_DATEFIN   = 4;

	public GuestCardIssueTableColumnModel() {
		int[] colWidth = {150, 30, 160, 60};
		for (int i = COLUMN_NAME; i <= COLUMN_DATEFIN; ++i) {
			TableColumn xColumn = new TableColumn(i, colWidth[i-1], null, null);
			xColumn.setPreferredWidth(colWidth[i-1]);
			xColumn.setHeaderValue(Common.getStr("GuestCardIssueTableColumnModel.col."+i));
			this.addColumn(xColumn);
		}
	}
}
