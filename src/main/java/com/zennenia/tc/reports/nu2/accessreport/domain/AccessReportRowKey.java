/*
 * Map key for one report row: an access object and access point id pair.
 */
package com.zennenia.tc.reports.nu2.accessreport.domain;

public record AccessReportRowKey(
        int accessObjectId,
        int accessPointId
) {
}
