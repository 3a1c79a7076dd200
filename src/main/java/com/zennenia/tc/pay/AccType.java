/*
 * Describes a payment account type (name, unit, value step, credit and whether it is created by
 * default) and saves it to PAYACCTYPES. An id of -1 marks a type that is not yet stored: insertNew
 * assigns the generated id, commit does nothing until then, and delete resets the id to -1 after
 * removing the type and the rows that refer to it.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class AccType
{
	private int id = -1;
	private String name;
	private String unitName = "";
	private double valueStep = 1.0;
	private double credit = 0.00;
	private boolean createByDefault = true;

	public AccType()
	{

	}

	public AccType(ResultSet row)
			throws SQLException
	{
		id = row.getInt("ID");
		name = Common.bytesToStr(row.getBytes("NAME"));
		unitName = Common.bytesToStr(row.getBytes("UNITNAME"));
		// The numeric columns are read as text and parsed, so a NULL or non-numeric value makes
		// Double.valueOf throw.
		valueStep = Double.valueOf(row.getString("VALUESTEP"));
		credit = Double.valueOf(row.getString("CREDIT"));
		createByDefault = row.getBoolean("CREATE_BY_DEFAULT");
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value;
	}

	public String getUnitName()
	{
		return unitName;
	}

	public void setUnitName(String value)
	{
		unitName = value;
	}

	public double getValueStep()
	{
		return valueStep;
	}

	public void setValueStep(double value)
	{
		valueStep = value;
	}

	public double getCredit()
	{
		return credit;
	}

	public void setCredit(double value)
	{
		credit = value;
	}

	public boolean getCreateByDefault()
	{
		return createByDefault;
	}

	public void setCreateByDefault(boolean value)
	{
		createByDefault = value;
	}

	public void commit()
			throws SQLException
	{
		if (id == -1) return;

		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			// A null Locale means no localization, so %f writes a dot decimal point with six
			// digits: 0.5 becomes 0.500000. The name and unitName values go in as bound parameters
			// instead.
			String query = String.format((Locale) null, "UPDATE PAYACCTYPES SET NAME=?,UNITNAME=?,VALUESTEP=%f,CREDIT=%f,CREATE_BY_DEFAULT=%d WHERE ID=%d", new Object[]{
					Double.valueOf(valueStep),
					Double.valueOf(credit), Integer.valueOf(createByDefault ? 1 : 0), Integer.valueOf(id)});
			xSqlConnection.update(query, name, unitName);
		}
		finally
		{
			SqlPool.release(xSqlConnection);
		}
	}

	public void insertNew()
			throws SQLException
	{
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			String query = String.format((Locale) null, "INSERT INTO PAYACCTYPES %s VALUES %s", new Object[]{
					"(NAME,UNITNAME,VALUESTEP,CREDIT,CREATE_BY_DEFAULT)",
					"(?,?," + String.format((Locale) null, "%f,%f,%d", new Object[]{
							Double.valueOf(valueStep), Double.valueOf(credit), Integer.valueOf(createByDefault ? 1 : 0)}) + ")"});

			xSqlConnection.update(query, name, unitName);
			// Reads the generated id through the same connection that did the insert, before that
			// connection goes back to the pool.
			id = xSqlConnection.queryLastAutoId("PAYACCTYPES");
		}
		finally
		{
			SqlPool.release(xSqlConnection);
		}
	}

	public void delete()
			throws SQLException
	{
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			// Rows that refer to this type are handled before the type itself. Its accounts and
			// menu-item links are deleted, and menu items that used it as INCACC_TYPEID are reset
			// to -1.
			String query = String.format((Locale) null, "DELETE FROM PAYACCS WHERE TYPEID=%d", new Object[]{Integer.valueOf(id)});
			xSqlConnection.update(query);
			query = String.format((Locale) null, "DELETE FROM PAYMENUITEMACCTYPES WHERE TYPEID=%d", new Object[]{Integer.valueOf(id)});
			xSqlConnection.update(query);
			query = String.format((Locale) null, "UPDATE PAYMENUITEMS SET INCACC_TYPEID=-1 WHERE INCACC_TYPEID=%d", new Object[]{Integer.valueOf(id)});

			xSqlConnection.update(query);
			query = String.format((Locale) null, "DELETE FROM PAYACCTYPES WHERE ID=%d", new Object[]{Integer.valueOf(id)});
			xSqlConnection.update(query);
			id = -1;
		}
		finally
		{
			SqlPool.release(xSqlConnection);
		}
	}

	public String toString()
	{
		return name;
	}

	/**
	 * Identity is the id alone, so two unsaved types (both id -1) compare equal and hash alike.
	 */
	public int hashCode()
	{
		return id;
	}

	public boolean equals(Object obj)
	{
		if (obj == null) return false;
		if (!(obj instanceof AccType)) return false;
		AccType objImpl = (AccType) obj;
		return id == objImpl.id;
	}
}
