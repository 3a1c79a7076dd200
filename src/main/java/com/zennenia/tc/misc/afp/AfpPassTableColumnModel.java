package com.zennenia.tc.misc.afp;

import com.zennenia.tc.Common;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Columns of the passes table in the admin panel: time, access point, direction.
 */
@SuppressWarnings("serial")
class AfpPassTableColumnModel extends DefaultTableColumnModel {
	/**
	 * These are model indexes that AfpPassTableDataModel.getValueAt switches on; they must stay
	 * within 0 to 2.
	 */
	public final static int COLUMN_TIME = 0;
	public final static int COLUMN_AP = 1;
	public final static int COLUMN_DIRECTION = 2;

	public AfpPassTableColumnModel() {
		addColumn(createColumn(COLUMN_TIME, 200, "Misc.Afp.AdminPanel.Table.Time"));
		addColumn(createColumn(COLUMN_AP, 400, "Misc.Afp.AdminPanel.Table.Ap"));
		addColumn(createColumn(COLUMN_DIRECTION, 150, "Misc.Afp.AdminPanel.Table.Direction"));
	}

	/**
	 * Width is the column's initial width; the header text is looked up by resource key.
	 */
	private static TableColumn createColumn(int modelIndex, int width, String titleId) {
		TableColumn column = new TableColumn(modelIndex, width);
		column.setHeaderValue(Common.getStr(titleId));
		return column;
	}
}
