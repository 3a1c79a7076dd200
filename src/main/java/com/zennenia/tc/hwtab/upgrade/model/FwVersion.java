/*
 * Firmware build description read from JSON with a required display, version and build hash, a
 * numeric build number and optional debug options. Any extra fields are kept for writing back.
 */
package com.zennenia.tc.hwtab.upgrade.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public record FwVersion(
        @JsonProperty("display") String display,
        @JsonProperty("version") String version,
        @JsonProperty("build_hash") String buildHash,
        @JsonProperty("build_number") int buildNumber,
        @JsonProperty("debug_options") DebugOptions debugOptions,
        @JsonAnyGetter Map<String, Object> unknownProperties) {

    public FwVersion(final String display, final String version, final String buildHash, final int buildNumber,
            final DebugOptions debugOptions, final Map<String, Object> unknownProperties) {

        // A missing display, version or build_hash makes construction, and so deserialization,
        // fail with a NullPointerException; debugOptions may be null.
        this.display = Objects.requireNonNull(display);
        this.version = Objects.requireNonNull(version);
        this.buildHash = Objects.requireNonNull(buildHash);
        this.buildNumber = buildNumber;
        this.debugOptions = debugOptions;
        this.unknownProperties = Objects.requireNonNull(unknownProperties);
    }

    @JsonCreator
    public FwVersion(@JsonProperty("display") String display,
                     @JsonProperty("version") String version,
                     @JsonProperty("build_hash") String buildHash,
                     @JsonProperty("build_number") int buildNumber,
                     @JsonProperty("debug_options") DebugOptions debugOptions) {

        // Starts with an empty mutable map that the any-setter fills with unknown JSON fields.
        this(display, version, buildHash, buildNumber, debugOptions, new HashMap<>());
    }

    @JsonAnySetter
    public void setUnknownProperty(final String name, final Object value) {
        Objects.requireNonNull(name);
        unknownProperties.put(name, value);
    }
}
