package com.zennenia.tc.param.extdbsyncV2;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * One-column table over the queries list of SqlPanel: each cell is the query itself (shown by its
 * type). The list is shared with the panel, which fires the data change after editing it.
 */
public class SqlQueriesTableModel extends AbstractTableModel {
	private final List<AbstractSqlQuery> queries;

	public SqlQueriesTableModel(List<AbstractSqlQuery> queries) {
		this.queries = queries;
	}

	@Override
	public int getRowCount() {
		return queries.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// columnIndex is ignored as there is only one column. An index outside the list throws
		// IndexOutOfBoundsException from List.get.
		return queries.get(rowIndex);
	}
}
