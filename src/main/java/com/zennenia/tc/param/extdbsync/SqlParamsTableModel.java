package com.zennenia.tc.param.extdbsync;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * One-column table over the parameters of the selected query: each cell is the parameter itself
 * (shown by its column name). The list is shared with SqlPanel, which fires the data change.
 */
public class SqlParamsTableModel extends AbstractTableModel {
	/**
	 * The list is kept by reference, so edits made through it by the owner show here after the
	 * owner fires a data change.
	 */
	private final List<SqlParam> params;

	public SqlParamsTableModel(List<SqlParam> params) {
		this.params = params;
	}

	@Override
	public int getRowCount() {
		return params.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// columnIndex is ignored because there is only one column; rowIndex must be below
		// params.size(), or List.get throws.
		return params.get(rowIndex);
	}
}
