/*
 * Callback contract for receiving one row: a name with two millisecond durations.
 */
package com.zennenia.tc.misc.kurilka;

import com.zennenia.tc.reports.xl.XlReportWriter;

public interface KurilkaEventDispatcher {
	/**
	 * Implementations may throw XlReportWriter.EndRequest, which propagates to the caller.
	 */
	void onLogRow(String sName, long territoryMilliseconds, long smokingMilliseconds ) throws XlReportWriter.EndRequest;
}
