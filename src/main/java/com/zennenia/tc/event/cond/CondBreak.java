/*
 * Defines the condition that fires on a break-in at an access point; it is bound to an
 * access-point set but not to employees. It adds an online-only flag, stored in PARAM1 as the text
 * ONLINE or ALL, and an integer direction set, stored in PARAM2 as decimal text. Both are loaded
 * after the base fields and are written through the base update statement.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

//============================================================================
// условие: взлом точки доступа
//============================================================================
public class CondBreak extends Cond {
	//------------------------------------------------------------------------
	// флаг "отслеживать только попытки взлома на ONLINE точках"
	private boolean m_bOnlineOnly;

	// множество направлений, которые нужно отслеживать
	private int m_iDirSet;

	
	//------------------------------------------------------------------------
	// конструктор
	//------------------------------------------------------------------------
	public CondBreak() {
		super(CondType.ON_BREAK, true, false);

		// значения по умолчанию
		m_bOnlineOnly = true;
		m_iDirSet = 14;
	}
	
	//------------------------------------------------------------------------
	// обновление записи условия из БД
	//------------------------------------------------------------------------
	@Override
	public void updateFromDb(ResultSet xSqlRes) throws SQLException {
		super.updateFromDb(xSqlRes);

		// Any PARAM1 other than exactly ONLINE, including null, reads as false.
		m_bOnlineOnly = "ONLINE".equals(Common.bytesToStr(xSqlRes.getBytes("PARAM1")));
		
		// множество направлений хранится строковым полем,
		// поэтому требуется преобразование строкового значения
		try {
			m_iDirSet = Integer.parseInt(Common.bytesToStr(xSqlRes.getBytes("PARAM2")));
		}
		catch (Exception xE) {
			// A missing or non-numeric PARAM2 gives 0 rather than the constructor default of 14.
			m_iDirSet = 0;
		}
	}

	//------------------------------------------------------------------------
	// запись записи в БД
	//------------------------------------------------------------------------
	@Override
	public void updateDb() throws SQLException {
		// The placeholders come after NAME in the base statement, so the values bind as name,
		// PARAM1, PARAM2; with the flag off and a direction set of 14, the row gets ALL and "14".
		super.updateDb("PARAM1=?,PARAM2=?", new Object[]{
			Common.strToBytes(m_bOnlineOnly ? "ONLINE" : "ALL"), 
			Common.strToBytes(Integer.toString(m_iDirSet))
		});
	}
	
	//------------------------------------------------------------------------
	// возвращает дополнительные переменные, доступные для использования
	// в действиях по условию
    //------------------------------------------------------------------------
	public Vector<CondVar> getCondVars() {
		// A new list is built on each call; in contrast to the state-change condition, it offers
		// DIRECTION in place of APSTATE.
		Vector<CondVar> r = new Vector<CondVar>();

		r.add(new CondVar("NOTIFYDATE")); 
		r.add(new CondVar("NOTIFYTIME")); 
		r.add(new CondVar("DATE")); 
		r.add(new CondVar("TIME")); 
		r.add(new CondVar("APID")); 
		r.add(new CondVar("APNAME")); 
		r.add(new CondVar("DIRECTION")); 
		
		return r;
	}
	
	//------------------------------------------------------------------------
	public boolean getOnlineOnly() { return m_bOnlineOnly; }
	public void setOnlineOnly(boolean bValue) { m_bOnlineOnly = bValue; }
	
	//------------------------------------------------------------------------
	public int getDirSet() { return m_iDirSet; }
	public void setDirSet(int iValue) { m_iDirSet = iValue; }
}
//============================================================================
