/*
 * Immutable calculation result for one access object id on a report date, holding per-pair
 * results.
 */
package com.zennenia.tc.reports.nu2.accessreport.domain;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

public record AccessCalculationReply(
        LocalDate reportDate,
        int accessObjectId,
        List<AccessPairResult> results
) {
    public AccessCalculationReply {
        Objects.requireNonNull(reportDate);
        Objects.requireNonNull(results);
        // Stores an unmodifiable copy, so later changes to the caller's list are not seen here.
        results = List.copyOf(results);
    }
}
