/*
 * Holds one patrol schedule loaded from a PATROL row: a date range, a maximum interval and a list
 * of day rules that repeats over that range. getDayRuleForDate picks which rule in that cycle
 * applies to a given date.
 */
package com.zennenia.tc.patrol;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.rules.DayRule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

public class PatrolItem
{
	private int id;
	private String name;
	private String desc;
	private Date startDate;
	private Date endDate;
	private int maxInterval;
	private Vector<DayRule> days = new Vector<DayRule>();

	/**
	 * Reads the current row of xRes, so the caller must already have moved the cursor onto a row.
	 */
	public PatrolItem(ResultSet xRes)
			throws SQLException
	{
		updateFromDb(xRes);
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getDesc()
	{
		return desc;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public int getMaxInterval()
	{
		return maxInterval;
	}

	public Vector<DayRule> getDays()
	{
		return days;
	}

	public void setId(int xId)
	{
		id = xId;
	}

	public void setName(String xName)
	{
		name = xName;
	}

	public void setDesc(String xDesc)
	{
		desc = xDesc;
	}

	public void setStartDate(Date xDate)
	{
		startDate = xDate;
	}

	public void setEndDate(Date xDate)
	{
		endDate = xDate;
	}

	public void setMaxInterval(int xMaxInterval)
	{
		maxInterval = xMaxInterval;
	}

	public void setDays(Vector<DayRule> xDays)
	{
		days = xDays;
	}

	/**
	 * Re-reads this patrol by its id through a pooled connection. When no row matches, all fields
	 * keep their values, and an SQLException is logged and swallowed rather than thrown.
	 */
	public void updateFromDb()
	{
		SqlConnection xSqlConnection = null;
		try
		{
			xSqlConnection = SqlPool.alloc();
			ResultSet xRes = xSqlConnection.query("SELECT * FROM PATROL WHERE ID=" + id);
			if (!xRes.next()) return;
			updateFromDb(xRes);
		}
		catch (SQLException xE)
		{
			Common.logException(xE);
			xE.printStackTrace();
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
	}

	private void updateFromDb(ResultSet xRes)
			throws SQLException
	{
		id = xRes.getInt("ID");
		name = Common.bytesToStr(xRes.getBytes("NAME"));
		desc = Common.bytesToStr(xRes.getBytes("DESCRIPTION"));
		startDate = xRes.getDate("STARTDATE");
		endDate = xRes.getDate("ENDDATE");
		// NRULES gives how many RULEn columns follow, so a count of 3 reads RULE0, RULE1 and
		// RULE2, and each is parsed as a NORMAL rule.
		int iDays = xRes.getInt("NRULES");
		// Clearing first keeps a reload from appending to the old rules. It empties the same
		// Vector that getDays handed out.
		days.clear();
		int i;
		byte[] b;
		DayRule xDayRule;
		for (i = 0; i < iDays; i++)
		{
			b = xRes.getBytes("RULE" + i);
			xDayRule = new DayRule();
			xDayRule.parseBinData(b, AccessRule.Type.NORMAL);
			days.add(xDayRule);
		}
		maxInterval = xRes.getInt("MAX_INTERVAL");
	}

	/**
	 * Returns null before startDate, after endDate or when there are no rules. Otherwise the day
	 * offset from startDate cycles through days, so with 7 rules an offset of 9 picks index 2.
	 */
	public DayRule getDayRuleForDate(Date xDate)
	{
		if (startDate.after(xDate))
			return null;

		if (endDate.before(xDate))
			return null;

		int size = days.size();
		if (size == 0)
			return null;

		int dayNum = Common.daysBetweenDates(startDate, xDate);

		if (dayNum < 0)
		{
			dayNum -= dayNum / size;
			dayNum += size;
		}

		dayNum %= size;

		if ((dayNum < 0) || (dayNum >= size))
			return null;

		return days.get(dayNum);
	}
}
