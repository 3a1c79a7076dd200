/*
 * Shows a vector of dates in a JTable as one read-only column, with each row formatted as a date
 * without time. setDates keeps the caller's vector by reference, so after the caller changes it,
 * fireGlobalUpdate must be called for the table to re-read its rows.
 */
package com.zennenia.tc.paymenutab;

import com.zennenia.tc.Common;

import java.util.Date;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Data model for AllowedDatesItemTable.
 */
public class AllowedDatesItemTableDataModel extends AbstractTableModel
{
    private Vector<Date> datesData = new Vector<Date>();
	
    /**
     * Set content of this table.
     * @param dates
     */
	public void setDates(Vector<Date> dates)
	{
		this.datesData = dates;
	}
   
    
    @Override
    public int getRowCount()
    {
    	// A null vector shows as an empty table.
    	if (datesData == null)
    	{
    		return 0;
    	}
        return datesData.size();
    }

    @Override
    public int getColumnCount()
    {
        return 1;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
    	if (datesData == null)
    	{
    		return null;
    	}
    	// A row past the end of the vector yields null instead of an index exception.
    	if (row >= datesData.size())
    	{
    		return null;
    	}
    	Date date = datesData.get(row);
		return Common.dateToStrNoTime(date);
    }

    /**
     * Edits are ignored; isCellEditable already returns false for every cell.
     */
    @Override
    public void setValueAt(Object aValue, int row, int column)
    {
    }
    
    /**
     * Send "update" command to the table.
     */
    public void fireGlobalUpdate()
    {
        fireTableDataChanged();
    }

}
