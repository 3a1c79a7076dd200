package com.zennenia.tc.hwtab.upgrade.model.response;

import com.zennenia.tc.hwtab.upgrade.model.McuArchiveInfo;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response object for get files operation. Contains the list of available files.
 *
 * @param mcuArchiveList list of files
 */
public record GetFilesResponse(
    @JsonProperty("server_mcu_archive_list") List<McuArchiveInfo> mcuArchiveList
) {
}
