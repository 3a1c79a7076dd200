/*
 * Carries one patrol's id, name and dates, filled either through setters or from the current
 * result-set row with ID, NAME, STARTDATE and ENDDATE. An id of -1 marks an overview that was
 * never loaded. loadItem uses the id to fetch the full PATROL row as a PatrolItem, and intersec
 * tests whether the patrol overlaps a date range.
 */
package com.zennenia.tc.patrol;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class PatrolOverview
{
	private int id = -1;
	private String name;
	private Date startDate;
	private Date endDate;
	
	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
	
	public Date getEndDate()
	{
		return endDate;
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public Date getStartDate()
	{
		return startDate;
	}
	
	public PatrolOverview()
	{
	}
	
	public PatrolOverview(ResultSet xRes) throws SQLException
	{
		updateFromDb(xRes);
	}
	
	@Override
	public String toString()
	{
		return startDate.toString() + " - "  + endDate.toString() + " (" + name + ')';
	}
	
	private void updateFromDb(ResultSet xRes) throws SQLException
	{
		setId(xRes.getInt("ID"));
		// NAME is read as raw bytes and converted by Common.bytesToStr, not read as a string.
		setName(Common.bytesToStr(xRes.getBytes("NAME")));
		setStartDate(xRes.getDate("STARTDATE"));
		setEndDate(xRes.getDate("ENDDATE"));		
	}

	public PatrolItem loadItem()
	{
		// Returns null for an unloaded overview, a missing row or an SQL error; the finally block
		// releases the connection on each of these paths.
		if (id==-1) return null;
		SqlConnection connection = null;
		try
		{
			connection = SqlPool.alloc();
			ResultSet xRes = connection.query("SELECT * FROM PATROL WHERE ID="+id);
			if (!xRes.next()) return null;
			return new PatrolItem(xRes);
		}
		catch (SQLException e)
		{
			Common.logException(e);
			return null;
		}
		finally
		{
			SqlPool.release(connection);
			connection = null;
		}
	}
	
	public boolean intersec(Date start, Date end)
	{
		if (start==null || end==null) return false;
		if (start.after(end)) return false;
		if (this.getStartDate().after(this.getEndDate())) return false;
		
		// Dates are compared inclusively: a patrol ending exactly on the range start still
		// overlaps, while one ending a day earlier is rejected here.
		if (this.getEndDate().before(start)) return false;
		if (this.getStartDate().after(end)) return false;
		
		boolean result =
			// 6.6.6-10.6.6 x 8.6.6-15.6.6 -> да
			((this.getStartDate().before(start) || this.getStartDate().equals(start))
			&& (this.getEndDate().after(start) || this.getEndDate().equals(start)))
		
			// 8.6.6-15.6.6 x 6.6.6-10.6.6 -> да
			|| ((this.getStartDate().before(end) || this.getStartDate().equals(end))
			&& (this.getEndDate().after(end) || this.getEndDate().equals(end)))
			
			// 11.6.6-14.6.6 x 8.6.6-15.6.6 -> да
			|| (this.getStartDate().after(start) && this.getEndDate().before(end))
		;
		return result;
	}
}
