/*
 * Receives each kept user log row from MiscUserDbLogParser, one call per row, in ID order.
 */
package com.zennenia.tc.misc.userlogdb;

import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Date;

public interface MiscUserLogEventDispatcher {

	public void onUserLog(Date xLogTime, int xApId, int xEmpId, int xUserId, String xClientIp, String xText, String xCreatedBy)
		throws ReportingException, XlReportWriter.EndRequest;
}
