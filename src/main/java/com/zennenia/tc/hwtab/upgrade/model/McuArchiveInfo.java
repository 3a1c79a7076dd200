/*
 * Pairs an archive name with its build info; the compact constructor requires both to be non-null.
 */
package com.zennenia.tc.hwtab.upgrade.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public record McuArchiveInfo(
        @JsonProperty("mcu_archive_name") String mcuArchiveName,
        @JsonProperty("build_info") FwVersion buildInfo) {

    public McuArchiveInfo {
        Objects.requireNonNull(mcuArchiveName);
        Objects.requireNonNull(buildInfo);
    }
}
