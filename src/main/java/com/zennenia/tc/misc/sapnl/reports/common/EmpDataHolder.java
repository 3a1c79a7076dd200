/*
 * Loads EMP rows with status AVAILABLE from PERSONAL into a map keyed by ID, optionally limited to
 * a set of ids. A count query runs first so that each loaded row can be reported to an optional
 * listener as a percentage. The pooled connection is released in finally, even when a query
 * throws.
 */
package com.zennenia.tc.misc.sapnl.reports.common;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EmpDataHolder {

	public interface EmpDataHolderLoadProgressListener {
		public void onEmpDataHolderLoadProgress(double progress);
	}

	/**
	 * Repeated loads add or overwrite entries; the map is never cleared.
	 */
	private Map<Integer, EmpData> data = new HashMap<>();
	private EmpDataHolderLoadProgressListener listener;

	public void setLoadProgressListener(EmpDataHolderLoadProgressListener listener) {
		this.listener = listener;
	}

	private void fireLoadProgress(double progress) {
		if (listener != null) listener.onEmpDataHolderLoadProgress(progress);
	}

	public void load(Set<Integer> staff) throws SQLException {

		Tools.trace("staff=" + (staff == null? "NULL" : staff.toString()));

		SqlConnection connection = SqlPool.alloc();

		try {
			String where = "";

			// Set.toString gives "[1, 2, 3]", and stripping the brackets leaves "1, 2, 3" for the
			// IN list. A null set means no id filter.
			if (staff != null) {
				where = " AND ID IN (" + staff.toString().substring(1, staff.toString().length()-1) + ")";
			}

			ResultSet r = null;
			int rowCount = 0, processedRowCount = 0;

			// The count uses the same filter as the row query, so progress reaches 100 at the last
			// row.
			r = connection.query("SELECT COUNT(*) AS COUNT FROM " +
				"PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE'" + where);
			r.next();
			rowCount = r.getInt("COUNT");

			Tools.trace("rowCount=" + rowCount);

			fireLoadProgress(0);

			r = connection.query("SELECT ID,NAME,TABID FROM " +
				"PERSONAL WHERE TYPE='EMP' AND STATUS='AVAILABLE'" + where);

			while (r.next()) {

				int id = r.getInt("ID");
				String name = Common.bytesToStr(r.getBytes("NAME"));
				String tabid = Common.bytesToStr(r.getBytes("TABID"));

				data.put(id, new EmpData(name, tabid));

				processedRowCount++;

				// For example, 3 of 4 rows processed gives 75.0.
				double progress = (100.0 * processedRowCount) / rowCount;
				fireLoadProgress(progress);

				Tools.trace("new emp added. id=" + id + ". " + "name=[" + name + "]. " +
							"tabid=[" + tabid + "]. " + "progress now = " + progress);
			}
			// Fired after the loop so listeners see 100 even when no rows matched.
			fireLoadProgress(100);
		}
		finally {
			SqlPool.release(connection); connection = null;
		}
	}

	public Set<Integer> staff() {
		// This is the map's live key view, so it reflects later loads.
		return data.keySet();
	}

	public EmpData get(int id) {
		return data.get(id);
	}
}
