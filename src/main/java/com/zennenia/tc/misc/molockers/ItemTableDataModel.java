/*
 * Adapts the shared MOLockersDataHolder singleton to a Swing table model, so every row count, cell
 * read and cell edit goes straight to MOLockersDataHolder.get(). The status column is read-only,
 * and port, card id and locker edits are normalized before they are stored.
 */
package com.zennenia.tc.misc.molockers;

import javax.swing.table.AbstractTableModel;

//#############################################################################
// Table Model class
//#############################################################################    
class ItemTableDataModel extends AbstractTableModel {

    public ItemTableDataModel() {
        super();
    }
    
     @Override
    public int getRowCount() {        
        // The holder's size is read on each call, so a JTable sees changes only after
        // fireGlobalUpdate.
        return MOLockersDataHolder.get().getHolderSize();
    }

    @Override
    public int getColumnCount() {
        return 108;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        boolean bYes = true;
        // Only the status column refuses edits.
        if (columnIndex == ItemTableColumnModel.COLUMN_STATUS) {
            bYes =  false;
        }
        return bYes;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Rows past the holder's current size give null instead of reaching the holder.
        if (row >= MOLockersDataHolder.get().getHolderSize()) {
            return null;
        }

        if (column > ItemTableColumnModel.COLUMN_COUNT) {
            return null;
        }

        return MOLockersDataHolder.get().getItemField(row, column);
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        // check value type
        if (column == ItemTableColumnModel.COLUMN_PORT) {
            // if port is not-integer, reset it to 0
            try {
                aValue = Integer.parseInt(aValue.toString());
            } catch (NumberFormatException xNFE) {
                aValue = 0;
            }
        } else if (column == ItemTableColumnModel.COLUMN_CFP) {
            // if card id is not in hex, reset it to 0
            try {
                // Hex text is parsed as a long and then narrowed to int, so "FFFFFFFF" becomes
                // 4294967295 and then -1.
                aValue = (int)Long.parseLong((String)aValue, 16);
            } catch (NumberFormatException xNFE) {
                aValue = 0;
            }
        } else if (column == ItemTableColumnModel.COLUMN_LOCKER) {
            // Locker values must already be Integer; anything else is stored as 0.
            if (!(aValue instanceof Integer)) {
                // invalid value -> reset
                aValue = 0;
            }
        }

        // update data in structure
        MOLockersDataHolder.get().setItemField(row, column, aValue);                
    }   

    // should update visible table from outside
    public void fireGlobalUpdate() {        
        // Listeners re-read the row count and every cell.
        fireTableDataChanged();
    }

}
