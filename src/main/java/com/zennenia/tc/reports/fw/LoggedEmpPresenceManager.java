/*
 * Wraps another EmpPresenceManager and, while logState is true, logs each forwarded call with its
 * arguments before passing it on unchanged to the wrapped instance. getRecord reverses that order:
 * it calls the wrapped manager first, then logs the id together with the record it got back.
 * Callers see the same results and call order as with the wrapped manager alone.
 */
package com.zennenia.tc.reports.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.logdb.LogEventDispatcher;

import java.util.Date;
import java.util.HashSet;

public class LoggedEmpPresenceManager implements EmpPresenceManager
{
	/**
	 * Starts true and is never changed in this class; if it were false, calls would still be
	 * forwarded, just without logging.
	 */
	private boolean logState = true;

	private EmpPresenceManager impl;

	public LoggedEmpPresenceManager(EmpPresenceManager empPresenceManager)
	{
		this.impl = empPresenceManager;
	}

	/**
	 * Writes the message both to standard output and through Common.log.
	 */
	private void log(String s)
	{
		System.out.println(s);
		Common.log(s);
	}

	public void setRecordFactory(EmpPresenceRecordFactory xFactory)
	{
		if(logState) log("EmpPresenceManager.setRecordFactory(" + xFactory + ")");
		impl.setRecordFactory(xFactory);
	}

	public void setPeriod(Date lDateBeg, Date lDateEnd, Date lLogBeg, Date lLogEnd)
	{
		if(logState) log("EmpPresenceManager.setPeriod(). date=[" + lDateBeg + "," + lDateEnd + "], log=[" + lLogBeg + "," + lLogEnd + "]");
		impl.setPeriod(lDateBeg, lDateEnd, lLogBeg, lLogEnd);
	}

	public void setPersonalSelection(HashSet<Integer> xEmpSet)
	{
		if(logState) log("EmpPresenceManager.setPersonalSelection(). xEmpSet=" + xEmpSet);
		impl.setPersonalSelection(xEmpSet);
	}

	public EmpPresenceRecord getRecord(int iId)
	{
		// Delegates first so that the log line can include the returned record.
		EmpPresenceRecord r = impl.getRecord(iId);
		if(logState) log("EmpPresenceManager.getRecord(" + iId + ") -> " + r);
		return r;
	}

	public void onParseBegin()
	{
		if(logState) log("EmpPresenceManager.onParseBegin()");
		impl.onParseBegin();
	}

	public void onParseEnd()
	{
		if(logState) log("EmpPresenceManager.onParseEnd()");
		impl.onParseEnd();
	}

	public void onDayBegin(Date lDay)
	{
		if(logState) log("EmpPresenceManager.onDayBegin(" + lDay + ")");
                impl.onDayBegin(lDay);
	}

	public void onDayEnd()
	{
		if(logState) log("EmpPresenceManager.onDayEnd()");
                impl.onDayEnd();
	}

	public void onPassDetected(Date lDate, int iEmp, LogEventDispatcher.Direction2 eDir, int iDev)
	{
		if(logState) log("EmpPresenceManager.onPassDetected(). lDate=" + lDate + ", iEmp=" + iEmp + ", eDir=" + eDir + ", iDev=" + iDev);
		impl.onPassDetected(lDate, iEmp, eDir, iDev);
	}

	@Override
	public void setUseOD(boolean bValue) {
	}

	@Override
	public void setTimeCountMode(Reporter.TimeCountMode mode) {
	}
}
