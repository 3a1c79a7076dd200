/*
 * Immutable record for the top-level controller configuration: a version number plus four
 * configuration sections, with a Lombok builder for building it piece by piece.
 */
package com.zennenia.tc.hwtab.jsonconf.dto;

import com.zennenia.tc.hwtab.jsonconf.dto.records.AccessPointsCommonConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.CommonConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.FullAccessPointsConfig;
import com.zennenia.tc.hwtab.jsonconf.dto.records.FullReadersConfig;

import lombok.Builder;

import org.jspecify.annotations.NullMarked;

@NullMarked
@Builder
public record ControllerConfig(
        int version,
        FullReadersConfig readers,
        CommonConfig common,
        AccessPointsCommonConfig accessPointsCommon,
        FullAccessPointsConfig accessPoints
) {

    /**
     * Defaults to version 2 and builds each section with its own no-argument constructor, so none
     * is null; fields left unset on the Lombok builder instead come out as 0 or null.
     */
    public ControllerConfig() {
        this(2, new FullReadersConfig(), new CommonConfig(), new AccessPointsCommonConfig(), new FullAccessPointsConfig());
    }
}
