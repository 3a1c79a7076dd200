package com.zennenia.tc.hwtab.upgrade.model.resultcode;

import com.zennenia.tc.Common;
import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Upgrade operation result code.
 */
public record UpgradeResultCode(int value) {

    /**
     * Any value other than this one counts as a failure.
     */
    public static final int OK = 0;

    /**
     * Lets Jackson build the record from a bare JSON integer.
     */
    @JsonCreator
    public static UpgradeResultCode fromInt(int code) {
        return new UpgradeResultCode(code);
    }

    /**
     * Get result code description.
     *
     * @return result code description
     */
    public String toResultCodeString() {
        // Uses the localized text for this exact code when it exists; otherwise it falls back to
        // the generic error text.
        if (Common.isStrAvailable("UpgradeService.UpgradeResultCode." + value)) {
            var result = Common.getStr("UpgradeService.UpgradeResultCode." + value);
            if (isFailed()) {
                // On failure the hex code is appended, e.g. 26 gives text followed by "(… 0x1a)".
                result +=
                    " (" + Common.getStr("UpgradeService.UpgradeResultCode.ErrorCode",
                        "0x" + Integer.toHexString(value)) + ")";
            }
            return result;
        }

        // Unknown codes show only the generic error text with the hex value, even when the value
        // is OK.
        return Common.getStr("UpgradeService.UpgradeResultCode.ErrorCode",
            "0x" + Integer.toHexString(value));
    }

    /**
     * Returns true if the result code value is {@link UpgradeResultCode#OK}.
     *
     * @return true if the result code value is {@link UpgradeResultCode#OK}, false otherwise
     */
    public boolean isOk() {
        return value == OK;
    }

    /**
     * Returns true if the result code value is not {@link UpgradeResultCode#OK}.
     *
     * @return true if the result code value is not {@link UpgradeResultCode#OK}
     */
    public boolean isFailed() {
        return !isOk();
    }
}
