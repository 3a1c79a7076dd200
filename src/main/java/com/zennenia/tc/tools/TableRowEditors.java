/*
 * Lets a table supply its own cell editor for each cell.
 */
package com.zennenia.tc.tools;

import javax.swing.table.TableCellEditor;

public interface TableRowEditors
{
   public TableCellEditor getCellEditor( int row, int column );
}
