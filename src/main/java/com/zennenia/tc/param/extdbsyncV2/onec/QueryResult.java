/*
 * Holds a test-run result decoded from a server message: column names, then rows of cells that
 * each carry a display string, a numeric type and a type description.
 */
package com.zennenia.tc.param.extdbsyncV2.onec;

import com.zennenia.tc.server.Message;

import java.util.ArrayList;

class QueryResult
{
	public static class Cell
	{
		public String valueStr="";
		public int varType=-1;
		public String typeStr="";
		
		public void extract(Message m) throws Message.EndOfBufferException
		{
			valueStr=m.extractStr();
			varType=m.extractInt();
			typeStr=m.extractStr();
		}
		
	}
	
	public static class Row
	{
		public ArrayList<Cell> cells=new ArrayList<Cell>();
	}

	public ArrayList<String> columnNames=new ArrayList<String>();
	public ArrayList<Row> rows=new ArrayList<Row>();
	
	/**
	 * Names are read until an empty string, then a row count, and each row holds one cell per
	 * name; names A, B, "" and count 2 read four cells. A failed read propagates and leaves the
	 * lists partly filled.
	 */
	public void extract(Message m) throws Message.EndOfBufferException
	{
		columnNames.clear();
		rows.clear();
		String s;
		do
		{
			s=m.extractStr();
			if (s.length()>0)
				columnNames.add(s);
		}
		while (s.length()>0);
		int rowsCount=m.extractInt();
		for (int i=0;i<rowsCount;i++)
		{
			Row row=new Row();
			for (int j=0;j<columnNames.size();j++)
			{
				Cell cell=new Cell();
				cell.extract(m);
				row.cells.add(cell);
			}
			rows.add(row);
		}
	}
}
