/*
 * Unchecked exception with a message looked up by a fixed code through getStr, carrying the given
 * cause.
 */
package com.zennenia.tc.hwtab.upgrade.exception;

import static com.zennenia.tc.Common.getStr;

public final class UpgradeServiceFileException extends RuntimeException {

    private static final String CODE = "UpgradeService.UpgradeServiceFileException";

    public UpgradeServiceFileException(Throwable cause) {
        super(getStr(CODE), cause);
    }
}
