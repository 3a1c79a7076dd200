package com.zennenia.tc.hwtab.upgrade.model.response;

import com.zennenia.tc.hwtab.upgrade.model.resultcode.UploadFileResultCode;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Response item for remove-file operation. Contains the name of the file to be removed and the
 * {@link UploadFileResultCode} value.
 *
 * @param mcuArchiveName name of the file
 * @param result         result code
 */
public record RemoveFilesResultItem(
    @JsonProperty("mcu_archive_name") String mcuArchiveName,
    @JsonProperty("result") UploadFileResultCode result
) {
    public RemoveFilesResultItem {
        // The result code is not checked and may be null.
        Objects.requireNonNull(mcuArchiveName);
    }
}
