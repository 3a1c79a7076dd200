package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Power supply condition: reacts when an access point's supply switches to battery (bit 1 of the
 * voltage set) or back to the line (bit 2). Stored like CondFireAlarm: PARAM1 "ONLINE" or "ALL",
 * PARAM2 the set as decimal text. CondType lists no voltage type (CondFactory creates no
 * CondVoltage), so the type is given by whoever creates one.
 */
public class CondVoltage extends Cond
{
	/**
	 * Defaults: online access points only, and set 3 reacts to both battery (1) and line (2).
	 */
	private boolean m_bOnlineOnly = true;
	private int m_iVoltageSet = 3;

	public CondVoltage(CondType eType)
	{
		super(eType, true, false);
	}

	@Override
	public void updateFromDb(ResultSet xSqlRes) throws SQLException
	{
		super.updateFromDb(xSqlRes);

		// Any PARAM1 other than exactly "ONLINE" reads as all.
		m_bOnlineOnly = "ONLINE".equals(Common.bytesToStr(xSqlRes.getBytes("PARAM1")));
		try {
			m_iVoltageSet = Integer.parseInt(Common.bytesToStr(xSqlRes.getBytes("PARAM2")));
		} catch (Exception xE) {
			// An unreadable PARAM2 gives 0, so neither bit is set.
			m_iVoltageSet = 0;
		}
	}

	@Override
	public void updateDb() throws SQLException
	{
		// Written back in the same text form that updateFromDb parses.
		super.updateDb("PARAM1=?,PARAM2=?", new Object[] {
			Common.strToBytes(m_bOnlineOnly ? "ONLINE" : "ALL"),
			Common.strToBytes(Integer.toString(m_iVoltageSet))});
	}

	public boolean getOnlineOnly()
	{
		return m_bOnlineOnly;
	}

	public void setOnlineOnly(boolean bValue)
	{
		m_bOnlineOnly = bValue;
	}

	public int getVoltageSet()
	{
		return m_iVoltageSet;
	}

	public void setVoltageSet(int iValue)
	{
		m_iVoltageSet = iValue;
	}
}
