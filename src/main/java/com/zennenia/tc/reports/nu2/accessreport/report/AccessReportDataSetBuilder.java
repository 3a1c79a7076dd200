/*
 * Builds the report's row map with one entry per pair of access object and access point, keyed by
 * AccessReportRowKey. Each access object is first turned once into an AccessObjectRowData and
 * cached by id, and the nested loop then shares that data among all access points. Missing strings
 * become the localized placeholder from AccessReportLocalization, and each row's access info stays
 * unset so it can be filled in later.
 */
package com.zennenia.tc.reports.nu2.accessreport.report;

import com.zennenia.tc.reports.nu2.accessreport.domain.AccessReportRowKey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

class AccessReportDataSetBuilder {

    private final AccessReportLocalization localization;

    AccessReportDataSetBuilder(AccessReportLocalization localization) {
        this.localization = Objects.requireNonNull(localization);
    }

    /**
     * Returns a LinkedHashMap with points × objects entries. For example, 3 access points and 4
     * access objects give 12 rows, and each object's cached data is reused by its 3 rows.
     */
    Map<AccessReportRowKey, AccessReportWriter.AccessReportRowData> build(DataSetRequest request) {
        Objects.requireNonNull(request);
        Map<AccessReportRowKey, AccessReportWriter.AccessReportRowData> dataMap = new LinkedHashMap<>();
        Map<Integer, AccessReportWriter.AccessObjectRowData> accessObjectRowDataCache = new LinkedHashMap<>();

        for (AccessObjectData accessObject : request.accessObjects()) {
            // This is null when no side-parameter map was given or the map has no entry for this
            // id; the writer then leaves that row's side-parameter cells unset.
            List<String> sideParamValueList = request.sideParamValuesByAccessObjectId() == null
                    ? null
                    : request.sideParamValuesByAccessObjectId().get(accessObject.id());
            accessObjectRowDataCache.put(
                    accessObject.id(),
                    toRowData(accessObject, request.departmentFolding(), sideParamValueList));
        }

        for (AccessPointData accessPoint : request.accessPoints()) {
            for (AccessObjectData accessObject : request.accessObjects()) {
                // The first loop stored an entry for each id of the same set, so this lookup finds
                // one.
                AccessReportWriter.AccessObjectRowData accessObjectRowData = Objects.requireNonNull(
                        accessObjectRowDataCache.get(accessObject.id()),
                        "Access object row data not found for id: " + accessObject.id());
                dataMap.put(
                        new AccessReportRowKey(accessObject.id(), accessPoint.id()),
                        new AccessReportWriter.AccessReportRowData(
                                normalizeNullableString(accessPoint.name()),
                                accessObjectRowData));
            }
        }

        return dataMap;
    }

    private AccessReportWriter.AccessObjectRowData toRowData(
            AccessObjectData accessObject,
            boolean departmentFolding,
            @Nullable List<String> sideParamValueList) {
        // With folding the full path is shown, otherwise the parent name; a null department
        // becomes an empty string, not the placeholder used for the other fields.
        String department = departmentFolding
                ? accessObject.path()
                : accessObject.parentName();

        return new AccessReportWriter.AccessObjectRowData(
                normalizeNullableString(accessObject.name()),
                Objects.requireNonNullElse(department, ""),
                normalizeNullableString(accessObject.position()),
                normalizeNullableString(accessObject.number()),
                sideParamValueList);
    }

    private String normalizeNullableString(@Nullable String value) {
        // The localized text is looked up only when value is null.
        return Objects.requireNonNullElseGet(value, localization::noInBrackets);
    }

    record DataSetRequest(
            boolean departmentFolding,
            Set<AccessObjectData> accessObjects,
            Set<AccessPointData> accessPoints,
            @Nullable Map<Integer, List<String>> sideParamValuesByAccessObjectId
    ) {
        /**
         * Set.copyOf and Map.copyOf give unmodifiable copies and throw on null elements, keys or
         * values; a null side-parameter map stays null.
         */
        DataSetRequest {
            accessObjects = Set.copyOf(Objects.requireNonNull(accessObjects));
            accessPoints = Set.copyOf(Objects.requireNonNull(accessPoints));
            sideParamValuesByAccessObjectId = sideParamValuesByAccessObjectId == null
                    ? null
                    : Map.copyOf(sideParamValuesByAccessObjectId);
        }
    }

    record AccessObjectData(
            int id,
            @Nullable String name,
            @Nullable String parentName,
            @Nullable String path,
            @Nullable String position,
            @Nullable String number
    ) {
    }

    record AccessPointData(
            int id,
            @Nullable String name
    ) {
    }
}
