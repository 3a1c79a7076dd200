/*
 * Callback contract that receives one alarm log record per call: its timestamp, line id and state.
 */
package com.zennenia.tc.alarmlogdb;

import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Date;

/**
 * Используется в AlarmDbLogParser
 */
public interface AlarmLogEventDispatcher {
	/**
	 * Either declared exception goes to the code that calls this method.
	 */
	void onAlarmLog(Date xDate, int iLineId, int iState) throws ReportingException, XlReportWriter.EndRequest;
}
