package com.zennenia.tc.hwtab.upgrade.model.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Response for get versions operation. Contains grouped responses for devices.
 *
 * @param resultItems list of grouped responses
 */
public record GetVersionsResponse(
    @JsonProperty("mcu_builds_available_to_upgrade") List<GetVersionsResultItem> resultItems
) {
    public GetVersionsResponse {
        // Fails fast on a null list; an empty list is allowed and means no groups.
        Objects.requireNonNull(resultItems);
        // Read-only view over the given list, which is not copied.
        resultItems = Collections.unmodifiableList(resultItems);
    }
}
