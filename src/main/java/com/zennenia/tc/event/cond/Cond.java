package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DbCommonRequests;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Vector;

//============================================================================
// условие события
//============================================================================
public class Cond implements Cloneable {
	//------------------------------------------------------------------------
	// ID условия в БД
    private int m_id = -1;

	// имя условия
	private String m_sName = "";

    // тип этого условия
    private CondType m_eType;
	
    // флажки, показывающие какие параметры могут быть указаны в условии
    // обрабатывается ли параметр "множество точек доступа" в условии
	private boolean m_bBindsToApSet;
	
	// множество точек доступа, к которым привязано условие
	protected ApMask m_xApSet;
	
	// обрабатывается ли параметр "множество работников" в условии
	private boolean m_bBindsToEmpSet;
	
	// множество работников, к которым привязано условие
	protected HashSet<Integer> m_xEmpSet;

	
	//------------------------------------------------------------------------
	// конструктор
	//------------------------------------------------------------------------
	protected Cond(CondType eType, boolean bBindsToApSet, boolean bBindsToEmpSet) {
		m_eType = eType;

		m_bBindsToApSet = bBindsToApSet;
		// Both sets are always created, even when the condition does not use them; the binds flags
		// decide only whether they are read, written and exposed.
		m_xApSet = new ApMask();
		
		m_bBindsToEmpSet = bBindsToEmpSet;  
		m_xEmpSet = new HashSet<Integer>();
	}

	//------------------------------------------------------------------------
	// создание полной копии условия
	//------------------------------------------------------------------------
	@Override
	public Cond clone() {
		Cond r = null;
	    try{
	    	// super.clone copies fields shallowly, so the mask and the employee set are replaced
	    	// below to stop the copy sharing mutable collections with the original.
	    	r = (Cond)super.clone();

	        // клонируем маску точек доступа
	        if (r.m_xApSet != null)
	        	r.m_xApSet = r.m_xApSet.clone();

	        // клонируем множество сотрудников
	        if (r.m_xEmpSet != null)
	        	r.m_xEmpSet = new HashSet<Integer>(r.m_xEmpSet);
	    }
	    catch (CloneNotSupportedException xE){
	      // cannot happen since Cloneable is supported above
	    }
	    // Returns null only if cloning failed, which Cloneable rules out here.
	    return r;
	}
	
	//------------------------------------------------------------------------
	// обновление записи условия из БД
	//------------------------------------------------------------------------
	public void updateFromDb(ResultSet xSqlRes) throws SQLException {
		// id
		m_id = xSqlRes.getInt("ID");
		// Names are stored as bytes and converted through Common, matching strToBytes used when
		// writing.
		m_sName = Common.bytesToStr(xSqlRes.getBytes("NAME"));

		// если параметр "множество точек доступа" обрабатывается
		if (m_bBindsToApSet) {
			// читаем из БД множество точек доступа
	        m_xApSet = readApMaskFromDb("EVCONDAP", "AP");
		}

		// если параметр "множество работников" обрабатывается
		if (m_bBindsToEmpSet) {
			// читаем из БД множество сотрудников
			m_xEmpSet = readSetFromDb("EVCONDEMP", "EMP");
		}
	}

