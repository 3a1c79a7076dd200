package com.zennenia.tc.event.action;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.PeriodEditor;
import com.zennenia.tc.tools.email.EmailReportType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * E-mail action whose settings are persisted in the generic PARAM1..PARAM8 columns of EVACTION
 * (the layout EMailSender reads: recipients, subject, text, report id, report settings or, for
 * the URV report, the profile id, period type, period, recipients strategy), plus one EVACTIONEMP
 * row per selected employee or department id and one EVACTION_EMAIL_RECIPIENTS row per dynamic
 * recipient.
 */
public class CondActionEmail extends CondAction
{
	public String toRecipients;
	public String eMailSubject;
	public String eMailText;
	/**
	 * Id of the attached report (EmailReportType), null when no report is attached.
	 */
	public Integer attachment;
	public int uOProfileId;
	public PeriodEditor.PeriodType periodType;
	public PeriodEditor.PeriodDates periodDates;
	public PeriodEditor.LastDays lastDays;
	public Vector<Integer> empsDepsIDs;
	public CondActionEmailStrategy emailStrategy;
	public Set<Integer> toObjectRecipients;
	public String reportSettings;
	
	public CondActionEmail()
	{
		super(CondActionType.EMAIL);
		toRecipients = "";
		eMailSubject = "";
		eMailText = "";
		attachment = null;
		// -1 is kept when PARAM5 holds no profile id.
		uOProfileId = -1;
		periodType = PeriodEditor.PeriodType.TODAY;
		periodDates = new PeriodEditor.PeriodDates(null, null);
		lastDays = new PeriodEditor.LastDays(0, 0);
		empsDepsIDs = new Vector<Integer>();
		emailStrategy = CondActionEmailStrategy.STATIC;
		toObjectRecipients = new HashSet<Integer>();
		reportSettings = "";
	}

	/**
	 * The action as the editor hands it back, under the id of the edited action.
	 */
	public CondActionEmail(int id, CondActionEmailStrategy emailStrategy, String toRecipients,
			Set<Integer> toObjectRecipients, String eMailSubject, String eMailText, Integer attachment,
			int uOProfileId, PeriodEditor.PeriodType periodType, PeriodEditor.PeriodDates periodDates,
			PeriodEditor.LastDays lastDays, Vector<Integer> empsDepsIDs, String reportSettings)
	{
		this();
		setId(id);
		this.emailStrategy = emailStrategy;
		this.toRecipients = toRecipients;
		this.toObjectRecipients = toObjectRecipients;
		this.eMailSubject = eMailSubject;
		this.eMailText = eMailText;
		this.attachment = attachment;
		this.uOProfileId = uOProfileId;
		this.periodType = periodType;
		this.periodDates = periodDates;
		this.lastDays = lastDays;
		this.empsDepsIDs = empsDepsIDs;
		this.reportSettings = reportSettings;
	}
	
