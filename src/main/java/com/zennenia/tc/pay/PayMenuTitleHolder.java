package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.Vector;

/**
 * In-memory list of all pay menu titles, filled by updateFromDb.
 */
public class PayMenuTitleHolder
{
	private Vector<PayMenuTitle> data = new Vector<PayMenuTitle>();

	/**
	 * Rows are collected into a new list and swapped in at the end, so readers see the old list
	 * until then. After an error the partly read list still replaces the old one.
	 */
	public void updateFromDb()
	{
		Vector<PayMenuTitle> newData = new Vector<PayMenuTitle>();
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			// Positions follow name order, so the indexes from getPosById can change after each
			// update.
			ResultSet sqlRes = xSqlConnection.query("SELECT ID,NAME FROM PAYMENUS ORDER BY NAME");
			while (sqlRes.next())
				newData.add(new PayMenuTitle(sqlRes));
		}
		catch (Exception e)
		{
			Common.logException(e);
		}
		finally
		{
			SqlPool.release(xSqlConnection);
		}
		data = newData;
	}

	public int getCount()
	{
		return data.size();
	}

	public PayMenuTitle getItem(int index)
	{
		return data.get(index);
	}

	/**
	 * Returns the position of the title with this id, or -1.
	 */
	public int getPosById(int id)
	{
		for (int i = 0; i < data.size(); i++)
			if (data.get(i).getId() == id)
				return i;
		return -1;
	}
}
