/*
 * A Swing table model that lists orders taken from the OrdersManager singleton. setOrders reloads
 * the manager, rebuilds the rows, and notifies the table. Completed orders are skipped unless the
 * visibility flag is set. The four columns show number, inv number, status and employee name.
 * search finds the next row whose number contains the given text, wrapping around the list.
 */
package com.zennenia.tc.misc.galsorders;

import com.zennenia.tc.personal.EmpTools;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class OrdersTableDataModel
        extends AbstractTableModel {

    /**
     * The comment field appears in no column and is reachable only through getRow.
     */
    public class Row {
        int number;         // номер заказа
        String invNumber;   // номер потребзаявки
        String status;      // статус
        String comment;     // комментарий
        String emp;         // сотрудник
    }

    private Vector<Row> data = new Vector<Row>();

    /**
     * This flag takes effect only on the next setOrders call.
     */
    private boolean isVisibleCompletedOrders = false;

    @Override
    public Object getValueAt(int row, int column) {
        // A row index out of range yields null rather than an exception, and null strings are
        // shown as "".
        if ((row >= 0) && (row < data.size())) {
            Row r = data.get(row);
            if (column == 0) {
                return r.number;
            }
            if (column == 1) {
                return r.invNumber == null ? "" : r.invNumber;
            }
            if (column == 2) {
                return r.status == null ? "" : r.status;
            }
            if (column == 3) {
                return r.emp == null ? "" : r.emp;
            }
            return null;
        }
        return null;
    }

    @Override
    public int getColumnCount() {
        /*
        0 - Номер
        1 - Номер потребзаявки
        2 - Статус
        3 - Сотрудник
        */
        return 4;
    }

    public Row getRow(int idx) {
        if ((idx >= 0) && (idx < data.size())) {
            return data.get(idx);
        }
        return null;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    /**
     * The rows are not rebuilt here, so call setOrders afterwards.
     */
    public void setVisibleCompletedOrders(boolean bIsVisibleCompletedOrders) {
        this.isVisibleCompletedOrders = bIsVisibleCompletedOrders;
    }

    public void setOrders() {
        // The manager is reloaded first, so each rebuild reflects current order data.
        OrdersManager.get().reload();

        data.clear();
        for (Order ord : OrdersManager.get().getOrders()) {
            if ((ord.getStatus()==Order.Status.COMPLETED)&&(!isVisibleCompletedOrders)) {
                continue;
            }
            Row row = new Row();
            row.number = ord.getNumber();
            row.invNumber = ord.getInvNumber();
            row.status = ord.getStatus().toString();
            row.comment = ord.getComment();
            row.emp = EmpTools.getNameEmpById(ord.getEmpId());
            data.add(row);
        }

        fireTableDataChanged();
    }

    /**
     * The scan starts just after idx0 and wraps around, testing idx0 itself last. For example,
     * with 5 rows and iBeginIdx 3, it checks 4, 0, 1, 2 and then 3. With -1 or 0, it checks 1 to 4
     * and then 0. An empty search text matches the first row checked, because indexOf("") is 0.
     */
    public int search(int iBeginIdx, String sNumber) {
        // iBeginIdx:   с какой позиции начинать искать
        // sNumber:     номер в виде строки, который необходимо найти
        sNumber = sNumber.trim().toLowerCase();
        if (data.isEmpty()) {
            return -1;
        }
        int idx0 = 0;
        if ((iBeginIdx!=-1)&&(iBeginIdx>0)&&(iBeginIdx<data.size())) {
            idx0 = iBeginIdx;
        }
        int idx = idx0+1;
        if (idx>=data.size()) idx = 0;
        while(idx!=idx0) {
            if (idx < data.size()) {
                Integer iNumber = data.get(idx).number;
                if (iNumber.toString().indexOf(sNumber) != -1) {
                    return idx;
                }
            }
            idx++;
            if (idx>=data.size()) idx = 0;
        }
        // When the loop exits, idx equals idx0, so this tests the start row last.
        Integer iNumber = data.get(idx).number;
        if (iNumber.toString().indexOf(sNumber) != -1) {
            return idx0;
        }
        return -1;
    }

}
