/*
 * Callback contract that takes log rows one at a time and then an end signal; either call may
 * throw XlReportWriter.EndRequest.
 */
package com.zennenia.tc.misc.kurilkasuspect;

import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Date;

// ---------------------------------------------------------------------------

public interface KurilkaSuspectEventDispatcher {
    /**
     * Each row carries its date and a previous date, plus a name and a condition string.
     */
    public void onLogRowCollect(Date xDate, Date xPrevDate, String sName, String sCondition) throws XlReportWriter.EndRequest;

    public void onLogEnd() throws XlReportWriter.EndRequest;
}

// ---------------------------------------------------------------------------
