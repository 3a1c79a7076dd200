package com.zennenia.tc.hwtab.upgrade.model.response;

import com.zennenia.tc.hwtab.upgrade.model.resultcode.UploadFileResultCode;

import java.util.Objects;

/**
 * Response object for upload file operation.
 *
 * @param resultCode result code
 */
public record UploadFileResponse(UploadFileResultCode resultCode) {
    public UploadFileResponse {
        // Required so callers can always ask isOk or isFailed.
        Objects.requireNonNull(resultCode);
    }
}
