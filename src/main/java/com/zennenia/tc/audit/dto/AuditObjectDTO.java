/*
 * One affected object in an audit record, a type plus key-value details; Jackson fills it through
 * the Lombok builder, matching unprefixed builder methods to field names.
 */
package com.zennenia.tc.audit.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonDeserialize(builder = AuditObjectDTO.AuditObjectDTOBuilder.class)
public class AuditObjectDTO {
    private String type;
    private List<AuditValueDTO> info;

    @JsonPOJOBuilder(withPrefix = "")
    public static class AuditObjectDTOBuilder {
    }
}
