/*
 * Holds the finished report settings: the date, the chosen personnel and access point ids, the
 * column switches and the ordered side parameter ids.
 */
package com.zennenia.tc.reports.nu2.accessreport.configuration;

import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public record AccessReportConfiguration(
        LocalDate reportDate,
        Set<Integer> accessObjectIdSet,
        Set<Integer> accessPointIdSet,
        boolean departmentColumn,
        boolean departmentFolding,
        boolean positionColumn,
        boolean numberColumn,
        LinkedHashSet<Integer> sideParamIdOrderedSet) {

    public AccessReportConfiguration {
        // Set.copyOf makes unmodifiable copies and rejects null elements, so later changes to the
        // model's sets do not reach the record.
        accessObjectIdSet = Set.copyOf(Objects.requireNonNull(accessObjectIdSet));
        accessPointIdSet = Set.copyOf(Objects.requireNonNull(accessPointIdSet));
        // A LinkedHashSet copy keeps the chosen side parameter order, which Set.copyOf would not.
        sideParamIdOrderedSet = new LinkedHashSet<>(Objects.requireNonNull(sideParamIdOrderedSet));
    }
}
