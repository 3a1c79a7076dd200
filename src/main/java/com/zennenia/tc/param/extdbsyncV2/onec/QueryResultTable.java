/*
 * Shows a QueryResult as a read-only table inside a scroll pane. Each setValue call builds a
 * column model from the names, a data model over the result's row list and a new table, then
 * replaces the viewport content with them; until the first call the pane is empty. Cells show
 * their value string, and hovering over a cell shows its type string as a tooltip.
 */
package com.zennenia.tc.param.extdbsyncV2.onec;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

class QueryResultTable extends JScrollPane
{

// Наша таблица
	
	private JTable table;
	private TableColumnModel columnModel;
	private TableDataModel dataModel;
	
// ColumnModel
	
   private static class TableColumnModel extends DefaultTableColumnModel
   {
	   public TableColumnModel(ArrayList<String> columnNames)
	   {
		   int idx=0;
		   for (String columnName:columnNames)
		   {
			   // Column i is bound to model index i, matching the order of cells within each row.
			   TableColumn column=new TableColumn(idx++);
			   column.setHeaderValue(columnName);
			   addColumn(column);
		   }
	   }
   }

// model
   
	private static class TableDataModel extends AbstractTableModel
	{
		private ArrayList<QueryResult.Row> rows;
		
		public TableDataModel(ArrayList<QueryResult.Row> rows)
		{
			// Keeps the caller's list itself, not a copy.
			this.rows=rows;
		}
		
		@Override
		public int getRowCount()
		{
			return rows.size();
		}
		
		@Override
		public int getColumnCount()
		{
			return 108;
		}
		
		@Override
		public boolean isCellEditable(int rowIndex,int colIndex)
		{
			return false;
		}
		
		@Override
		public Object getValueAt(int rowIndex,int colIndex)
		{
			// Out-of-range indexes, including rows with fewer cells than columns, yield null,
			// which is shown as an empty cell.
			if (rowIndex<0||rowIndex>=rows.size())
				return null;
			QueryResult.Row row=rows.get(rowIndex);
			if (colIndex<0||colIndex>=row.cells.size())
				return null;
			return row.cells.get(colIndex).valueStr;
		}
		
		@Override
		public void setValueAt(Object o,int rowIndex,int colIndex)
		{
		}
		
	}
	
// table

   class Table extends JTable
   {
   	public Table(TableDataModel dataModel,TableColumnModel columnModel)
   	{
   		super(dataModel,columnModel);
   	}
   	
   	@Override
   	public String getToolTipText(MouseEvent e)
   	{
			String tip=null;
			Point p=e.getPoint();
			int rowIndex=rowAtPoint(p);
			int colIndex=columnAtPoint(p);
			TableDataModel m=(TableDataModel)getModel();
			if (rowIndex<0||rowIndex>=m.rows.size())
				return null;
			QueryResult.Row row=m.rows.get(rowIndex);
			if (colIndex<0||colIndex>=row.cells.size())
				return null;
			return row.cells.get(colIndex).typeStr;
   	}
   	
   }
   
// Конструктор
	
	public QueryResultTable()
	{
		
	}
	
// Задать значение
	
	public void setValue(QueryResult value)
	{
		columnModel=new TableColumnModel(value.columnNames);
		dataModel=new TableDataModel(value.rows);
		table=new Table(dataModel,columnModel);
		
		// Any non-null text registers the table for tooltips; the text actually shown comes from
		// getToolTipText, which returns the hovered cell's typeStr.
		table.setToolTipText("toolTip");
		
		getViewport().removeAll();
		getViewport().add(table);
		
		revalidate();
		repaint();
	}

}
