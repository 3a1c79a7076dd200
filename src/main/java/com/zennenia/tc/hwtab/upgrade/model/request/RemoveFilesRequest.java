package com.zennenia.tc.hwtab.upgrade.model.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Request object for remove files operation.
 *
 * @param files the set containing identifiers of files to remove
 */
public record RemoveFilesRequest(@JsonProperty("remove_archive_list") Set<String> files) {
    public RemoveFilesRequest {
        // A null set fails here with NullPointerException; an empty set is accepted.
        Objects.requireNonNull(files);
        // Wraps the caller's set without copying it, so callers cannot modify files through this
        // record.
        files = Collections.unmodifiableSet(files);
    }
}
