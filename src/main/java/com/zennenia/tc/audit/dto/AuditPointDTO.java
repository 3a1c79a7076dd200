/*
 * One step of an audit record's path, a type and name pair, deserialized by Jackson through the
 * Lombok builder's unprefixed methods.
 */
package com.zennenia.tc.audit.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonDeserialize(builder = AuditPointDTO.AuditPointDTOBuilder.class)
public class AuditPointDTO {
    private String type;
    private String name;

    @JsonPOJOBuilder(withPrefix = "")
    public static class AuditPointDTOBuilder {
    }
}
