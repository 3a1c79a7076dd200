/*
 * Immutable request to calculate access on a date for lists of access object ids and access point
 * ids. Null and duplicate ids are rejected when it is constructed.
 */
package com.zennenia.tc.reports.nu2.accessreport.domain;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record AccessCalculationRequest(
        LocalDate reportDate,
        List<Integer> accessObjectIds,
        List<Integer> accessPointIds
) {
    public AccessCalculationRequest {
        Objects.requireNonNull(reportDate);
        Objects.requireNonNull(accessObjectIds);
        Objects.requireNonNull(accessPointIds);

        // Reassigning the component parameters makes the record keep the checked, unmodifiable
        // copies in their original order.
        accessObjectIds = validateUniqueIds(accessObjectIds, "access_object_id");
        accessPointIds = validateUniqueIds(accessPointIds, "access_point_id");
    }

    private static List<Integer> validateUniqueIds(
            List<Integer> ids,
            String entityName
    ) {
        // Set.add returns false on a repeat. For example, [3, 7, 3] fails at the second 3 with
        // "Duplicate access_object_id: 3".
        Set<Integer> seen = new HashSet<>();
        List<Integer> result = new ArrayList<>(ids.size());
        for (Integer rawId : ids) {
            // A null element throws NullPointerException naming the list, for example
            // "access_point_id list contains null".
            Integer id = Objects.requireNonNull(rawId, entityName + " list contains null");
            if (!seen.add(id)) {
                throw new IllegalArgumentException("Duplicate " + entityName + ": " + id);
            }
            result.add(id);
        }
        return List.copyOf(result);
    }
}
