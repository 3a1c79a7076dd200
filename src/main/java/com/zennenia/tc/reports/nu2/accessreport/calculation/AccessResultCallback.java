/*
 * Receives each validated access result, one call per accepted access object and access point
 * pair; throwing AccessReportException aborts the calculation.
 */
package com.zennenia.tc.reports.nu2.accessreport.calculation;

import com.zennenia.tc.reports.nu2.accessreport.domain.AccessInfo;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportCancelledException;
import com.zennenia.tc.reports.nu2.accessreport.report.AccessReportException;

@FunctionalInterface
public interface AccessResultCallback {

    void onAccessInfo(int accessObjectId, int accessPointId, AccessInfo accessInfo)
            throws AccessReportException, AccessReportCancelledException;
}
