package com.zennenia.tc.tools;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static functions to work with data in the database
 */
public class DbCommonRequests {

	/**
	 * Reading a list of ids from the DB based on the query
	 *
	 * @param query - a string with a query whose result contains only id
	 * @return - list (set) of read ids
	 */
	public static HashSet<Integer> readSetFromDb(String query, Object... queryParams) throws SQLException {
		HashSet<Integer> r = new HashSet<>();
		if (query == null || query.isEmpty())
			return r;
		// The column name is taken as the second space-separated token, so the query must start
		// with "SELECT <column> ". A single space is required, because a double space yields an
		// empty token.
		String field = query.trim().split(" ")[1];
		ResultSet resultSet = SqlConnection.staticQuery(query, queryParams);
		while (resultSet.next()) {
			r.add(resultSet.getInt(field));
		}
		return r;
	}

	/**
	 * Reading mappings from the DB based on the query
	 *
	 * @param query - a string with a query whose result looks like key-value
	 * @return - map of read ids
	 */
	public static Map<Integer, Set<Integer>> readSetsFromDb(String query) throws SQLException {
		HashMap<Integer, Set<Integer>> r = new HashMap<>();
		if (query == null || query.isEmpty())
			return r;
		// The key and value columns are the second and third word tokens, for example "SELECT a, b
		// FROM t". Words before SELECT or qualified names such as t.a would shift these tokens.
		String key = query.trim().split("\\W+")[1];
		String value = query.trim().split("\\W+")[2];
		ResultSet resultSet = SqlConnection.staticQuery(query);
		while (resultSet.next()) {
			// Each key collects every value from its rows, and duplicate values collapse into the
			// set.
			r.computeIfAbsent(resultSet.getInt(key), k -> new HashSet<>()).add(resultSet.getInt(value));
		}
		return r;
	}

