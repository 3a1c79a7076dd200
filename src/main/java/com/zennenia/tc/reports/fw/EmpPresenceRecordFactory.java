package com.zennenia.tc.reports.fw;

// Фабрика EmpPresenceRecord для EmpPresenceManager.
public interface EmpPresenceRecordFactory
{
	/**
	 * The returned record's pass list is overwritten by getRecord.
	 */
	EmpPresenceRecord createRecord();
}
