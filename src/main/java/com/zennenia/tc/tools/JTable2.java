package com.zennenia.tc.tools;

import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table whose cell editors may be supplied per row by a TableRowEditors
 * before falling back to the column editors.
 */
public class JTable2 extends JTable 
{
    /**
     * May be null; then only the column editors are used.
     */
    protected TableRowEditors re;
    
    public JTable2(){super();}
    public JTable2(int numRows, int numColumns){super(numRows, numColumns);}
    public JTable2(Object[][] rowData, Object[] columnNames){super(rowData, columnNames);}
    public JTable2(TableModel dm){super(dm);}
    public JTable2(TableModel dm, TableColumnModel cm){super(dm, cm);}
    public JTable2(TableModel dm, TableColumnModel cm, ListSelectionModel sm){super(dm, cm, sm);}
    public JTable2(Vector rowData, Vector columnNames){super(rowData, columnNames);}   
    
    public JTable2(TableModel tm, TableColumnModel cm, TableRowEditors re)
    {
        super(tm, cm);
        this.re = re;
    }

    public void setRowEditors(TableRowEditors re)
    {
        this.re = re;
    }

    /**
     * The row editor wins when it returns an editor; null from it falls back to the standard
     * lookup by column.
     */
    @Override
    public TableCellEditor getCellEditor(int row, int col)
    {
        if (re != null)
        {
            TableCellEditor x = re.getCellEditor(row, col);
            if (x != null) return x;
        }

        return super.getCellEditor(row, col);
    }

    /**
     * Supplies the tooltip text of a cell (model row and column); null shows no tooltip.
     */
    public interface ToolTipProvider
    {
        String getToolTipAt(int rowIndex, int colIndex);
    }

    protected ToolTipProvider toolTipProvider;

    public void setToolTipProvider(ToolTipProvider toolTipProvider)
    {
        this.toolTipProvider = toolTipProvider;
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    /**
     * With a provider set, the tooltip comes from it for the cell under the pointer.
     */
    @Override
    public String getToolTipText(MouseEvent event)
    {
        if (toolTipProvider == null)
            return super.getToolTipText(event);
        int row = rowAtPoint(event.getPoint());
        int col = columnAtPoint(event.getPoint());
        if (row < 0 || col < 0)
            return null;
        return toolTipProvider.getToolTipAt(convertRowIndexToModel(row), convertColumnIndexToModel(col));
    }
}
