package com.zennenia.tc.hwtab.upgrade.model.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Response for remove files operation. Contains grouped items for specific files.
 *
 * @param resultItems list of grouped items
 */
public record RemoveFilesResponse(
    @JsonProperty("remove_archive_list_result") List<RemoveFilesResultItem> resultItems
) {
    public RemoveFilesResponse {
        // A null list is rejected; an empty list is valid.
        Objects.requireNonNull(resultItems);
        resultItems = Collections.unmodifiableList(resultItems);
    }
}
