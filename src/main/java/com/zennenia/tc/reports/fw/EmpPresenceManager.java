/*
 * Declares a presence tracker fed by parse callbacks: setters give the record factory, two
 * periods, an employee set and counting options, then parse, day and pass events arrive, and
 * records are read by id.
 */
package com.zennenia.tc.reports.fw;

import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.Date;
import java.util.HashSet;

public interface EmpPresenceManager {

	void setRecordFactory(EmpPresenceRecordFactory xFactory);
	void setPeriod(Date xPeriodStart, Date xPeriodEnd, Date xPeriod2Start, Date xPeriod2End);
	void setPersonalSelection(HashSet<Integer> xEmps);
	EmpPresenceRecord getRecord(int id);
	
	void onParseBegin();
	void onParseEnd();
	void onDayBegin(Date xDay);
	void onDayEnd();
	void onPassDetected(Date xDate, int iApId, LogEventDispatcher.Direction2 eType, int iUserIndex);
	
	void setUseOD(boolean bValue);
	void setTimeCountMode(Reporter.TimeCountMode eValue);
	
}
