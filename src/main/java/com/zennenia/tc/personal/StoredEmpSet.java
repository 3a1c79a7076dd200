/*
 * Reads and writes a set of employee ids kept in a configurable table, in one of two layouts
 * chosen by the last setter called: a 0/1 flag column on each employee's row, or rows in a binding
 * table selected by a fixed column value. load and save dispatch on that mode, while saveAppend
 * and saveExclude act only in flag mode. Each operation takes a pooled connection, releases it in
 * finally, and catches exceptions rather than throwing them.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

public class StoredEmpSet
{
	private enum Mode
	{
		/** не задано */
		NOT_SET,
		/** таблица - ID сотрудника, поле таблицы - значение */
		TABLE_BOOL_FIELD,
		/** таблица привязок - ID сотрудника и ID объекта, к которому он привязан */
		BIND_TABLE,
	}

	/**
	 * Stays NOT_SET until one of the two setters runs, so load returns null and the save methods
	 * do nothing.
	 */
	Mode mode = Mode.NOT_SET;

	private String table;

	private String field;

	private String personalIdField;

	private String selectIdField;

	private String selectIdFieldVal;

	public StoredEmpSet()
	{
	}

	/**
	 * Flag mode: each row is identified by personalIdField and marked by field being 1.
	 */
	public void setTableBoolField(String table, String personalIdField, String field)
	{
		this.mode = Mode.TABLE_BOOL_FIELD;
		this.table = table;
		this.personalIdField = personalIdField;
		this.field = field;
	}

	/**
	 * The set is the employees bound in a binding table, e.g. RULEBINDINGS (PERSONAL_ID) rows with
	 * RULE_ID equal to the given value.
	 */
	public void setBindTable(String table, String personalIdField, String selectIdField, String selectIdFieldVal)
	{
		this.mode = Mode.BIND_TABLE;
		this.table = table;
		this.personalIdField = personalIdField;
		this.selectIdField = selectIdField;
		this.selectIdFieldVal = selectIdFieldVal;
	}

	/**
	 * Returns null when no mode is set, and an empty set if the query fails; the error is
	 * logged.
	 */
	public Set<Integer> load()
	{
		if(mode == Mode.TABLE_BOOL_FIELD)
		{
			return loadTableBoolField();
		}
		else if(mode == Mode.BIND_TABLE)
		{
			return loadBindTable();
		}
		else
		{
			return null;
		}
	}

	private Set<Integer> loadTableBoolField()
	{
		Set<Integer> result = new HashSet<>();
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();

			String sQuery;
			// On the PERSONAL table the status is checked directly; other tables keep only ids
			// found among AVAILABLE rows of PERSONAL through a subquery.
			if("PERSONAL".equals(table))
			{
				sQuery = "SELECT " + personalIdField + " FROM " + table + " WHERE " + field + "=1 AND STATUS='AVAILABLE'";
			}
			else
			{
				sQuery = "SELECT " + personalIdField + " FROM " + table + " WHERE " + field + "=1 AND " + personalIdField + " IN (SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE')";
			}

			ResultSet xSqlRes = xSqlConnection.query(sQuery);

			while(xSqlRes.next())
			{
				// The id is read by the column name personalIdField, and the HashSet drops
				// repeated ids.
				result.add(xSqlRes.getInt(personalIdField));
			}
		}
		catch(Exception e)
		{
			Common.logException(e);
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}

		return result;
	}

	public void save(Set<Integer> set)
	{
		if(mode == Mode.TABLE_BOOL_FIELD)
		{
			saveTableBoolField(set);
		}
		else if(mode == Mode.BIND_TABLE)
		{
			saveBindTable(set);
		}
	}

	private Set<Integer> loadBindTable()
	{
		Set<Integer> result = new HashSet<>();
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			// Only selectIdFieldVal is bound as a parameter; the table and column names are
			// inserted into the query text.
			ResultSet xSqlRes = xSqlConnection.query("SELECT " + personalIdField + " FROM " + table + " WHERE " + selectIdField + "=?", selectIdFieldVal);
			while(xSqlRes.next())
			{
				result.add(xSqlRes.getInt(personalIdField));
			}
		}
		catch(Exception e)
		{
			Common.logException(e);
		}
		finally
		{
			SqlPool.release(xSqlConnection);
		}
		return result;
	}

	/**
	 * Replaces the bindings of the selected object with the given ids.
	 */
	private void saveBindTable(Set<Integer> set)
	{
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			// Deletes every row for the selected value and then inserts one row per id, so an
			// empty set leaves the object with no bindings.
			xSqlConnection.update("DELETE FROM " + table + " WHERE " + selectIdField + "=?", selectIdFieldVal);
			String sQuery = "INSERT INTO " + table + " (" + personalIdField + "," + selectIdField + ") VALUES (?,?)";
			for(Integer id: set)
			{
				xSqlConnection.update(sQuery, id, selectIdFieldVal);
			}
		}
		catch(Exception e)
		{
			Common.logException(e);
		}
		finally
		{
			SqlPool.release(xSqlConnection);
		}
	}

	/**
	 * Sets flags for the given ids without clearing others; in binding mode nothing happens.
	 */
	public void saveAppend(Set<Integer> set)
	{
		if(mode == Mode.TABLE_BOOL_FIELD)
		{
			saveAppendTableBoolField(set);
		}
	}

	/**
	 * Clears flags for the given ids only; in binding mode nothing happens.
	 */
	public void saveExclude(Set<Integer> set)
	{
		if(mode == Mode.TABLE_BOOL_FIELD)
		{
			saveExcludeTableBoolField(set);
		}
	}

	private void saveTableBoolField(Set<Integer> set)
	{
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();

			// First clears the flag on every row of the table, so any id not in the set ends up
			// unflagged.
			String sQuery = "UPDATE " + table + " SET " + field + "=0";
			xSqlConnection.update(sQuery);

			StringBuilder sb = new StringBuilder();
			sb.ensureCapacity(10000);
			// n counts ids in the current IN list. For example, 2500 ids produce three UPDATEs
			// with 1000, 1000 and 500 ids, and an empty set issues no second update.
			int n = 0;
			for(int id: set)
			{
				// An empty builder marks the start of a new batch, which needs the UPDATE prefix.
				if(sb.length() < 1)
				{
					sb.append("UPDATE " + table + " SET " + field + "=1 WHERE " + personalIdField + " IN (");
				}
				else
				{
					sb.append(",");
				}
				sb.append(id);
				if(++n >= 1000)
				{
					sb.append(")");
					xSqlConnection.update(sb.toString());
					sb.setLength(0);
					n = 0;
				}
			}
			// Sends the last partial batch, which holds fewer than 1000 ids.
			if(n > 0)
			{
				sb.append(")");
				xSqlConnection.update(sb.toString());
			}
		}
		catch(Exception e)
		{
			Common.logException(e);
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	private void saveAppendTableBoolField(Set<Integer> set)
	{
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();

			// One UPDATE per id; rows of ids not in the set keep their flag.
			String sQuery = "UPDATE " + table + " SET " + field + "=1 WHERE " + personalIdField + "=?";

			for(Integer id: set)
			{
				xSqlConnection.update(sQuery, id);
			}
		}
		catch(Exception e)
		{
			Common.logException(e);
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	private void saveExcludeTableBoolField(Set<Integer> set)
	{
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();

			// One UPDATE per id sets its flag off and leaves all other rows unchanged.
			String sQuery = "UPDATE " + table + " SET " + field + "=false WHERE " + personalIdField + "=?";

			for(Integer id: set)
			{
				xSqlConnection.update(sQuery, id);
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}
}
