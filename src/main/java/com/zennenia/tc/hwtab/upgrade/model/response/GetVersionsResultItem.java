package com.zennenia.tc.hwtab.upgrade.model.response;

import com.zennenia.tc.hwtab.upgrade.model.FwVersion;
import com.zennenia.tc.hwtab.upgrade.model.resultcode.UpgradeResultCode;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Grouped response for get version operation. Contains the result code value, the list of devices
 * the response is for and the list of available versions.
 *
 * @param resultCode result code
 * @param deviceIds  list of device identifiers
 * @param versions   list of available versions for the devices
 */
public record GetVersionsResultItem(
    @JsonProperty("result") UpgradeResultCode resultCode,
    @JsonProperty("access_points") Set<Integer> deviceIds,
    @JsonProperty("builds")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    @JsonDeserialize(as = LinkedHashSet.class)
    Set<FwVersion> versions
) {
    public GetVersionsResultItem {
        // All three components must be non-null after deserialization.
        Objects.requireNonNull(resultCode);
        Objects.requireNonNull(deviceIds);
        deviceIds = Collections.unmodifiableSet(deviceIds);
        // Nulls.AS_EMPTY turns a JSON null for builds into an empty set, so this check only fails
        // when the record is built directly with null.
        Objects.requireNonNull(versions);
        // Deserialized as LinkedHashSet, so the view keeps the order the builds arrived in.
        versions = Collections.unmodifiableSet(versions);
    }
}
