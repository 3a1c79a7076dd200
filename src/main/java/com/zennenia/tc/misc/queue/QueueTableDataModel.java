/*
 * A read-only Swing table model that reads its row count and cells from the shared QueueDataHolder
 * on each call, so views refresh through fireGlobalUpdate.
 */
package com.zennenia.tc.misc.queue;

import javax.swing.table.AbstractTableModel;

class QueueTableDataModel extends AbstractTableModel
{
	public QueueTableDataModel()
	{
		
	}

	@Override
	public int getRowCount()
	{
		return QueueDataHolder.get().getHolderSize();
	}

	@Override
	public int getColumnCount()
	{
		return 108;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// Rows past the holder's current size give null instead of reaching the holder.
		if (rowIndex >= QueueDataHolder.get().getHolderSize())
			return null;
		if (columnIndex > QueueTableColumnModel.COLUMN_COUNT)
			return null;
		
		return QueueDataHolder.get().getItemField(rowIndex, columnIndex);
	}

	/**
	 * Writes are ignored, since isCellEditable rejects every cell.
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
	}
	
	public void fireGlobalUpdate()
	{
		fireTableDataChanged();
	}
}
