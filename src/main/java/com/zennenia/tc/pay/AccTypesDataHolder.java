/*
 * Caches the PAYACCTYPES rows as AccType objects, which updateFromDb reloads. It answers lookups
 * by position or by id, and builds a comma-separated list of names for a set of ids.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.Set;
import java.util.Vector;

public class AccTypesDataHolder
{
	private Vector<AccType> data = new Vector<AccType>();
	
	public void updateFromDb()
	{
		SqlConnection xSqlConnection = null;
		data.clear();
		try
		{
			xSqlConnection = SqlPool.alloc();
			ResultSet sqlRes = xSqlConnection.query("SELECT * FROM PAYACCTYPES");
			while(sqlRes.next())
			{
				data.add(new AccType(sqlRes));
			}
		}
		catch(Exception e)
		{
			// Any exception ends loading without a report and keeps the rows read before it; the
			// finally block still returns the connection to the pool.
			return;
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
	
	public int getCount()
	{
		return data.size();
	}
	
	public AccType getItem(int index)
	{
		return data.get(index);
	}
	
	public AccType getItemById(int id)
	{
		for (AccType x : data)
		{
			if (x.getId()==id) return x;
		}
		return null;
	}
	
	public String getNameById(int id)
	{
		for (AccType x : data)
		{
			if (x.getId()==id) return x.getName();
		}
		return null;
	}
	
	public String getAccTypeNamesList(Set<Integer> accTypes)
	{
		StringBuilder sb = new StringBuilder(100);

		for (Integer accTypeId : accTypes)
		{
			AccType accType = getItemById(accTypeId);
			if (accType != null)
			{
				if (sb.length() > 0) sb.append(", ");
				sb.append(accType.toString());
			}
		}
		// An empty set, or one whose ids all miss, yields the localized placeholder; for example,
		// {7, 99} with only 7 known gives just type 7's toString text.
		if (sb.length() == 0)
		{
			sb.append(Common.getStr("common.noInBrackets"));
		}
		return sb.toString();
	}
}
