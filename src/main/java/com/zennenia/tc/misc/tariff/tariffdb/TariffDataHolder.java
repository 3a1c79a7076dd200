/*
 * Caches the tariff rows whose status is AVAILABLE in one shared in-memory list; updateFromDb
 * refills it from a pooled connection, and callers then read entries by position or by id.
 */
package com.zennenia.tc.misc.tariff.tariffdb;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.util.Vector;

public class TariffDataHolder {
	private static TariffDataHolder instance = new TariffDataHolder();
	private Vector<Tariff> data = new Vector<>();

	private TariffDataHolder() {
	}

	public static TariffDataHolder get() {
		return instance;
	}

	public void updateFromDb() {
		SqlConnection xSqlConnection = null;
		// The cache is replaced only after the whole query has been read, so a failure keeps the previous contents.
		Vector<Tariff> fresh = new Vector<>();
		try {
			xSqlConnection = SqlPool.alloc();
			ResultSet sqlRes = xSqlConnection.query("SELECT * FROM SP_SRT_TARIFFS WHERE STATUS='AVAILABLE'");
			while (sqlRes.next()) {
				fresh.add(new Tariff(sqlRes));
			}
			data.clear();
			data.addAll(fresh);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * The index must lie in 0 to getCount() minus 1, or Vector.get throws.
	 */
	public Tariff getItem(int index) {
		return data.get(index);
	}

	/**
	 * Linear scan: with duplicate ids the earliest entry wins, and an unknown id yields null.
	 */
	public Tariff getItemById(int id) {
		for (Tariff x : data) {
			if (x.getId() == id) {
				return x;
			}
		}
		return null;
	}
}
