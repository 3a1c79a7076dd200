/*
 * Displays a list of TariffPart objects as a single-column, single-selection table showing each
 * part's name. The model reads the list passed to the constructor on every call, so the owner
 * changes that list and then calls update or updateSelectedRow to redraw.
 */
package com.zennenia.tc.parking.tariff;

import com.zennenia.tc.Common;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class TariffPartTable extends JTable
{
	private ArrayList<TariffPart> data;
	private TariffPartTableModel model;
	private TariffPartTableColumnModel columnModel;
	
	private class TariffPartTableModel extends AbstractTableModel
	{

		@Override
		public int getRowCount() {
			// There is no null check here, so the constructor must receive a non-null list.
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
			TariffPart d = data.get(rowIndex);
			return d.getName();
		}		
	}

	private class TariffPartTableColumnModel extends DefaultTableColumnModel
	{
		public TariffPartTableColumnModel()
		{
			// Null renderer and editor leave the table's defaults in place for the name column.
			TableColumn column = new TableColumn(
					0,
					0,
					null,
					null
			);
			column.setHeaderValue(Common.getStr("Parking.TariffPartTable.Column"));
			addColumn(column);
		}
	}
	
	public TariffPartTable( ArrayList<TariffPart> data )
	{
		this.data = data;
		model = new TariffPartTableModel();
		columnModel = new TariffPartTableColumnModel();
		setModel(model);
		setColumnModel(columnModel);
		setAutoCreateColumnsFromModel(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setAutoCreateRowSorter(false);
		setRowSorter(null);
	}
	
	public void update()
	{
		model.fireTableDataChanged();
	}
	
	public void updateSelectedRow()
	{
		// Redraws only the selected row, e.g. after its name changed; with no selection nothing is
		// fired.
		int selected = getSelectedRow();
		if ( selected < 0 ) {
			return;
		}
		model.fireTableRowsUpdated(selected, selected);
	}
}