	/**
	 * Reading a list of ids from the DB based on the table name, key field name and key value
	 *
	 * @param sTable     - table name
	 * @param sKeyField  - key field name
	 * @param iKeyValue  - key value
	 * @param sValueField - attribute field name
	 * @return - list (set) of read ids
	 */
	public static HashSet<Integer> readSetFromDb(String sTable, String sKeyField, int iKeyValue, String sValueField) throws SQLException {
		HashSet<Integer> r = new HashSet<> ();
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			// Table and field names are joined into the SQL text as given, so callers must pass
			// plain identifiers.
			String sQuery = "SELECT " + sValueField + " FROM " + sTable + " WHERE " + sKeyField + "=" + iKeyValue;
			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			while (xSqlRes.next ()) {
				r.add(xSqlRes.getInt(sValueField));
			}
		} finally {
			SqlPool.release (xSqlConnection);
		}
		return r;
	}

	/**
	 * Writing a list of ids to the DB based on a table name, a key field name, and a key value
	 *
	 * @param sTable    - table name
	 * @param sKeyField - key field name
	 * @param iKeyValue - key value
	 * @param sValueField - attribute field name
	 * @param xSet      - list (set) of ids
	 */
	public static void writeSetToDb(String sTable, String sKeyField, int iKeyValue, String sValueField, Set<Integer> xSet) throws SQLException {
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			// The key's rows are deleted first and then the set is inserted, so the stored rows
			// end up equal to xSet. An empty set leaves no rows for the key. No transaction is
			// visible here, so a failure partway leaves a partial state.
			xSqlConnection.update("DELETE FROM " + sTable + " WHERE " + sKeyField + "=" + iKeyValue);
			for (Integer x : xSet) {
				xSqlConnection.update("INSERT INTO " + sTable + " (" + sKeyField + "," + sValueField + ") VALUES (" + iKeyValue + "," + x + ")");
			}
		} finally {
			SqlPool.release (xSqlConnection);
		}
	}

	/**
	 * Removing a record from the DB based on a table name, a key field name, and a key value
	 *
	 * @param sTable    - table name
	 * @param sKeyField - key field name
	 * @param iKeyValue - key value
	 */
	public static void deleteByIdFromDb(String sTable, String sKeyField, int iKeyValue) throws SQLException {
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			xSqlConnection.update("DELETE FROM " + sTable + " WHERE " + sKeyField + "=" + iKeyValue);
		} finally {
			SqlPool.release (xSqlConnection);
			xSqlConnection = null;
		}
	}

	public static void deleteSetFromDb(String table, String keyField, int keyValue, String valueField, HashSet<Integer> set) throws SQLException {
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			for (Integer x : set) {
				// Runs one DELETE per id on a single pooled connection. An empty set issues
				// nothing.
				xSqlConnection.update("DELETE FROM " + table + " WHERE " + keyField + "=" + keyValue + " AND " + valueField + " = " + x);
			}
		} finally {
			SqlPool.release (xSqlConnection);
		}
	}
	/**
	 * Removing a set of records from the DB at table names, key field name and set value
	 */
	public static void deleteSetFromDb(String sTable, String sKeyField, HashSet<Integer> xIdSet) throws SQLException {
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			for (Integer x : xIdSet) {
				xSqlConnection.update("DELETE FROM "+ sTable + " WHERE " + sKeyField + "=" + x);
			}
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	/**
	 * The function reads a list of id entries from the DB based on the table name, id field name, bool field name.
	 * Search by field boolean true or false (depending on the parameter).
	 *
	 * @param sTable        - table name
	 * @param sIdField      - id field name
	 * @param sBooleanField - field name, the value in which is 1 or 0
	 * @param doFindEnabled - searching for true (1) or for false (0)
	 * @return - list of found ids
	 */
	private static HashSet<Integer> readIdSetOfEnabledDisabledFromDb(String sTable, String sIdField, String sBooleanField, boolean doFindEnabled) throws SQLException {
		HashSet<Integer> r = new HashSet<>();
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			String sQuery = "SELECT " + sIdField + " FROM " + sTable + " WHERE " + sBooleanField + "=" + (doFindEnabled ? 1 : 0);
			ResultSet xSqlRes = xSqlConnection.query(sQuery);
			while (xSqlRes.next()) {
				r.add(xSqlRes.getInt(sIdField));
			}
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		return r;
	}

	/**
	 * The function reads a list of enabled id from the DB based on the table name, id field name, bool field name.
	 *
	 * @param sTable        - table name
	 * @param sIdField      - id field name
	 * @param sBooleanField - field name, the value in which is 1 or 0
	 * @return - list of found ids
	 */
	public static HashSet<Integer> readIdSetOfEnabledFromDb(String sTable, String sIdField, String sBooleanField) throws SQLException {
		return readIdSetOfEnabledDisabledFromDb(sTable, sIdField, sBooleanField, true);
	}

	/**
	 * The function reads a list of disabled id from the DB based on the table name, id field name, bool field name.
	 *
	 * @param sTable        - table name
	 * @param sIdField      - id field name
	 * @param sBooleanField - field name, the value in which is 1 or 0
	 * @return - list of found ids
	 */
	public static HashSet<Integer> readIdSetOfDisabledFromDb(String sTable, String sIdField, String sBooleanField) throws SQLException {
		return readIdSetOfEnabledDisabledFromDb(sTable, sIdField, sBooleanField, false);
	}

	/**
	 * The function takes an id sequence and writes it to the DB depending on the type of the boolean parameter.
	 * All other records get the opposite value. That is, the function first sets the flag of every record
	 * to the opposite value, then sets the requested value for the entries whose id are in the list.
	 *
	 * @param sTable        - table name
	 * @param sIdField      - id field name
	 * @param sBooleanField - flag field name
	 * @param doSetEnabled  - if true, it must set the flag to true, otherwise to false
	 * @param xIdSet        - sequence of records for which flag processing must be performed.
	 */
	private static void writeEnabledDisabledOfIdSetToDb(String sTable, String sIdField, String sBooleanField, boolean doSetEnabled, Set<Integer> xIdSet) throws SQLException {
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			// The first statement gives every row of the table the opposite flag, not just the
			// rows in the set. The loop then flips the listed ids, so only those ids end up with
			// the requested value.
			xSqlConnection.update("UPDATE " + sTable + " SET " + sBooleanField + "=" + (doSetEnabled ? 0 : 1));
			for (Integer x : xIdSet) {
				xSqlConnection.update("UPDATE " + sTable + " SET " + sBooleanField + "=" + (doSetEnabled ? 1 : 0) + " WHERE " + sIdField + "=" + x);
			}
		} finally {
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	/**
	 * Write positive flag for a sequence of id
	 *
	 * @param sTable        - table name
	 * @param sIdField      - id field name
	 * @param sBooleanField - flag field name
	 * @param xIdSet        - sequence of records for which flag processing must be performed.
	 */
	public static void writeEnabledOfIdSetToDb(String sTable, String sIdField, String sBooleanField, Set<Integer> xIdSet) throws SQLException {
		writeEnabledDisabledOfIdSetToDb(sTable, sIdField, sBooleanField, true, xIdSet);
	}

	/**
	 * Write negative flag for a sequence of id
	 *
	 * @param sTable        - table name
	 * @param sIdField      - id field name
	 * @param sBooleanField - flag field name
	 * @param xIdSet        - sequence of records for which flag processing must be performed.
	 */
	public static void writeDisabledOfIdSetToDb(String sTable, String sIdField, String sBooleanField, Set<Integer> xIdSet) throws SQLException {
		writeEnabledDisabledOfIdSetToDb(sTable, sIdField, sBooleanField, false, xIdSet);
	}

	public static void writeEnabledOfIdSetToDb(String sTable, String sIdField, String sBooleanField, Integer[] xIdSet) throws SQLException {
		HashSet<Integer> tempSet = new HashSet<>();
		// A null array is treated as empty, which after the table-wide update leaves every row
		// disabled.
		if (xIdSet != null)
			for (int id : xIdSet)
				tempSet.add(id);
		writeEnabledOfIdSetToDb(sTable, sIdField, sBooleanField, tempSet);
	}

	public static void writeDisabledOfIdSetToDb(String sTable, String sIdField, String sBooleanField, Integer[] xIdSet) throws SQLException {
		HashSet<Integer> tempSet = new HashSet<>();
		// This overload iterates without a null check, so a null array or a null element throws.
		for (int id : xIdSet) {
			tempSet.add(id);
		}
		writeDisabledOfIdSetToDb(sTable, sIdField, sBooleanField, tempSet);
	}

}
