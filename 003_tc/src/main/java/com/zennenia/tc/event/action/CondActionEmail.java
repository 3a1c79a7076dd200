package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.PeriodEditor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * E-mail action whose settings are persisted in the generic PARAM1..PARAM7 columns of EVACTION,
 * plus one EVACTIONEMP row per selected employee or department id.
 */
public class CondActionEmail extends CondAction
{
	private String m_sToRecipients;
	private String m_sEMailSubject;
	private String m_sEMailText;
	private boolean m_isAttachmentEnabled;
	private int m_iUOProfileId;
	private PeriodEditor.PeriodType m_ePeriodType;
	private PeriodEditor.PeriodDates m_xPeriodDates;
	private Vector<Integer> m_xEmpsDepsIDs; 
	
	public CondActionEmail()
	{
		super(CondActionType.EMAIL);
		m_sToRecipients = "";
		m_sEMailSubject = "";
		m_sEMailText = "";
		m_isAttachmentEnabled = false;
		// -1 is kept when PARAM5 is NULL in the database; updateDb writes it back as the string
		// "-1".
		m_iUOProfileId = -1;
		m_ePeriodType = PeriodEditor.PeriodType.TODAY;
		m_xPeriodDates = new PeriodEditor.PeriodDates();
		m_xEmpsDepsIDs = new Vector<Integer>();
	}
	
	@Override
	public void updateFromDb(ResultSet xSqlRes) throws SQLException
	{
		super.updateFromDb(xSqlRes);
		
		// Column order here must match the PARAM order written in updateDb, or fields swap on the
		// next load.
		m_sToRecipients = Common.bytesToStr(xSqlRes.getBytes("PARAM1"));
		m_sEMailSubject = Common.bytesToStr(xSqlRes.getBytes("PARAM2"));
		m_sEMailText = Common.bytesToStr(xSqlRes.getBytes("PARAM3"));
		// Only the exact string "1" enables the attachment; any other value, including NULL, reads
		// as false.
		m_isAttachmentEnabled = "1".equals(Common.bytesToStr(xSqlRes.getBytes("PARAM4")));
		// A non-numeric PARAM5 throws NumberFormatException out of this method.
		if(xSqlRes.getBytes("PARAM5") != null) m_iUOProfileId = Integer.parseInt(Common.bytesToStr(xSqlRes.getBytes("PARAM5")));
		// An empty PARAM6 falls back to TODAY; any other text must exactly match a PeriodType
		// constant name, or valueOf throws.
		m_ePeriodType = PeriodEditor.PeriodType.valueOf(Common.bytesToStr(xSqlRes.getBytes("PARAM6")).equals("") ?"TODAY":Common.bytesToStr(xSqlRes.getBytes("PARAM6")));
		m_xPeriodDates.setDatesFromString(Common.bytesToStr(xSqlRes.getBytes("PARAM7")));
		SqlConnection xSqlConnection = null; 
    	try
    	{ 
    		xSqlConnection = SqlPool.alloc(); 
			// Ids are appended, not replaced, so loading twice into the same object duplicates
			// them.
			ResultSet xSqlResult = xSqlConnection.query("SELECT * FROM EVACTIONEMP WHERE ACTION=" + getId()); 
			while(xSqlResult.next()) m_xEmpsDepsIDs.add(xSqlResult.getInt("EMP")); 
    	} 
    	catch(Exception xE) 
    	{ 
    		Common.logException(xE); 
    		Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb")); 
    		// A failure here is reported to the user and swallowed; the object keeps whatever
    		// fields were already read above.
    		return; 
    	} 
    	finally 
    	{ 
    		SqlPool.release(xSqlConnection); 
    		xSqlConnection = null; 
    	}
	}
	
