/*
 * Immutable report options: the date access is checked for, the selected object and access point
 * ids, which optional columns appear, parent-only or full-path departments, up to five side param
 * ids, and whether DENY rows are hidden.
 */
package com.zennenia.tc.reports.nu2.accessreport;

import java.time.LocalDate;
import java.util.List;

public record AccessReportConfiguration(
        LocalDate reportDate,
        List<Integer> accessObjectIdList,
        List<Integer> accessPointIdList,
        boolean departmentColumn,
        boolean departmentFolding,
        boolean positionColumn,
        boolean numberColumn,
        List<Integer> sideParamIdList,
        boolean hideWithoutAccess
) {

    /**
     * Fixed sample values: three side params, the department, position and number columns on, no
     * folding or hiding.
     */
    public static AccessReportConfiguration demoConfiguration() {
        return new AccessReportConfiguration(
                LocalDate.of(2026, 1, 21),
                List.of(7, 8, 9, 10),
                List.of(1, 2, 3, 4, 5),
                true,
                false,
                true,
                true,
                List.of(1, 2, 3),
                false
        );
    }

}