	//------------------------------------------------------------------------
	// запись условия в БД
	//------------------------------------------------------------------------
	public void updateDb(String sParams, Object[] queryParams) throws SQLException{
		// если параметр "множество точек доступа" обрабатывается
		if (m_bBindsToApSet) {
			// записываем в БД множество точек доступа
			writeApMaskToDb("EVCONDAP", "AP", m_xApSet);
		}

		// если параметр "множество работников" обрабатывается
		if (m_bBindsToEmpSet) {
			// записываем в БД множество сотрудников
			writeSetToDb("EVCONDEMP", "EMP", m_xEmpSet);
		}

		// записываем данные в таблицу
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();

			// The type is joined into the SQL text from the enum name; the name and subclass
			// parameters go through placeholders.
			String sQuery = 
					"UPDATE EVCOND SET NAME=?,TYPE='"+m_eType.name()+"'";
					
			// sParams must be a comma-free prefix list of "FIELD=?" items whose placeholders match
			// queryParams in number and order, since the name is always bound as the first
			// parameter.
			if ((sParams != null) && (sParams.length() > 0))
				sQuery = sQuery+","+sParams;
			
			// m_id is -1 until a row is loaded or setId is called, and then this UPDATE matches no
			// row.
			sQuery = sQuery+" WHERE ID="+m_id;

			Object[] queryParamsRes;
			
			// Example: CondBreak passes two values, giving a three-element array with the name at
			// index 0 and its PARAM1 and PARAM2 at 1 and 2.
			if ((queryParams != null) && (queryParams.length > 0)) {
				queryParamsRes = new Object[1+queryParams.length];
				queryParamsRes[0] = Common.strToBytes(m_sName);
				for (int i=0; i<queryParams.length; i++)
					queryParamsRes[1+i] = queryParams[i];				
			}
			else {
				queryParamsRes = new Object[1];
				queryParamsRes[0] = Common.strToBytes(m_sName);
			}
			
			xSqlConnection.update(sQuery, queryParamsRes);
		}
		finally {
			// освобождаем соединение
			SqlPool.release(xSqlConnection);
			// The linked sets are written before this update and in their own calls, so a failure
			// here can leave them saved while the main row is not.
			xSqlConnection = null;
		}
	}
	
	//------------------------------------------------------------------------
	// запись условия в БД
	//------------------------------------------------------------------------
	public void updateDb() throws SQLException{
		// Subclasses with extra fields override this to pass their own columns; calling it on them
		// updates only the common ones.
		updateDb(null, null);
	}
	
	//------------------------------------------------------------------------
	// читает из БД набор целых чисел (например, это может быть набор
	// работников, привязанный к условию)
	//------------------------------------------------------------------------
	protected HashSet<Integer> readSetFromDb(String sTable, String sValueField) throws SQLException {
		// Rows are keyed by column "COND" holding this condition's id, so m_id must be set before
		// reading.
		return DbCommonRequests.readSetFromDb(sTable, "COND", m_id, sValueField);
	}
	
	//------------------------------------------------------------------------
	// записывает в БД набор целых чисел (например, это может быть набор
	// работников, привязанный к условию)
	//------------------------------------------------------------------------
	protected void writeSetToDb(String sTable, String sValueField, HashSet<Integer> xSet) throws SQLException {
		DbCommonRequests.writeSetToDb(sTable, "COND", m_id, sValueField, xSet);
	}
	
	//------------------------------------------------------------------------
	// читает из БД множество точек доступа
	//------------------------------------------------------------------------
	protected ApMask readApMaskFromDb(String sTable, String sValueField) throws SQLException {
		ApMask xApMask = new ApMask();
		// The id is passed as a string here but as an int when saving.
		xApMask.loadFromDb(sTable, "COND", String.valueOf(m_id), sValueField, false);
		return xApMask;
	}

	//------------------------------------------------------------------------
	// записывает в БД множество точек доступа
	//------------------------------------------------------------------------
	protected void writeApMaskToDb(String sTable, String sValueField, ApMask xApMask) throws SQLException {
		// Written under the current m_id; for a condition not yet given an id this uses -1.
		xApMask.saveToDb(sTable, "COND", m_id, sValueField);
	}
	
	//------------------------------------------------------------------------
	// обрабатывается ли параметр "множество точек доступа" в условии
	//------------------------------------------------------------------------
	public boolean bindsToApSet() { return m_bBindsToApSet; } 
	
	//------------------------------------------------------------------------
	// возвращает множество точек доступа, к которым привязано
	// условие (или null, если параметр "множество точек доступа" не обрабатывается)
	//------------------------------------------------------------------------
	public ApMask getApSet() { return m_bBindsToApSet ? m_xApSet : null; }

	//------------------------------------------------------------------------
	// устанавливает новое множество точек доступа (если параметр
    // "множество точек доступа" обрабатывается в условии)
	//------------------------------------------------------------------------
	public void setApSet(ApMask xApMask) {
		// Silently ignored when the condition does not use access points, so a caller cannot tell
		// the value was dropped.
		if (m_bBindsToApSet)
			m_xApSet = xApMask;
	}
	
	//------------------------------------------------------------------------
	// обрабатывается ли параметр "множество работников" в условии
	//------------------------------------------------------------------------
	public boolean bindsToEmpSet() { return m_bBindsToEmpSet; }
	
	//------------------------------------------------------------------------
	// возвращает множество работников, к которым привязано условие
	// (или null, если параметр "множество работников" не обрабатывается)
	//------------------------------------------------------------------------
	public HashSet<Integer> getEmpSet() { return m_bBindsToEmpSet ? m_xEmpSet : null; }
	
	//------------------------------------------------------------------------
	// устанавливает новое множество работников (если параметр
    // "множество работников" обрабатывается в условии)
	//------------------------------------------------------------------------
	public void setEmpSet(HashSet<Integer> set) {
		// Silently ignored when the condition does not use employees. The set is stored as given,
		// not copied.
		if (m_bBindsToEmpSet)
			m_xEmpSet = set;
	}
	


	//------------------------------------------------------------------------
	public String getName() { return m_sName; }
	public void setName(String value) { m_sName = value; }

	//------------------------------------------------------------------------
	// строковое представление условия - его имя
	//------------------------------------------------------------------------
	public String toString() {
    	return m_sName;
    }

	//------------------------------------------------------------------------
	// номер условия
	//------------------------------------------------------------------------
	public int getId() { return m_id; }
	public void setId(int value) { m_id = value; }

	//------------------------------------------------------------------------
	// тип этого условия
	//------------------------------------------------------------------------
	public CondType getType() { return m_eType; }
    
    //------------------------------------------------------------------------
	// возвращает дополнительные переменные, доступные для использования
	// в действиях по условию
    //------------------------------------------------------------------------
    public Vector<CondVar> getCondVars() { return new Vector<CondVar>(); }
}
//============================================================================
