/*
 * A tariff row from SP_SRT_TARIFFS with three-band time pricing, plus methods that write it back.
 * An id of -1 marks an object with no stored row: insertNew creates one and takes the generated
 * id, commit updates the row and does nothing while id is -1, and delete marks the row DELETED and
 * resets id to -1. Each database method allocates its own pooled connection and releases it in
 * finally. Equality and hashing use only the id, and calculateCost turns a duration into a price
 * from the band limits t1 and t2, rates s1 to s3 and unit sizes d1 to d3.
 */
package com.zennenia.tc.misc.tariff.tariffdb;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class Tariff {

	private int id = -1;
	private String name;
	private int number = 0;
	private int t1 = 0;
	private int t2 = 0;
	private double s1 = 0;
	private double s2 = 0;
	private double s3 = 0;
	/**
	 * Unit sizes used as divisors in calculateCost; they default to 60.
	 */
	private int d1 = 60;
	private int d2 = 60;
	private int d3 = 60;

	public Tariff() { }

	public Tariff(ResultSet row) throws SQLException {
		id = row.getInt("ID");
		name = Common.bytesToStr(row.getBytes("NAME"));
		number = row.getInt("NUMBER");
		t1 = row.getInt("T1");
		t2 = row.getInt("T2");
		// Rates are read as text and parsed, so a non-numeric value throws NumberFormatException
		// and a NULL column throws NullPointerException.
		s1 = Double.valueOf(row.getString("S1"));
		s2 = Double.valueOf(row.getString("S2"));
		s3 = Double.valueOf(row.getString("S3"));
		d1 = row.getInt("D1");
		d2 = row.getInt("D2");
		d3 = row.getInt("D3");
	}

	public int getId() { return id; }
	public void setId(int value) { id = value; }
	public String getName() { return name; }
	public void setName(String value) { name = value; }
	public int getNumber() { return number; }
	public void setNumber(int value) { number = value; }
	public int getT1() { return t1; }
	public void setT1(int value) { t1 = value; }
	public int getT2() { return t2; }
	public void setT2(int value) { t2 = value; }
	public double getS1() { return s1; }
	public void setS1(double value) { s1 = value; }
	public double getS2() { return s2; }
	public void setS2(double value) { s2 = value; }
	public double getS3() { return s3; }
	public void setS3(double value) { s3 = value; }
	public int getD1() { return d1; }
	public void setD1(int value) { d1 = value; }
	public int getD2() { return d2; }
	public void setD2(int value) { d2 = value; }
	public int getD3() { return d3; }
	public void setD3(int value) { d3 = value; }

	public void commit() throws SQLException {
		if (id == -1) {
			return;
		}
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			// A null Locale makes the formatter apply no localization, so %f always writes a dot
			// decimal with six digits (1.5 becomes 1.500000) that SQL accepts; only NAME is a
			// bound parameter.
			String query = String.format((Locale)null, "UPDATE SP_SRT_TARIFFS SET NAME=?," +
					"NUMBER=%d,T1=%d,T2=%d,S1=%f,S2=%f,S3=%f,D1=%d,D2=%d,D3=%d WHERE ID=%d",
					number, t1, t2, s1, s2, s3, d1, d2, d3, id);
			xSqlConnection.update(query, name);
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}

	public void insertNew() throws SQLException {
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			String query = String.format((Locale)null, "INSERT INTO SP_SRT_TARIFFS " +
					"(NAME,STATUS,NUMBER,T1,T2,S1,S2,S3,D1,D2,D3) VALUES " +
					"(?,'AVAILABLE',%d,%d,%d,%f,%f,%f,%d,%d,%d)",
					number, t1, t2, s1, s2, s3, d1, d2, d3);
			xSqlConnection.update(query, name);
			// Storing the generated id lets later commit and delete target the new row; as
			// hashCode returns id, the object changes its hash here.
			id = xSqlConnection.queryLastAutoId("SP_SRT_TARIFFS");
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}

	public void delete() throws SQLException {
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			// Soft delete: the row is kept with STATUS DELETED.
			String query = String.format((Locale)null, "UPDATE SP_SRT_TARIFFS SET STATUS='DELETED' WHERE ID=%d", id);
			xSqlConnection.update(query);
			id = -1;
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}



	@Override
	public String toString() {
		return name;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Tariff)) {
			return false;
		}
		Tariff objImpl = (Tariff)obj;
		return id == objImpl.id;
	}

	/**
	 * Example with t1=60, t2=120, s1=1, s2=2, s3=3 and all d=60: t=30 gives 1*ceil(0.5)=1; t=90
	 * gives 2*ceil(1.5)=4; t=150 gives 2*ceil(120/60)=4 plus 3*ceil(30/60)=3, total 7. Below t1
	 * the whole duration is billed at s1, and from t1 up to t2 the whole duration is billed at s2.
	 * Negative durations cost 0.
	 */
	public double calculateCost(int t) {
		if (t < 0) {
			return 0;
		}
		if (t < t1) {
			return s1 * Math.ceil((double)t / d1);
		}
		if (t < t2) {
			return s2 * Math.ceil((double)t / d2);
		}
		return s2 * Math.ceil((double)t2 / d2) + s3 * Math.ceil(((double)t - t2) / d3);
	}
}
