package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.guestappltab.GuestApplPerson;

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

	/**
	 * Employee guests have no document: their column 2 shows the department (header key with the
	 * ".emp" suffix) and the document column is left out.
	 */
	public GuestCardIssueTableColumnModel(GuestApplPerson.PersonType personType) {
		boolean isNormal = GuestApplPerson.PersonType.NORMAL.equals(personType);
		int[] colWidth = {150, 30, 160, 60};
		for (int i = COLUMN_NAME; i <= COLUMN_DATEFIN; ++i) {
			if (!isNormal && i == COLUMN_DOCUMENT) continue;
			TableColumn xColumn = new TableColumn(i, colWidth[i-1], null, null);
			xColumn.setPreferredWidth(colWidth[i-1]);
			xColumn.setHeaderValue(Common.getStr("GuestCardIssueTableColumnModel.col."+i + (!isNormal && i == COLUMN_BIRTHDATE ? ".emp" : "")));
			this.addColumn(xColumn);
		}
	}
}
