/*
 * Fire-alarm condition that stores two settings as text in PARAM1 and PARAM2: online-only as
 * ONLINE or ALL, and the fire-alarm set number in decimal. It also lists six variables that a
 * notification can use.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class CondFireAlarm extends Cond
{
	private boolean m_bOnlineOnly=true;
	private int m_iFireAlarmSet=1;
	
	public CondFireAlarm()
	{
		super(CondType.ON_FIREALARM, true, false);
	}
	
	public void updateFromDb(ResultSet xSqlRes) throws SQLException
	{
		super.updateFromDb(xSqlRes);
		
		// Only the exact text ONLINE reads as true; ALL, an empty value or anything else reads as
		// false.
		m_bOnlineOnly="ONLINE".equals(Common.bytesToStr(xSqlRes.getBytes("PARAM1")));
		try {
			m_iFireAlarmSet=Integer.parseInt(Common.bytesToStr(xSqlRes.getBytes("PARAM2")));
		} catch (Exception xE) {
			// A missing or non-numeric PARAM2 yields 0 here rather than the field default of 1,
			// while "3" yields 3.
			m_iFireAlarmSet=0;
		}
	}
	
	public void updateDb() throws SQLException
	{		
		super.updateDb("PARAM1=?,PARAM2=?",new Object[] {
			Common.strToBytes(m_bOnlineOnly ? "ONLINE" : "ALL"),
			Common.strToBytes(Integer.toString(m_iFireAlarmSet))});
	}
	
	public Vector<CondVar> getCondVars()
	{
		Vector<CondVar> r=new Vector<CondVar>();
		r.add(new CondVar("NOTIFYDATE"));
		r.add(new CondVar("NOTIFYTIME"));
		r.add(new CondVar("DATE"));
		r.add(new CondVar("TIME"));
		r.add(new CondVar("APID"));
		r.add(new CondVar("APNAME"));
		return r;		
	}
	
	public boolean getOnlineOnly()
	{
		return m_bOnlineOnly;
	}
	
	public void setOnlineOnly(boolean bValue)
	{
		m_bOnlineOnly=bValue;
	}
	
	public int getFireAlermSet()
	{
		return m_iFireAlarmSet;
	}
	
	public void setFireAlarmSet(int iValue)
	{
		m_iFireAlarmSet=iValue;
	}
}
