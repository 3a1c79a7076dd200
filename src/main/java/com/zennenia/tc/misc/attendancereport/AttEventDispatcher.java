/*
 * Callbacks for report rows, one per employee and one per department total, each able to throw
 * XlReportWriter.EndRequest.
 */
package com.zennenia.tc.misc.attendancereport;

import com.zennenia.tc.reports.xl.XlReportWriter;

public interface AttEventDispatcher {
	public void onLogRowEmp(String empName, long territoryTime, String deviations) throws XlReportWriter.EndRequest;
	public void onLogRowTotal(String depName, long territoryTime) throws XlReportWriter.EndRequest;
}
