/*
 * Captures the raw inputs read from the view before validation. The specified date may be null and
 * matters only when the current-date option is off.
 */
package com.zennenia.tc.reports.nu2.accessreport.configuration;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

record AccessReportConfigurationDraft(
        boolean currentDateSelected,
        @Nullable Date specifiedDate,
        boolean departmentColumn,
        boolean departmentFolding,
        boolean positionColumn,
        boolean numberColumn,
        LinkedHashSet<Integer> sideParamIdOrderedSet) {

    AccessReportConfigurationDraft {
        // Copying detaches the draft from the set the caller passed in.
        sideParamIdOrderedSet = new LinkedHashSet<>(Objects.requireNonNull(sideParamIdOrderedSet));
    }
}
