package com.zennenia.tc.userlogdb;

import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Date;

/**
 * Serves as a data-driven interface to the Report Writer for the user log data.
 */
public interface UserLogEventDispatcher {
	/**
	 * Called for each row read from the USERLOG table in db.
	 */
	void onUserLog(Date logDate,int apId,int empId,int userId,String clientIp,
			String source,String action,String text, final String createdBy, final String data)
		throws ReportingException, XlReportWriter.EndRequest;
}
