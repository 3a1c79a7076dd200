/*
 * Management-state-change condition stored like the fire-alarm one: PARAM1 holds ONLINE or ALL,
 * and PARAM2 holds the state set as decimal text. Its variable list adds fields about the object
 * involved, such as name parts, tab number, phone, position and department, to the date, time and
 * access point variables.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class CondMngStateChange extends Cond
{
	private boolean m_bOnlineOnly=true;
	private int m_iMngStateSet=0;
	
	public CondMngStateChange()
	{
		super(CondType.ON_MNGSTATECHANGE, true, false);
	}
	
	public void updateFromDb(ResultSet xSqlRes) throws SQLException
	{
		super.updateFromDb(xSqlRes);
		
		// Anything other than the exact text ONLINE, including an empty or missing value, reads as
		// false.
		m_bOnlineOnly="ONLINE".equals(Common.bytesToStr(xSqlRes.getBytes("PARAM1")));
		try {
			m_iMngStateSet=Integer.parseInt(Common.bytesToStr(xSqlRes.getBytes("PARAM2")));
		} catch (Exception xE) {
			// A missing or non-numeric PARAM2 falls back to 0, the same as the field default, so
			// "12" loads as 12 and "x" as 0.
			m_iMngStateSet=0;
		}
	}
	
	public void updateDb() throws SQLException
	{		
		super.updateDb("PARAM1=?,PARAM2=?",new Object[] {
			Common.strToBytes(m_bOnlineOnly ? "ONLINE" : "ALL"),
			Common.strToBytes(Integer.toString(m_iMngStateSet))});
	}
	
	/**
	 * Builds a new list of fifteen variable names on each call.
	 */
	public Vector<CondVar> getCondVars()
	{
		Vector<CondVar> r=new Vector<CondVar>();		
		r.add(new CondVar("NOTIFYDATE"));
		r.add(new CondVar("NOTIFYTIME"));
		r.add(new CondVar("DATE"));
		r.add(new CondVar("TIME"));		
		r.add(new CondVar("APID"));
		r.add(new CondVar("APNAME"));
		r.add(new CondVar("OBJID"));
		r.add(new CondVar("OBJNAME"));
		r.add(new CondVar("OBJNAME1"));
		r.add(new CondVar("OBJNAME2"));
		r.add(new CondVar("OBJNAME3"));
		r.add(new CondVar("OBJTABNUM"));
		r.add(new CondVar("OBJPHONENUMBER"));
		r.add(new CondVar("OBJPOS"));
		r.add(new CondVar("OBJDEP"));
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
	
	public int getMngStateSet()
	{
		return m_iMngStateSet;
	}
	
	public void setMngStateSet(int iValue)
	{
		m_iMngStateSet=iValue;
	}
}
