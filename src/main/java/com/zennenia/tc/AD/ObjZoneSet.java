/*
 * Loads every ADOBJZONES row for one object id into memory. Callers can then count, index, search
 * by zone and drop entries, and none of this touches the database.
 */
package com.zennenia.tc.AD;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.Vector;

public class ObjZoneSet {
	private Vector<ObjZone>	data	= new Vector<>();

	public ObjZoneSet() {
	}

	/**
	 * Any failure is logged and then thrown as an unchecked exception, so callers never take an incomplete set as complete.
	 */
	public void loadForEmp(int empId) {
		SqlConnection sqlConnection = null;
		// The old contents are cleared before the query, so a reload never mixes in rows from an
		// earlier load.
		data.clear();
		try {
			sqlConnection = SqlPool.alloc();
			String query = String.format("SELECT * FROM ADOBJZONES WHERE OBJID=%d",empId);
			ResultSet sqlRes = sqlConnection.query(query);
			while (sqlRes.next())
				data.add(new ObjZone(sqlRes));
		}
		catch (Exception e) {
			Common.logException(e);
			throw new RuntimeException(e);
		}
		finally {
			// This runs on both success and failure; sqlConnection is still null here if alloc
			// itself threw.
			SqlPool.release(sqlConnection);
		}
	}

	public int getCount() {
		return data.size();
	}

	public ObjZone getItem(int index) {
		return data.get(index);
	}

	/**
	 * Linear scan that returns the first entry with this zone id, or null when none matches.
	 */
	public ObjZone findByZoneId(int zoneId) {
		for (ObjZone x : data)
			if (x.getZoneId() == zoneId)
				return x;
		return null;
	}

	public void remove(ObjZone x) {
		data.remove(x);
	}
}
