/*
 * Immutable pairing of one access object id with the access point ids to check on a report date;
 * the point list is copied on construction.
 */
package com.zennenia.tc.reports.nu2.accessreport.domain;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

public record AccessCalculationTask(
        LocalDate reportDate,
        int accessObjectId,
        List<Integer> accessPointIds
) {
    public AccessCalculationTask {
        Objects.requireNonNull(reportDate);
        Objects.requireNonNull(accessPointIds);
        accessPointIds = List.copyOf(accessPointIds);
    }
}
