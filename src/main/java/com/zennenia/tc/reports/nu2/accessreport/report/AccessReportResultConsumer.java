package com.zennenia.tc.reports.nu2.accessreport.report;

import com.zennenia.tc.reports.nu2.accessreport.domain.AccessInfo;

/**
 * Stores access results produced by the server calculation flow.
 */
@FunctionalInterface
public interface AccessReportResultConsumer {

    /**
     * Stores the access result for the given report cell.
     */
    void putAccessInfo(
            int accessObjectId,
            int accessPointId,
            AccessInfo accessInfo
    ) throws AccessReportException;
}
