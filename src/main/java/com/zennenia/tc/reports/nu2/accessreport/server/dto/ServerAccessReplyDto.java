/*
 * Top-level access reply for one access object. The point list is read from either
 * access_point_results or access_points but is written under access_point_results. Null fields are
 * omitted.
 */
package com.zennenia.tc.reports.nu2.accessreport.server.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ServerAccessReplyDto(
        @JsonProperty("report_date") @Nullable String reportDate,
        @JsonProperty("access_object_id") int accessObjectId,
        @JsonProperty("error_status") @Nullable String errorStatus,
        @JsonAlias("access_points") @JsonProperty("access_point_results") @Nullable List<ServerAccessPointReplyDto> accessPoints
) {
}
