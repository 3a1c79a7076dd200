/*
 * Stores in the session parameters whether the global-person warning is disabled, as integer 1
 * under one key; any other value reads as enabled.
 */
package com.zennenia.tc.reports.nu2.accessreport.report;

import com.zennenia.tc.Session;

public class AccessReportSessionSettings {

    private static final String GLOBAL_PERSON_WARNING_DISABLED_KEY = "Report.AccessReport.GlobalPersonWarningDisabled";

    public boolean isGlobalPersonWarningDisabled() {
        return Session.getParamI(GLOBAL_PERSON_WARNING_DISABLED_KEY) == 1;
    }

    public void setGlobalPersonWarningDisabled() {
        Session.setParam(GLOBAL_PERSON_WARNING_DISABLED_KEY, 1);
    }
}
