package com.zennenia.tc.hwtab.upgrade.model.request;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Request object for get versions operation.
 *
 * @param deviceIds set of devices for which version info is needed
 */
public record GetVersionsRequest(Set<Integer> deviceIds) {
    public GetVersionsRequest {
        Objects.requireNonNull(deviceIds);
        // The view is read-only but still backed by the caller's set, so later changes to that set
        // show through.
        deviceIds = Collections.unmodifiableSet(deviceIds);
    }
}
