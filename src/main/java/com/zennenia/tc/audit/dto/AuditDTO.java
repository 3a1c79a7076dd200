/*
 * Jackson-mapped audit record holding the operator, a path of points, new key-value pairs and
 * affected objects, built through Lombok; null fields are omitted from JSON output.
 */
package com.zennenia.tc.audit.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = AuditDTO.AuditDTOBuilder.class)
public class AuditDTO {

    @JsonProperty("operator")
    private OperatorDTO operator;

    @JsonProperty("path")
    private List<AuditPointDTO> path;

    /**
     * The JSON key is "new", a Java keyword, so the field carries a different name.
     */
    @JsonProperty("new")
    private List<AuditValueDTO> newValues;

    @JsonProperty("objects")
    private List<AuditObjectDTO> objects;

    @JsonPOJOBuilder(withPrefix = "")
    public static class AuditDTOBuilder {
    }
}
