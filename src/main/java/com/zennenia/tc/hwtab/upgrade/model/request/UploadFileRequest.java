package com.zennenia.tc.hwtab.upgrade.model.request;

import java.io.File;
import java.util.Objects;

/**
 * Request object for upload file operation.
 *
 * @param file file to upload
 */
public record UploadFileRequest(File file) {
    public UploadFileRequest {
        // The file is not checked for existence here, only for null.
        Objects.requireNonNull(file);
    }
}
