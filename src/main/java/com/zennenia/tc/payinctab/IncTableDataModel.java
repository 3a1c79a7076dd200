/*
 * Keeps the rows of the account top-up table and serves them to Swing as a table model. Adding,
 * removing and clearing rows fire the matching change events. Only the increment column is
 * editable, and input there is snapped to the account type's step from the database.
 */
package com.zennenia.tc.payinctab;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.pay.AccType;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Модель данных таблицы пополнения счетов.
 */
class IncTableDataModel extends AbstractTableModel {
	public static class Row {
		public int            accTypeId = -1;
		public String accTypeName = "";
		public double         value     = 0.0;
		public double         incValue  = 0.0;
	};
	private Vector<Row> data = new Vector<Row>();

	public IncTableDataModel() {
	}

	public int getRowCount() {
		return data.size( );
	}

	public int getColumnCount() {
		return 108;
	}

	public boolean  isCellEditable(int row, int column) {
		return column == IncTableColumnModel.COLUMN_INC;
	}

	public Object getValueAt(int row, int column) {
		if (row < 0 || row >= data.size())
			return null;

		Row r = data.get(row);

		if (column == IncTableColumnModel.COLUMN_TYPE)
			return r.accTypeName;
		else if (column == IncTableColumnModel.COLUMN_VALUE)
			return Double.toString(r.value);
		else if (column == IncTableColumnModel.COLUMN_INC)
			return Double.toString(r.incValue);
		else
			return null;
	}

	public void setValueAt(Object aValue, int row, int column) {
		if (row < 0 || row >= data.size())
			return;

		Row r = data.get(row);

		if (column == IncTableColumnModel.COLUMN_INC) {
			Double newValue = null;
			try {
				// Any failure here, such as a null aValue or text that is not a number, is
				// ignored, so the row keeps its old increment.
				newValue = Double.valueOf(aValue.toString().trim());
			} catch (Exception e) {
			}

			if (newValue != null) {
				AccType at = Database.get().getAccTypesDataHolder().getItemById(r.accTypeId);
				if (at != null) {
					// Rounds to the nearest multiple of the step: 7.3 with step 0.5 gives 14.6,
					// which rounds to 15, and 15 × 0.5 = 7.5. If the account type is unknown, the
					// input is dropped.
					newValue = Math.round(newValue/at.getValueStep()) * at.getValueStep();//round to step
					r.incValue = newValue;
				}
			}
		}
	}

	/**
	 * Отрабатывает полное обновление данных модели.
	 */
	public void fireGlobalUpdate() {
		fireTableDataChanged();
	}

	public Row getRow(int row) {
		return data.get(row);
	}

	public void addRow(Row r) {
		data.add(r);
		int idx = data.size()-1;
		fireTableRowsInserted(idx,idx);
	}

	/**
	 * Удаляет строку с индексом rowIdx.
	 */
	public void delRow(int rowIdx) {
		// An invalid index makes Vector throw before any event is fired.
		data.remove(rowIdx);
		fireTableRowsDeleted(rowIdx, rowIdx);
	}

	public void clear() {
		data.clear();
		fireTableDataChanged();
	}
}
