/*
 * Door-hold condition with one persisted setting, online-only, stored in PARAM1 as ONLINE or ALL.
 * It lists six variables: date, time, notify date and time, and access point id and name.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class CondOnDoorHold extends Cond
{
	private boolean m_bOnlineOnly=true;
	
	public CondOnDoorHold()
	{
		super(CondType.ON_DOORHOLD, true, false);
	}
	
	public void updateFromDb(ResultSet xSqlRes) throws SQLException
	{
		super.updateFromDb(xSqlRes);
		
		// Only the exact text ONLINE reads as true; an empty or missing value gives false.
		m_bOnlineOnly="ONLINE".equals(Common.bytesToStr(xSqlRes.getBytes("PARAM1")));
	}
	
	public void updateDb() throws SQLException
	{		
		// A false flag is saved as ALL, which reads back as false on the next load.
		super.updateDb("PARAM1=?",new Object[] {Common.strToBytes(m_bOnlineOnly ? "ONLINE" : "ALL")});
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
}
