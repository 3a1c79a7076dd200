/*
 * Supplies an empty parameter panel sized 450 by 10 with no layout manager.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.reports.fw2.ReportParamPanel;

public class DoorsReportParamPanel extends ReportParamPanel
{
    public DoorsReportParamPanel()
    {
        setLayout (null);
        setSize (450, 10);
    }
}
