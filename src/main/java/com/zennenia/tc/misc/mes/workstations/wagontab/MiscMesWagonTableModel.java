package com.zennenia.tc.misc.mes.workstations.wagontab;

import com.zennenia.tc.Common;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Wagon queue table over the panel's live list: one column with the wagon (transport) id.
 */
@SuppressWarnings("serial")
public class MiscMesWagonTableModel extends AbstractTableModel {
	/**
	 * This is the panel's queue itself, not a copy, so row indices equal queue indices. The owner
	 * must fire change events after editing it.
	 */
	private final ArrayList<MiscMesWagonJobOverviewData> list;

	public MiscMesWagonTableModel(ArrayList<MiscMesWagonJobOverviewData> list) {
		this.list = list;
	}

	public int getRowCount() { return list.size(); }
	public int getColumnCount() { return 1; }
	public Object getValueAt(int rowIndex, int columnIndex) {
		return columnIndex == 0 ? list.get(rowIndex).getTransportId() : null;
	}
	/**
	 * The header text comes from a resource key ending in the column index, e.g.
	 * "MiscMes.WagonTableModelColumn.0".
	 */
	public String getColumnName(int column) { return Common.getStr("MiscMes.WagonTableModelColumn." + column); }
}
