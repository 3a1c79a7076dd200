/*
 * Login and role of the operator behind an audited change, deserialized by Jackson through the
 * Lombok builder's unprefixed methods.
 */
package com.zennenia.tc.audit.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonDeserialize(builder = OperatorDTO.OperatorDTOBuilder.class)
public class OperatorDTO {
    private String login;
    private String role;

    @JsonPOJOBuilder(withPrefix = "")
    public static class OperatorDTOBuilder {
    }
}
