package com.zennenia.tc.parking.tariff;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.parking.tariff.TariffPartDaytimeHolder.Daytime;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One part of a parking tariff (a row of PARKING_TARIFF_PARTS) with the daytime intervals it
 * covers on each weekday. Durations T and D are minutes: the first T1 minutes are charged S1 per
 * started D1 minutes, the next T2 minutes S2 per started D2 minutes, the rest S3 per started D3
 * minutes. An id of -1 means the part has not been saved yet.
 */
public class TariffPart
{
	private int id = -1;
	private int tariffId;
	private String name;
	private int t1 = 0, t2 = 0;
	private double s1 = 0, s2 = 0, s3 = 0;
	/**
	 * Each D defaults to 60, one charge step per started hour, while T1 and T2 default to 0
	 * minutes.
	 */
	private int d1 = 60, d2 = 60, d3 = 60;
	private final TariffPartDaytimeHolder dayTimeIntervalHolder = new TariffPartDaytimeHolder();

	public TariffPart(int tariffId, String name)
	{
		this.tariffId = tariffId;
		this.name = name;
	}

	/**
	 * Reads a PARKING_TARIFF_PARTS row; the daytime intervals are loaded separately by the caller.
	 */
	public TariffPart(ResultSet row) throws SQLException
	{
		id = row.getInt("ID");
		tariffId = row.getInt("TARIFF_ID");
		// The name column holds bytes, and save() writes it back through the matching
		// Common.strToBytes.
		name = Common.bytesToStr(row.getBytes("NAME"));
		t1 = row.getInt("T1");
		t2 = row.getInt("T2");
		s1 = row.getDouble("S1");
		s2 = row.getDouble("S2");
		s3 = row.getDouble("S3");
		d1 = row.getInt("D1");
		d2 = row.getInt("D2");
		d3 = row.getInt("D3");
	}

	/**
	 * Inserts the part as a new row, taking the new id, and then its daytime intervals. Interval
	 * bounds are stored as seconds of the day, as the loaders expect (they divide by 60).
	 */
	public void save(SqlConnection connection) throws SQLException
	{
		connection.update("INSERT INTO PARKING_TARIFF_PARTS (TARIFF_ID,NAME,T1,T2,S1,S2,S3,D1,D2,D3) VALUES (?,?,?,?,?,?,?,?,?,?)",
				tariffId, Common.strToBytes(name), t1, t2, s1, s2, s3, d1, d2, d3);
		// The new id is read right after the insert and before the interval loop, because each
		// interval row references it through TARIFF_PART_ID.
		id = connection.queryLastAutoId("PARKING_TARIFF_PARTS");
		// Days run from 1 to 7, the same numbering the holder and TariffDayTable use.
		for (int day = 1; day <= 7; day++)
			for (Daytime dt : dayTimeIntervalHolder.getDaytimelList(day))
				connection.update("INSERT INTO PARKING_TARIFF_PART_DAYTIMES (TARIFF_PART_ID,DAY_NUMBER,BEGIN_TIME,END_TIME) VALUES (?,?,?,?)",
						id, day, dt.getBegin() * 60, dt.getEnd() * 60);
	}

	public int getId() { return id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public TariffPartDaytimeHolder getDayTimeIntervalHolder() { return dayTimeIntervalHolder; }

	public int getT1() { return t1; }
	public void setT1(int t1) { this.t1 = t1; }
	public int getT2() { return t2; }
	public void setT2(int t2) { this.t2 = t2; }

	public double getS1() { return s1; }
	public void setS1(double s1) { this.s1 = s1; }
	public double getS2() { return s2; }
	public void setS2(double s2) { this.s2 = s2; }
	public double getS3() { return s3; }
	public void setS3(double s3) { this.s3 = s3; }

	public int getD1() { return d1; }
	public void setD1(int d1) { this.d1 = d1; }
	public int getD2() { return d2; }
	public void setD2(int d2) { this.d2 = d2; }
	public int getD3() { return d3; }
	public void setD3(int d3) { this.d3 = d3; }
}
