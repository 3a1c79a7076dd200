package com.zennenia.tc.hwtab.upgrade.model.resultcode;

import com.zennenia.tc.Common;
import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Upload-file operation result code.
 */
public record UploadFileResultCode(int value) {

    /**
     * Zero is the only success value; every other value is a failure.
     */
    public static final int OK = 0;

    /**
     * Lets Jackson build the record straight from a JSON integer.
     */
    @JsonCreator
    public static UploadFileResultCode fromInt(int code) {
        return new UploadFileResultCode(code);
    }

    /**
     * Get result code description.
     *
     * @return result code description
     */
    public String getResultCodeString() {
        // Looks up a per-code string first, then falls back to the generic error text.
        if (Common.isStrAvailable("UpgradeService.UploadFileResultCode." + value)) {
            var result = Common.getStr("UpgradeService.UploadFileResultCode." + value);
            if (isFailed()) {
                // Failed codes with a known text also get their hex value, e.g. 255 gives "0xff".
                result +=
                    " (" + Common.getStr("UpgradeService.UploadFileResultCode.ErrorCode",
                        "0x" + Integer.toHexString(value)) + ")";
            }
            return result;
        }

        // Reached only when no per-code text exists, and it is used for OK as well.
        return Common.getStr("UpgradeService.UploadFileResultCode.ErrorCode",
            "0x" + Integer.toHexString(value));
    }

    /**
     * Returns true if the result code value is {@link UploadFileResultCode#OK}.
     *
     * @return true if the result code value is {@link UploadFileResultCode#OK}, false otherwise
     */
    public boolean isOk() {
        return value == OK;
    }

    /**
     * Returns true if the result code value is not {@link UploadFileResultCode#OK}.
     *
     * @return true if the result code value is not {@link UploadFileResultCode#OK}
     */
    public boolean isFailed() {
        return !isOk();
    }
}
