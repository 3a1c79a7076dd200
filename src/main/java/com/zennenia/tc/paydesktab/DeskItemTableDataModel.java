/*
 * Read-only Swing table model over a PayMenuItemSet. Each row is a menu item, with column 1 the
 * number, 2 the name and 3 the cost. Side-parameter costs depend on the selected employee. setData
 * and setEmpId raise no events, so callers must follow them with fireGlobalUpdate.
 */
package com.zennenia.tc.paydesktab;

import com.zennenia.tc.Common;
import com.zennenia.tc.pay.PayMenuItem;
import com.zennenia.tc.pay.PayMenuItemSet;

import javax.swing.table.AbstractTableModel;

class DeskItemTableDataModel extends AbstractTableModel {

    private PayMenuItemSet data = null;
    private int empId = -1;
    
    public DeskItemTableDataModel() {}
    
    public void setData( PayMenuItemSet newData ) {
        data = newData;
    }
    
    /**
     * Number of elements in table.
     */
    @Override
    public int getRowCount() {
        if (data == null) return 0;
        
        return data.getCount();
    }

    @Override
    public int getColumnCount() {
        // Only columns 1 to 3 carry values; column 0 and every higher column return null.
        return 108;
    }
    

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
    
    @Override
    public Object getValueAt(int row, int column) {
        if (data == null) return null;
        // A row past the end of the set returns null instead of failing.
        if (row >= data.getCount()) return null;
        
        PayMenuItem item = data.getItem(row);
        
        if (column == 1) {
            return item.getNumber();
        } else if (column == 2) {
            return item.getName();
            
        } else if (column == 3) {

            String itemCost = "";
            // FIXED items show their cost parameter as text. SIDEPARAM items show a notation
            // string when no employee is set, or otherwise the cost resolved for that employee.
            // Any other type, or a failed resolution, leaves the cell empty.
            if ( item.getCostType() == PayMenuItem.CostType.FIXED ) {
                itemCost = item.getCostParam1();
            } else if ( item.getCostType() == PayMenuItem.CostType.SIDEPARAM ) {
                // Only the exact value -1 counts as no employee here.
                if (empId == -1) {
                    itemCost = Common.getStr("PayMenuTab.ItemParams.Cost.ByParam.Notation");
                } else {
                    try {
                        itemCost = String.valueOf( PayMenuItem.resolveSideParamAndEmpIdToCost(item.getCostParam1(), empId) );
                    } catch (Exception e) {
                        Common.logException(e);
                    }
                }
            }

            return itemCost;
        
        }
        
        return null;
    }
    
    @Override
    public void setValueAt(Object aValue, int row, int column) { }
    
    
    public void fireGlobalUpdate() {
        fireTableDataChanged();
    }


    /**
     * Linear search returns the first row with the id, or -1 when there is no match or no data.
     */
    public int getElementPosById(int id) {
        if (data == null) return -1;
        
        for (int i=0; i < data.getCount(); i++) {
            if (data.getItem(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public void setEmpId(int empId) {
        this.empId = empId;
    }
    
}
