package com.zennenia.tc.parking.tariff;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Single-column, read-only list of the seven weekdays; row 0 is day 1 (Monday) of
 * TariffPartDaytimeHolder, row 6 is day 7.
 */
public class TariffDayTable extends JTable
{
	private class TariffDayTableModel extends AbstractTableModel
	{
		@Override
		public int getRowCount() {
			return 7;
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return TariffPartDaytimeHolder.intToDay(rowIndex + 1);
		}
	}

	public TariffDayTable()
	{
		setModel(new TariffDayTableModel());
		setTableHeader(null);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setAutoCreateRowSorter(false);
		// No sorter is set, so a view row always equals its model row and the editor can turn a
		// selected row into a day number by adding 1.
		setRowSorter(null);
	}
}
