/*
 * Defines the condition that fires when the state of a chosen access point changes. It is bound to
 * an access-point set but not to an employee set. On top of the base fields it keeps one integer
 * state-transition set, which is read from and written to the PARAM1 column as decimal text. It
 * also lists the variables that actions triggered by it may use.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.vars.CondVar;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

//============================================================================
// условие: изменение состояния выбранной точки доступа
//============================================================================
public class CondApStateCha extends Cond {
	//------------------------------------------------------------------------
	// множество переходов состояний, которые вызывают выполнение условия
	private int m_iApStateSet;

	
	//------------------------------------------------------------------------
	// конструктор
	//------------------------------------------------------------------------
	public CondApStateCha() {
		super(CondType.ON_APSTATECHA, true, false);
		m_iApStateSet = 1; // значение по умолчанию
	}

	//------------------------------------------------------------------------
	// обновление записи условия из БД
	//------------------------------------------------------------------------
	@Override
	public void updateFromDb(ResultSet xSqlRes) throws SQLException {
		// The base call loads ID, name and the access-point mask first; only after that is PARAM1
		// parsed from the same row.
		super.updateFromDb(xSqlRes);

		// множество переходов состояний хранится строковым полем,
		// поэтому требуется преобразование строкового значения
		try {
			m_iApStateSet = Integer.parseInt(Common.bytesToStr(xSqlRes.getBytes("PARAM1")));
		}
		catch (Exception xE) {
			// A null or non-numeric PARAM1 makes parseInt throw, so a bad row yields 0 rather than
			// the constructor default of 1.
			m_iApStateSet = 0;
		}
	}
	
	//------------------------------------------------------------------------
	// запись записи в БД
	//------------------------------------------------------------------------
	@Override
	public void updateDb() throws SQLException {
		// The base method appends this assignment after NAME and TYPE and binds the name first, so
		// this value fills the second placeholder; a state set of 6 is stored as the text "6".
		super.updateDb("PARAM1=?", new Object[]{
			Common.strToBytes(Integer.toString(m_iApStateSet))
		});
	}
	
	//------------------------------------------------------------------------
	// возвращает дополнительные переменные, доступные для использования
	// в действиях по условию
    //------------------------------------------------------------------------
	public Vector<CondVar> getCondVars() {
		// A new list is built on every call, so callers may change it without touching the
		// condition.
		Vector<CondVar> r = new Vector<CondVar>();

		r.add(new CondVar("NOTIFYDATE")); 
		r.add(new CondVar("NOTIFYTIME")); 
		r.add(new CondVar("DATE")); 
		r.add(new CondVar("TIME")); 
		r.add(new CondVar("APID")); 
		r.add(new CondVar("APNAME")); 
		r.add(new CondVar("APSTATE")); 
		
		return r;
	}

	//------------------------------------------------------------------------
	public int getApStateSet() { return m_iApStateSet; }
	
	public void setApStateSet(int iValue) { m_iApStateSet = iValue; }
}
//============================================================================
