/*
 * Receives card issue log rows one at a time and then an end signal; either call may throw
 * XlReportWriter.EndRequest.
 */
package com.zennenia.tc.misc.cardissue;

import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Date;

public interface CardIssueEventDispatcher
{
	void onLogRow( 
			Date xDate, 
			String sName, 
			String sTabId, 
			String sCode, 
			int iDepId, 
			String sPos,
			Date xExpTime) throws XlReportWriter.EndRequest;
	void onLogEnd() throws XlReportWriter.EndRequest;
}
