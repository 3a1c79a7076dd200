/*
 * Swing table model over a PayBill, with item rows followed by one total row. Column 1 is the item
 * name, 2 the count and 3 the cost for the current empId. Only the count cells of item rows are
 * editable. A valid edit updates the bill row and refreshes that row's count and cost plus the
 * total. setData and setEmpId raise no events, so fireGlobalUpdate must follow them.
 */
package com.zennenia.tc.paydesktab;

import com.zennenia.tc.pay.PayBill;

import javax.swing.table.AbstractTableModel;

class OrderTableDataModel extends AbstractTableModel {

    private PayBill data = null;
    private int empId = -1;
    
    public OrderTableDataModel() {}
    
    public void setData( PayBill newData ) {
        data = newData;
    }
    
    /**
     * Number of elements in table. One extra total row is
     * present after the last elements line.
     * However if data set is empty, zero rows will be enumerated.
     */
    @Override
    public int getRowCount() {
        if (data == null) return 0;
        // For example, three items give four rows, with row 3 as the total; an empty bill has no
        // total row.
        return (data.getCount()==0) ? 0 : data.getCount()+1;
    }

    @Override
    public int getColumnCount() {
        return 108;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        if (data == null) return false;
        
        if (row >= data.getCount()+1) return false;
        
        // The total row passes the check above but fails here, because row equals the count.
        if ( row < data.getCount() && column == 2 ) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public Object getValueAt(int row, int column) {
        if (data == null) return null;
        if (row >= data.getCount()+1) return null;
        
        // The total row shows the bill's total cost under column 3 and blank strings elsewhere.
        if ( row == data.getCount() ) {
            if (column == 3)
                return Double.toString( data.getTotalCost(empId) );
            return "";
        }
        
        PayBill.Row item = data.getItem(row);
        
        if (column == 1)
            return item.getItem().getName();
        else
            if (column == 2)
                return Double.toString( item.getCount() );
            else
                if (column == 3)
                    return Double.toString( item.getTotalCost(empId) );
        
        return null;
    }
    
    @Override
    public void setValueAt(Object aValue, int row, int column) {
        if (data == null) return;
        if (row >= data.getCount()+1) return;
        if ( row == data.getCount() ) return;
        
        if (column != 2) return;
        
        // Get new count value
        double value = 0;
        try {
            // Commas become dots, so "1,5" is read as 1.5. A null value throws and is ignored like
            // any other bad input.
            value = Double.parseDouble(aValue.toString().replace(',', '.'));
        } catch (Exception e) {
            // Any exception here means bad incoming value
            return;
        }
        
        // Zero, negative and unchanged counts are dropped with no event.
        if ( data.getItem(row).getCount() != value && value > 0) {
            data.getItem(row).setCount(value);
            fireCountUpdated(row);
        }
    }
    
    
    public void fireGlobalUpdate() {
        fireTableDataChanged();
    }
    
    /**
     * A count change alters the row's count and cost cells and the total row's cost, so all three
     * are refreshed.
     */
    public void fireCountUpdated(int pos) {
        fireTableCellUpdated(pos, 2);
        fireTableCellUpdated(pos, 3);
        fireTableCellUpdated( data.getCount(), 3 );
    }

    public void setEmpId(int empId) {
        this.empId = empId;
    }
}
