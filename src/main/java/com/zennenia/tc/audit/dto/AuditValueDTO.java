/*
 * One key-value pair in an audit record, deserialized through the Lombok builder; a null key or
 * value is dropped from JSON output.
 */
package com.zennenia.tc.audit.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = AuditValueDTO.AuditValueDTOBuilder.class)
public class AuditValueDTO {
    private String key;
    private String value;
    /**
     * Primitive, so it defaults to false and is always written, since NON_NULL never skips it.
     */
    private boolean quoted;

    @JsonPOJOBuilder(withPrefix = "")
    public static class AuditValueDTOBuilder {
    }
}
