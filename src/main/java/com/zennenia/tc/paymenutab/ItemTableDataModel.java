package com.zennenia.tc.paymenutab;

import com.zennenia.tc.Common;
import com.zennenia.tc.pay.PayMenuItem;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model over the items of one menu. Columns 1 to 3 are number, name and cost.
 */
class ItemTableDataModel extends AbstractTableModel
{
	private Vector<PayMenuItem> data;

	public ItemTableDataModel(Vector<PayMenuItem> data)
	{
		this.data = data;
	}

	/**
	 * Keeps the caller's vector itself; null empties the table.
	 */
	public void setData(Vector<PayMenuItem> data)
	{
		this.data = data;
	}

	@Override
	public int getRowCount()
	{
		return data == null ? 0 : data.size();
	}

	@Override
	public int getColumnCount()
	{
		return 4;
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		if (data == null || row >= data.size())
			return null;
		PayMenuItem item = data.get(row);
		switch (column)
		{
			case ItemTableColumnModel.COLUMN_NUMBER:
				return item.getNumber();
			case ItemTableColumnModel.COLUMN_NAME:
				return item.getName();
			case ItemTableColumnModel.COLUMN_COST:
				if (item.getCostType() == PayMenuItem.CostType.SIDEPARAM)
					return Common.getStr("PayMenuTab.ItemParams.Cost.ByParam.Notation");
				return item.getCostParam1();
			default:
				return null;
		}
	}

	public void fireGlobalUpdate()
	{
		fireTableDataChanged();
	}

	/**
	 * Returns the row of the item with this id, or -1 when there is no data or no match.
	 */
	public int getElementPosById(int id)
	{
		if (data == null)
			return -1;
		for (int i = 0; i < data.size(); i++)
			if (data.get(i).getId() == id)
				return i;
		return -1;
	}
}
