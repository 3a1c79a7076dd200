/*
 * Reply entry for one access point, bound from snake_case JSON keys. Each field except the id is
 * nullable, so an absent key leaves it null. Null fields are omitted when serialized.
 */
package com.zennenia.tc.reports.nu2.accessreport.server.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ServerAccessPointReplyDto(
        @JsonProperty("access_point_id") int accessPointId,
        @JsonProperty("has_rule_conditions") @Nullable Boolean hasRuleConditions,
        @JsonProperty("has_additional_checks") @Nullable Boolean hasAdditionalChecks,
        @JsonProperty("result") @Nullable String result,
        @JsonProperty("error_status") @Nullable String errorStatus
) {
}
