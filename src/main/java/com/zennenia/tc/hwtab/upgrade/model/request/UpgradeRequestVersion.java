package com.zennenia.tc.hwtab.upgrade.model.request;

import com.zennenia.tc.hwtab.upgrade.model.FwVersion;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Request object for upgrading devices to a firmware version.
 *
 * @param deviceIds set of device identifiers
 * @param version   version info
 */
public record UpgradeRequestVersion(
    @JsonProperty("access_points") Set<Integer> deviceIds,
    @JsonProperty("build_info") FwVersion version
) {
    public UpgradeRequestVersion {
        // Both components are required; the check comes before wrapping because wrapping a null
        // set would fail anyway.
        Objects.requireNonNull(deviceIds);
        deviceIds = Collections.unmodifiableSet(deviceIds);
        Objects.requireNonNull(version);
    }
}
