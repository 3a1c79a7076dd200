/*
 * The lifecycle a presence manager offers ReporterWithoutDialog: configuration setters, then
 * onParseBegin, and per day onDayBegin, onPassDetected and onDayEnd, then onParseEnd; results are
 * read with getRecord.
 */
package com.zennenia.tc.reports.fw;

import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.Date;
import java.util.HashSet;

public interface EmpPresenceManagerForReporterWithoutDialog {

	void setRecordFactory(EmpPresenceRecordFactory xFactory);
	void setPeriod(Date lDateBeg, Date lDateEnd, Date lLogBeg, Date lLogEnd);
	void setPersonalSelection(HashSet<Integer> xEmpSet); //null means all personal
	EmpPresenceRecord getRecord(int id);

	void onParseBegin();
	void onParseEnd();
	
	void onDayBegin(Date lDay);
	void onDayEnd();
	
	/**
	 * iDev is the access point of the pass.
	 */
	void onPassDetected(Date lDate, int iEmp, LogEventDispatcher.Direction2 eDir, int iDev);

	void setUseOD(boolean bValue);
	void setTimeCountMode(ReporterWithoutDialog.TimeCountMode mode);
	
}
