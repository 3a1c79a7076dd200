/*
 * Request body for one access object. A null date or point list is left out of the JSON: object 5
 * with ids [1, 2] and no date gives {"access_object_id":5,"access_point_ids":[1,2]}.
 */
package com.zennenia.tc.reports.nu2.accessreport.server.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ServerAccessRequestDto(
        @JsonProperty("report_date") @Nullable String reportDate,
        @JsonProperty("access_object_id") int accessObjectId,
        @JsonProperty("access_point_ids") @Nullable List<Integer> accessPointIds
) {
}
