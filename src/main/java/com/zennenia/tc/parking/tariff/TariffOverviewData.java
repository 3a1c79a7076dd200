/*
 * Holds a tariff's database id and name for the editor and overview lists, built either from a
 * `PARKING_TARIFFS` row or by `create`. `create` inserts a new tariff row, reads its generated id,
 * and stores one default part covering every day from 0:00 to 23:59, so a new tariff already
 * passes the editor's full-day check. On an SQL error it logs the error, shows a message and
 * returns null.
 */
package com.zennenia.tc.parking.tariff;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.parking.tariff.TariffPartDaytimeHolder.Daytime;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TariffOverviewData 
{
	// PRIVATE VARIABLES
	
	private int id;
	private String name;
	
	// CONSTRUCTOR
	
	private TariffOverviewData(int id, String name)
	{
		this.id = id;
		this.name = name;
	}
	
	public TariffOverviewData(ResultSet data) throws SQLException
	{
		this(data.getInt("ID"), Common.bytesToStr(data.getBytes("NAME")));
	}
	
	// PUBLIC METHODS
	
	public static TariffOverviewData create(String name)
	{
		SqlConnection connection = SqlPool.alloc();
		try
		{
			// Creating tariff record in db
			connection.update("INSERT INTO PARKING_TARIFFS (NAME) VALUES (?)", 
					new Object[] {Common.strToBytes(name)});
			// The id must be read on the same connection right after the insert, because the
			// default part below needs it as its tariff id.
			TariffOverviewData data = new TariffOverviewData(connection.queryLastAutoId("PARKING_TARIFFS"), name);
			
			// Creating default tariff part
			TariffPart part = new TariffPart(data.getId(), Common.getStr("Parking.NewTariffPart") + " 1");
			// 24*60-1 = 1439 is the last minute of the day, the end value the editor's full-day
			// check requires.
			part.getDayTimeIntervalHolder().getDaytimelList(1).add(new Daytime(0*60, 24*60-1));
			part.getDayTimeIntervalHolder().getDaytimelList(2).add(new Daytime(0*60, 24*60-1));
			part.getDayTimeIntervalHolder().getDaytimelList(3).add(new Daytime(0*60, 24*60-1));
			part.getDayTimeIntervalHolder().getDaytimelList(4).add(new Daytime(0*60, 24*60-1));
			part.getDayTimeIntervalHolder().getDaytimelList(5).add(new Daytime(0*60, 24*60-1));
			part.getDayTimeIntervalHolder().getDaytimelList(6).add(new Daytime(0*60, 24*60-1));
			part.getDayTimeIntervalHolder().getDaytimelList(7).add(new Daytime(0*60, 24*60-1));
			part.save(connection);
			return data;
		}
		catch(SQLException ex)
		{
			Common.logException(ex);
			Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
			// Callers must handle null; the tariff row may already have been inserted when the
			// part save failed.
			return null;
		}
		finally
		{
			SqlPool.release(connection);
			connection = null;
		}
	}
	
	// GETTERS

	public int getId() 
	{
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	// SETTERS
	
	public void setName(String name)
	{
		// Only changes the object in memory; `TariffEditor` writes the new name to the database
		// itself.
		this.name = name;
	}
}