	@Override
	public void updateFromDb(ResultSet xSqlRes) throws SQLException
	{
		super.updateFromDb(xSqlRes);
		
		// Column order here must match the PARAM order written in updateDb, or fields swap on the
		// next load.
		toRecipients = Common.bytesToStr(xSqlRes.getBytes("PARAM1"));
		eMailSubject = Common.bytesToStr(xSqlRes.getBytes("PARAM2"));
		eMailText = Common.bytesToStr(xSqlRes.getBytes("PARAM3"));
		// An empty PARAM4 or an id of no known report means no attachment; "1" is the old
		// attachment flag, which EMailSender sends as the URV report.
		String sReport = Common.bytesToStr(xSqlRes.getBytes("PARAM4"));
		attachment = Common.isInt(sReport) ? Integer.valueOf(Integer.parseInt(sReport) == 1 ? EmailReportType.URV.getId() : Integer.parseInt(sReport)) : null;
		if (attachment != null && EmailReportType.findById(attachment).isEmpty()) attachment = null;
		// PARAM5 holds the profile id for the URV report and the report settings otherwise.
		reportSettings = Common.bytesToStr(xSqlRes.getBytes("PARAM5"));
		if (Common.isInt(reportSettings)) uOProfileId = Integer.parseInt(reportSettings);
		// An empty PARAM6 falls back to TODAY; any other text must exactly match a PeriodType
		// constant name, or valueOf throws.
		periodType = PeriodEditor.PeriodType.valueOf(Common.bytesToStr(xSqlRes.getBytes("PARAM6")).equals("") ?"TODAY":Common.bytesToStr(xSqlRes.getBytes("PARAM6")));
		// PARAM7 holds the dates of a fixed period or the day counts of a last-days period.
		if (periodType == PeriodEditor.PeriodType.LAST_DAYS) lastDays.setLastDaysFromString(Common.bytesToStr(xSqlRes.getBytes("PARAM7")));
		else periodDates.setDatesFromString(Common.bytesToStr(xSqlRes.getBytes("PARAM7")));
		String sStrategy = Common.bytesToStr(xSqlRes.getBytes("PARAM8"));
		emailStrategy = CondActionEmailStrategy.DYNAMIC.name().equals(sStrategy) ? CondActionEmailStrategy.DYNAMIC : CondActionEmailStrategy.STATIC;
		SqlConnection xSqlConnection = null; 
    	try
    	{ 
    		xSqlConnection = SqlPool.alloc(); 
			// Ids are appended, not replaced, so loading twice into the same object duplicates
			// them.
			ResultSet xSqlResult = xSqlConnection.query("SELECT * FROM EVACTIONEMP WHERE ACTION=" + getId()); 
			while(xSqlResult.next()) empsDepsIDs.add(xSqlResult.getInt("EMP")); 
			xSqlResult = xSqlConnection.query("SELECT EMP FROM EVACTION_EMAIL_RECIPIENTS WHERE ACTION=?", getId());
			while(xSqlResult.next()) toObjectRecipients.add(xSqlResult.getInt("EMP"));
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
    		String sQuery = "UPDATE EVACTION SET PARAM1=?,PARAM2=?,PARAM3=?,PARAM4=?,PARAM5=?,PARAM6=?,PARAM7=?,PARAM8=? WHERE ID=" + getId();
    		boolean isUrv = attachment != null && attachment == EmailReportType.URV.getId();
    		xSqlConnection.update(sQuery, Common.strToBytes(toRecipients),
    									  Common.strToBytes(eMailSubject),
    									  Common.strToBytes(eMailText),
    									  Common.strToBytes(attachment == null ? "" : attachment.toString()),
    									  Common.strToBytes(isUrv ? Integer.toString(uOProfileId) : reportSettings),
    									  Common.strToBytes(periodType.name()),
    									  Common.strToBytes(periodType == PeriodEditor.PeriodType.LAST_DAYS ? lastDays.getLastDaysAsString() : periodDates.getDatesAsString()),
    									  Common.strToBytes(emailStrategy.name())
    		);
    		// Employee rows are rewritten as delete-then-insert, so the stored set always equals
    		// empsDepsIDs after a successful run.
    		xSqlConnection.update("DELETE FROM EVACTIONEMP WHERE ACTION=" + getId());
    		// Each id is concatenated into its own INSERT, one statement per id; an empty vector
    		// leaves no rows for this action.
    		for(int iEmpID : empsDepsIDs) xSqlConnection.update("INSERT INTO EVACTIONEMP (ACTION,EMP) VALUES (" + getId() + "," + iEmpID + ")");
    		xSqlConnection.update("DELETE FROM EVACTION_EMAIL_RECIPIENTS WHERE ACTION=?", getId());
    		for(int iEmpID : toObjectRecipients) xSqlConnection.update("INSERT INTO EVACTION_EMAIL_RECIPIENTS (ACTION,EMP) VALUES (?,?)", getId(), iEmpID);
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
		toRecipients = sToRecipients;
	}
	
	public String getToRecipients()
	{
		return toRecipients;
	}
	
	public void setEMailSubject(String sEMailSubject)
	{
		eMailSubject = sEMailSubject;
	}
	
	public String getEMailSubject()
	{
		return eMailSubject;
	}
	
	public void setEMailText(String sEMailText)
	{
		eMailText = sEMailText;
	}
	
	public String getEMailText()
	{
		return eMailText;
	}
	
	public void setIsAttachmentEnabled(boolean isAttachmentEnabled)
	{
		attachment = isAttachmentEnabled ? Integer.valueOf(EmailReportType.URV.getId()) : null;
	}
	
	public boolean getIsAttachmentEnabled()
	{
		return attachment != null;
	}
	
	public void setUOProfileId(int iUOProfileId)
	{
		uOProfileId = iUOProfileId;
	}
	
	public int getUOProfileId()
	{
		return uOProfileId;
	}
	
	public void setPeriodType(PeriodEditor.PeriodType ePeriodType)
	{
		periodType = ePeriodType;
	}
	
	public PeriodEditor.PeriodType getPeriodType()
	{
		return periodType;
	}
	
	public void setPeriod(PeriodEditor.PeriodDates xPeriodDates)
	{
		periodDates = xPeriodDates;
	}
	
	public PeriodEditor.PeriodDates getPeriod()
	{
		return periodDates;
	}
	
	/**
	 * The caller's vector is stored by reference, not copied.
	 */
	public void setEmpsDepsIDs(Vector<Integer> xEmpsDepsIDs)
	{
		empsDepsIDs = xEmpsDepsIDs;
	}
	
	public Vector<Integer> getEmpsDepsIDs()
	{
		return empsDepsIDs;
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
