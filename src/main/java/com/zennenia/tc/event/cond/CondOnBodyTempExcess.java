/*
 * Keeps one condition's settings in a single long that packs two 2-bit fields: direction bits in
 * bits 0-1 and alarm-level bits in bits 2-3. The value is read from and written to the PARAM1
 * column as decimal text. The getters and setters touch only their own field and leave the other
 * unchanged.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class CondOnBodyTempExcess extends Cond
{
	// bits 0-1: directions, bits 2-3: alarm levels
	private long flags = 15L;

	public CondOnBodyTempExcess()
	{
		super(CondType.ON_BODYTEMPEXCESS, true, false);
	}

	@Override
	public void updateFromDb(ResultSet xSqlRes)
			throws SQLException
	{
		super.updateFromDb(xSqlRes);
		try
		{
			flags = Long.parseLong(
					Common.bytesToStr(xSqlRes.getBytes("PARAM1")));
		}
		catch (Exception xE)
		{
			// A missing or non-numeric PARAM1 clears both fields to 0.
			flags = 0;
		}
	}

	@Override
	public void updateDb() throws SQLException
	{
		super.updateDb("PARAM1=?",
				new Object[]{Common.strToBytes(Long.toString(flags))});
	}

	@Override
	public Vector<CondVar> getCondVars()
	{
		Vector<CondVar> r = new Vector<CondVar>();
		r.add(new CondVar("NOTIFYDATE"));
		r.add(new CondVar("NOTIFYTIME"));
		r.add(new CondVar("DATE"));
		r.add(new CondVar("TIME"));
		r.add(new CondVar("APID"));
		r.add(new CondVar("APNAME"));
		r.add(new CondVar("DIRECTION"));
		r.add(new CondVar("ALARMLEVEL"));
		r.add(new CondVar("REFTEMP"));
		r.add(new CondVar("ACTTEMP"));
		return r;
	}

	public int getDirections()
	{
		return (int)(flags & 0x03);
	}

	public int getLevels()
	{
		// Example: flags 11 (binary 1011) gives (11 & 12) >>> 2 = 2.
		return (int)((flags & 0x0c) >>> 2);
	}

	public void setDirections(int directions)
	{
		flags &= ~0x03;
		flags |= (directions & 0x03);
	}

	public void setLevels(int levels)
	{
		flags &= ~0x0c;
		// Only the low two bits of levels survive; levels 5 gives (20 & 12) = 4, so the field
		// becomes 1.
		flags |= ((levels << 2) & 0x0c);
	}
}
