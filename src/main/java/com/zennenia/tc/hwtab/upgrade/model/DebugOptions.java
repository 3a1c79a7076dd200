/*
 * Optional debug trace settings carried as JSON. Each field may be absent, levels are
 * range-checked on construction, and JSON fields the record does not know are kept and written
 * back out. parse turns the settings that are present into string key-value pairs looked up
 * through getStr.
 */
package com.zennenia.tc.hwtab.upgrade.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import static com.zennenia.tc.Common.getStr;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
import static java.util.Objects.requireNonNull;

/**
 * NON_NULL leaves absent settings out when serializing, and the any-getter writes each unknown
 * property back as a top-level field.
 */
@JsonInclude(NON_NULL)
public record DebugOptions(
        @JsonProperty("debug_trace_level") Integer debugTraceLevel,
        @JsonProperty("debug_trace_over_eth") Boolean debugTraceOverEth,
        @JsonProperty("debug_wiegand_trace_level") Integer debugWiegandTraceLevel,
        @JsonAnyGetter Map<String, Object> unknownProperties) {

    public DebugOptions(final Integer debugTraceLevel, final Boolean debugTraceOverEth,
            final Integer debugWiegandTraceLevel, final Map<String, Object> unknownProperties) {

        // Null means the setting is absent and skips the check; a level of 7 or -1 is rejected,
        // while 0 and 6 pass.
        if (debugTraceLevel != null && (debugTraceLevel < 0 || debugTraceLevel > 6)) {
            final String message = "debug trace level must be in 0..6 (inclusive), current value is "
                    + debugTraceLevel;
            throw new IllegalArgumentException(message);
        }

        if (debugWiegandTraceLevel != null
                && (debugWiegandTraceLevel < 0 || debugWiegandTraceLevel > 3)) {
            final String message = "debug wiegand trace level must be in 0..3 (inclusive), current value is "
                    + debugWiegandTraceLevel;
            throw new IllegalArgumentException(message);
        }

        this.debugTraceLevel = debugTraceLevel;
        this.debugTraceOverEth = debugTraceOverEth;
        this.debugWiegandTraceLevel = debugWiegandTraceLevel;
        // The map is stored as given, not copied, and must stay mutable for setUnknownProperty to
        // add to it.
        this.unknownProperties = requireNonNull(unknownProperties);
    }

    /**
     * Jackson builds through this creator with a fresh HashMap, then fills it through the
     * any-setter for each JSON field matching no property.
     */
    @JsonCreator
    public DebugOptions(@JsonProperty("debug_trace_level") Integer debugTraceLevel,
                        @JsonProperty("debug_trace_over_eth") Boolean debugTraceOverEth,
                        @JsonProperty("debug_wiegand_trace_level") Integer debugWiegandTraceLevel) {
        
        this(debugTraceLevel, debugTraceOverEth, debugWiegandTraceLevel, new HashMap<>());
    }

    /**
     * Only non-null settings yield an entry, so all-null settings give an empty map. Each value's
     * lookup key ends in the field's own value: debugTraceLevel 3 reads the key ending in
     * DebugTraceLevel.Value.3, and debugTraceOverEth true reads the key ending in
     * DebugTraceOverEth.Value.true.
     */
    public Map<String, String> parse() {
        Map<String, String> result = new HashMap<>();

        if (debugTraceLevel != null) {
            String key = getStr("UpgradeService.DebugOptions.DebugTraceLevel.Key");
            String value = getStr("UpgradeService.DebugOptions.DebugTraceLevel.Value." + debugTraceLevel);
            result.put(key, value);
        }

        if (debugTraceOverEth != null) {
            String key = getStr("UpgradeService.DebugOptions.DebugTraceOverEth.Key");
            String value = getStr("UpgradeService.DebugOptions.DebugTraceOverEth.Value." + debugTraceOverEth);
            result.put(key, value);
        }

        if (debugWiegandTraceLevel != null) {
            String key = getStr("UpgradeService.DebugOptions.DebugWiegandTraceLevel.Key");
            String value = getStr("UpgradeService.DebugOptions.DebugWiegandTraceLevel.Value." + debugWiegandTraceLevel);
            result.put(key, value);
        }

        return result;
    }

    @JsonAnySetter
    public void setUnknownProperty(final String name, final Object value) {
        requireNonNull(name);
        unknownProperties.put(name, value);
    }
}