	@Override
	public void updateDb() throws SQLException
	{
		super.updateDb();
		
		SqlConnection xSqlConnection = null; 
    	try
    	{ 
    		xSqlConnection = SqlPool.alloc();
    		String sQuery = "UPDATE EVACTION SET PARAM1=?,PARAM2=?,PARAM3=?,PARAM4=?,PARAM5=?,PARAM6=?,PARAM7=? WHERE ID=" + getId();
    		xSqlConnection.update(sQuery, Common.strToBytes(m_sToRecipients),
    									  Common.strToBytes(m_sEMailSubject),
    									  Common.strToBytes(m_sEMailText),
    									  Common.strToBytes(m_isAttachmentEnabled?"1":"0"),
    									  Common.strToBytes(Integer.toString(m_iUOProfileId)),
    									  Common.strToBytes(m_ePeriodType.name()),
    									  Common.strToBytes(m_xPeriodDates.getDatesAsString())
    		);
    		// Employee rows are rewritten as delete-then-insert, so the stored set always equals
    		// m_xEmpsDepsIDs after a successful run.
    		xSqlConnection.update("DELETE FROM EVACTIONEMP WHERE ACTION=" + getId());
    		// Each id is concatenated into its own INSERT, one statement per id; an empty vector
    		// leaves no rows for this action.
    		for(int iEmpID : m_xEmpsDepsIDs) xSqlConnection.update("INSERT INTO EVACTIONEMP (ACTION,EMP) VALUES (" + getId() + "," + iEmpID + ")");
    	} 
    	catch(Exception xE) 
    	{ 
    		Common.logException(xE); 
    		Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb")); 
    		return; 
    	} 
    	finally 
    	{ 
    		SqlPool.release(xSqlConnection); 
    		xSqlConnection = null; 
    	}
	}
	
	public void setToRecipients(String sToRecipients)
	{
		m_sToRecipients = sToRecipients;
	}
	
	public String getToRecipients()
	{
		return m_sToRecipients;
	}
	
	public void setEMailSubject(String sEMailSubject)
	{
		m_sEMailSubject = sEMailSubject;
	}
	
	public String getEMailSubject()
	{
		return m_sEMailSubject;
	}
	
	public void setEMailText(String sEMailText)
	{
		m_sEMailText = sEMailText;
	}
	
	public String getEMailText()
	{
		return m_sEMailText;
	}
	
	public void setIsAttachmentEnabled(boolean isAttachmentEnabled)
	{
		m_isAttachmentEnabled = isAttachmentEnabled;
	}
	
	public boolean getIsAttachmentEnabled()
	{
		return m_isAttachmentEnabled;
	}
	
	public void setUOProfileId(int iUOProfileId)
	{
		m_iUOProfileId = iUOProfileId;
	}
	
	public int getUOProfileId()
	{
		return m_iUOProfileId;
	}
	
	public void setPeriodType(PeriodEditor.PeriodType ePeriodType)
	{
		m_ePeriodType = ePeriodType;
	}
	
	public PeriodEditor.PeriodType getPeriodType()
	{
		return m_ePeriodType;
	}
	
	public void setPeriod(PeriodEditor.PeriodDates xPeriodDates)
	{
		m_xPeriodDates = xPeriodDates;
	}
	
	public PeriodEditor.PeriodDates getPeriod()
	{
		return m_xPeriodDates;
	}
	
	/**
	 * The caller's vector is stored by reference, not copied.
	 */
	public void setEmpsDepsIDs(Vector<Integer> xEmpsDepsIDs)
	{
		m_xEmpsDepsIDs = xEmpsDepsIDs;
	}
	
	public Vector<Integer> getEmpsDepsIDs()
	{
		return m_xEmpsDepsIDs;
	}

	/**
	 * Where the recipients of the message come from: the addresses typed in the action (STATIC) or
	 * the employees chosen in the action (DYNAMIC). Stored by name in PARAM8.
	 */
	public enum CondActionEmailStrategy
	{
		STATIC,
		DYNAMIC
	}
}
