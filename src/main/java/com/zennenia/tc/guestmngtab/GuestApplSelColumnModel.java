/*
 * Builds the columns for a guest selection table. NORMAL persons get model indices 1 to 3 and
 * other types get 1 to 2, matching the column constants that GuestApplSelDataModel switches on.
 */
package com.zennenia.tc.guestmngtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.guestappltab.GuestApplPerson;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

class GuestApplSelColumnModel extends DefaultTableColumnModel {
	public static final int COLUMN_NAME = 1;
	public static final int COLUMN_BIRTHDATE_OR_DEPARTMENT = 2;
	public static final int COLUMN_DOCUMENT = 3;

	private GuestApplPerson.PersonType personType = GuestApplPerson.PersonType.NORMAL;

	public GuestApplSelColumnModel(GuestApplPerson.PersonType ePersonType) {
		personType = ePersonType;

		TableColumn xColumn;

		int[] colWidth = new int[] {150, 30, 160};
		// Widths come from colWidth at i - 1, so column 1 is 150 pixels and column 2 is 30. For
		// non-NORMAL types, column 2 uses the header key ending in .emp, e.g.
		// GuestApplSelTableColumnModel.col.2.emp.
		int iColCount = (GuestApplPerson.PersonType.NORMAL.equals(personType) ? 3 : 2);
		for (int i = 1; i <= iColCount; i++) {
			xColumn = new TableColumn(i, colWidth[i - 1], null, null);
			xColumn.setPreferredWidth(colWidth[i - 1]); // To make it pretty
			if (i == 2) {
				xColumn.setHeaderValue(Common.getStr("GuestApplSelTableColumnModel.col." + i + (GuestApplPerson.PersonType.NORMAL.equals(personType) ? "" : ".emp")));
			} else {
				xColumn.setHeaderValue(Common.getStr("GuestApplSelTableColumnModel.col." + i));
			}
			addColumn(xColumn);
		}
	}
}
