/*
 * Displays tariff names from a list of TariffOverviewData in a single-column, single-selection
 * table with no sorting. The list is held by reference, so the owner changes it and then calls
 * update, or updateSelectedRow for one row, to redraw.
 */
package com.zennenia.tc.parking.tariff;

import com.zennenia.tc.Common;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class TariffTable extends JTable
{
	
	private class TariffTableModel extends AbstractTableModel
	{

		@Override
		public int getRowCount() {
			// A null list from setData shows as an empty table.
			if ( data == null ) {
				return 0;
			}
			return data.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if ( rowIndex < 0 || rowIndex >= getRowCount() || columnIndex != 0 ) {
				return null;
			}
			TariffOverviewData d = data.get(rowIndex);
			return d.getName();
		}		
	}

	private class TariffTableColumnModel extends DefaultTableColumnModel
	{
		public TariffTableColumnModel()
		{
			TableColumn column = new TableColumn(
					0,
					0,
					null,
					null
			);
			column.setHeaderValue(Common.getStr("Parking.TariffTable.Column"));
			addColumn(column);
		}
	}
	
	/**
	 * Fields initialise before the constructor body, so the model and column model exist when it
	 * installs them; the empty list keeps row counting valid before setData is called.
	 */
	private ArrayList<TariffOverviewData> data = new ArrayList<>();
	private TariffTableModel model = new TariffTableModel();
	private TariffTableColumnModel columnModel = new TariffTableColumnModel();
	
	public TariffTable( )
	{
		setModel(model);
		setColumnModel(columnModel);
		setAutoCreateColumnsFromModel(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setAutoCreateRowSorter(false);
		setRowSorter(null);
	}
	
	public void setData(ArrayList<TariffOverviewData> data)
	{
		this.data = data;
		update();
	}
	
	public void update()
	{
		model.fireTableDataChanged();
	}
	
	public void updateSelectedRow()
	{
		// Fires an update for the selected row only; with no selection it does nothing.
		int selected = getSelectedRow();
		if ( selected < 0 ) {
			return;
		}
		model.fireTableRowsUpdated(selected, selected);
	}
}
