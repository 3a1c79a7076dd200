/*
 * Two-column read-only Swing table model over a list of auto job overviews: column 0 joins the
 * transport id and the country code, and column 1 shows the status text.
 */
package com.zennenia.tc.misc.mes.workstations.autotab;

import com.zennenia.tc.Common;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class MiscMesAutoTableModel extends AbstractTableModel {
	private ArrayList<MiscMesAutoJobOverviewData> list = new ArrayList<MiscMesAutoJobOverviewData>();

	public MiscMesAutoTableModel(ArrayList<MiscMesAutoJobOverviewData> list) {
		// The passed list is stored, not copied, replacing the empty default.
		this.list = list;
	}
	
	public int getRowCount() { return list.size(); }
	public int getColumnCount() { return 2; }
	public Object getValueAt(int rowIndex, int columnIndex) {
		MiscMesAutoJobOverviewData element = list.get(rowIndex);
		switch (columnIndex) {
			// Joined with no separator, so transport id A123 with code RUS shows as A123RUS.
			case 0: return element.getTransportId() + element.getCountryCode().getCode();
			case 1: return element.getStatus().toString();
			default: return null;
		}
	}
	/**
	 * The header key is the prefix plus the column index, e.g. MiscMes.AutoTableModelColumn.0.
	 */
	public String getColumnName(int column) { return Common.getStr("MiscMes.AutoTableModelColumn." + column); }
}
